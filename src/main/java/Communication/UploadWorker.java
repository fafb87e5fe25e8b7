package Communication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

/**
 * Sends one fragment to its node: a stream (then releases the semaphore the caller waits on) or a
 * file.
 */
public class UploadWorker extends Thread {
    private final String url;
    private final String token;
    private InputStream input;
    private int size;
    private Semaphore sem;
    private File file;

    public UploadWorker(String url, String token, InputStream input, int size, Semaphore sem) {
        this.url = url;
        this.token = token;
        this.input = input;
        this.size = size;
        this.sem = sem;
    }

    public UploadWorker(String url, String token, File file) {
        this.url = url;
        this.token = token;
        this.file = file;
    }

    @Override
    public void run() {
        try {
            if (file != null) {
                System.out.println(Communication_2.uploadFile(file, url, token));
            } else {
                System.out.println(Communication_2.uploadStream(input, url, token, size));
            }
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        } finally {
            if (sem != null) {
                sem.release();
            }
        }
    }
}
