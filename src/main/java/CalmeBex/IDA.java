/*
 * Runs external binaries under ./multipipeline/binarios to send a byte buffer to five destinations
 * and to rebuild data from five sources. disperse passes the buffer and a space-split argument
 * list to IDALauncher.disp, while retrieve builds a recplus argument list and lets rec run it and
 * capture its standard output in memory.
 */
package CalmeBex;

import Communication.Stats;

import idalauncher.ByteArrayInOutputStream;
import idalauncher.IDALauncher;
import mx.talviren.tamps.client.StandarIO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IDA {
    
    public static final String FOLDER = "Dispersal";

    public IDA() {
    }
    
    public void disperse(ByteArrayInOutputStream baos, String[] uri,String userToken, Stats st) {
        // Each of uri[0] to uri[4] gets the token appended, e.g. "h/p0" with token "T" gives "-o
        // h/p0&tokenuser=T". Fewer than five URIs throws ArrayIndexOutOfBoundsException.
        String process = "./multipipeline/binarios/displus -i stream: -o " + uri[0] + "&tokenuser=" + userToken+" -o "+uri[1]+"&tokenuser=" + userToken+" -o "+uri[2]+"&tokenuser=" + userToken+" -o "+uri[3]+"&tokenuser=" + userToken+" -o "+uri[4]+"&tokenuser=" + userToken;
        IDALauncher.disp(baos, process.split(" "));
    }
    
    public ByteArrayInputStream retrieve(String uri[]) {
        String process = "./multipipeline/binarios/recplus -i " + uri[0] + " " + "-i " + uri[1] + " " + "-i " + uri[2] + " " + "-i " + uri[3] + " " + "-i " + uri[4] + " " + "-o stream:";
        String[] cmd = process.split(" ");
        return rec(cmd);
    }
    
    public static ByteArrayInputStream rec(String[] extCommand) {
        Process p;
        ByteArrayInputStream bais = null;
        try {
            p = Runtime.getRuntime().exec(extCommand);
            // Output is read in full before waitFor so the child is not left blocked on an unread
            // pipe. On an IOException or interrupt, bais stays null and null is returned.
            try (InputStream input = p.getInputStream()) {
                bais = StandarIO.readFile(input);
            }
            p.waitFor();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(IDALauncher.class.getName()).log(Level.SEVERE, null, ex);
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        
    
        return bais;

    }
}
