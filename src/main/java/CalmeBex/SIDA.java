/*
 * Splits a local file into numbered pieces with the external ./sida/dis tool, uploads them through
 * Communication_2, and rebuilds a file from downloaded pieces with ./sida/rec into the Dispersal
 * folder. disperse times the whole split-and-upload and reports it to the given Stats under
 * "sida_time", and retrieve returns the reconstructed File. Tool output is echoed to standard
 * output, and a nonzero tool exit becomes an IOException.
 */
package CalmeBex;

import Communication.Communication_2;
import Communication.Stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class SIDA {
    
    public static final String FOLDER="Dispersal";
    
    public SIDA(){
    }
    
    public String disperse(String obj,String[] uri,String userToken, Stats st) throws IOException, InterruptedException{
        long idaTime=Calendar.getInstance().getTimeInMillis();
        Process p;
        String process="./sida/dis "+obj+"  "+obj+"0"+"   "+obj+"1"+"  "+obj+"2"+"  "+obj+"3"+"  "+obj+"4";
        System.out.println(process);
        try{
            p = Runtime.getRuntime().exec(process);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
            in.close();
            // A nonzero exit is rethrown as IOException, so no piece is uploaded after a failed
            // split.
            if(p.waitFor()!=0){
                throw new IOException("./sida/dis exited with "+p.exitValue());
            }
            
        }catch(IOException|InterruptedException e){
            e.printStackTrace();
            throw e;
        }
        for(int i=0;i<uri.length-1;i++){
            Communication_2.uploadFile(new File(obj+i), uri[i], userToken);
        }           
        for(int i=0;i<uri.length;i++){
            new File(obj+i).delete();
        }
        long idaTime2=Calendar.getInstance().getTimeInMillis();
        st.sendTimes("sida_time", (idaTime2-idaTime));
        // Failures leave by exception, so reaching this line always reports "200".
        return "200";
    }
    
    public File retrieve(String uri[], String name) throws IOException, InterruptedException{
        Process p;
        File encMeta;
        // Swaps the last extension for .tar.gz: "report.pdf" becomes "report.tar.gz" and "data"
        // becomes "data.tar.gz". rec then writes Dispersal/report.tar.gz.zip.
        name = (name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name) + ".tar.gz";
        for(int i=0;i<uri.length;i++){
            Communication_2.downloadFile(uri[i], name+i);
        }
        String process="./sida/rec  "+name+0+" "+"  "+name+1+" "+"  "+name+2+" "+"  "+FOLDER+File.separator+name+".zip";
        System.out.println(process);
        try{

            p = Runtime.getRuntime().exec(process);
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
            in.close();
            // Downloaded pieces are deleted before the exit status is checked, so they are removed
            // even when rec fails.
            p.waitFor();
            for(int i=0;i<uri.length;i++){
                new File(name+i).delete();
            }
            if(p.exitValue()!=0){
                throw new IOException("./sida/rec exited with "+p.exitValue());
            }
        }catch(IOException e){
            e.printStackTrace();
            throw e;
        }
        encMeta=new File(FOLDER+File.separator+name+".zip");
        return encMeta;
    }
    
    
}
