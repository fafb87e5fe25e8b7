package idalauncher;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import mx.talviren.tamps.client.StandarIO;

/**
 * Runs a dispersal tool and hands it the data on its standard input.
 */
public class IDALauncher {

    public static void disp(ByteArrayInOutputStream baos, String[] cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (OutputStream out = p.getOutputStream()) {
                StandarIO.writeFile(baos, out);
            }
            p.waitFor();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(IDALauncher.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
