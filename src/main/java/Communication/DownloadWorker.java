/*
 * Thread that downloads one URL fully into memory and stores a readable stream of it in a shared
 * array at its own index. It releases the shared semaphore both on success and in the IOException
 * handler, so a caller can acquire one permit per worker to wait for all of them. A failed
 * download leaves its slot unchanged.
 */
package Communication;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Semaphore;

import idalauncher.ByteArrayInOutputStream;

public class DownloadWorker extends Thread{
    private String surl;
    InputStream[] list;
    private final Semaphore sem;
    private long size;
    private int pos;
    
    public DownloadWorker(String surl, long size, InputStream[] list, Semaphore sem, int pos){
        this.surl=surl;
         this.list=list;
        this.sem=sem;
        this.size=size;
        this.pos=pos;
        
    }
    
    
    @Override
    public void run() {
        if(!surl.contains("http://")){
            surl="http://"+surl;
        }
        try {
            URL url = new URL(surl.replace("\\",""));
            InputStream in = url.openStream();
            ByteArrayInOutputStream bao=new ByteArrayInOutputStream((int)size);
            byte[] buff=new byte[1<<14];
            int cant;
            while((cant=in.read(buff))!=-1){
                bao.write(buff, 0, cant);
            }
            in.close();
            list[pos]=bao.getInputStream();
            sem.release();
            System.out.println("Salio Descarga "+pos);
        } catch (IOException ex) {
            ex.printStackTrace();
            sem.release();
        }
        
    }
    
    public static void downloadFile(String surl, String file) throws IOException{
    }
  
    
}
