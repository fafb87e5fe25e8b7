/*
 * Holds a user token and an API token, either given directly or read from a two-line text file.
 * The no-argument constructor reads "API" in the working directory, and the one-argument
 * constructor reads Dispersal/<user>; both create the Dispersal folder first. saveAPIToken writes
 * the same two-line layout that loadAPIToken reads, and fileExists tells callers whether the file
 * was present.
 */
package Communication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Tokens {

    private String token;
    private String apiToken;
    /**
     * Set to true as soon as the file exists, before reading, so it stays true even if the read
     * then fails.
     */
    public boolean fileExists = false;

    public Tokens(String tokenuser, String apikey) {
        token = tokenuser;
        apiToken = apikey;
    }

    public Tokens() {
        File f = new File("Dispersal");
        if (!f.exists()) {
            f.mkdir();
        }
        loadAPIToken();
    }
    public Tokens(String user) {
        File f = new File("Dispersal");
        if (!f.exists()) {
            f.mkdir();
        }
        loadUserToken(user);
    }
   
    private void loadAPIToken() {
        File file = new File("API");
        if (file.exists()) {
            fileExists = true;
            String text = " ";
            try {
                Path f = Paths.get(file.toString());
                text = new String(Files.readAllBytes(f));
                // Accepts both \n and \r\n line endings. The file needs at least two lines,
                // otherwise indexing tokens[1] throws ArrayIndexOutOfBoundsException, which is not
                // caught here.
                String[] tokens = text.split("\r?\n");
                this.token = tokens[0];
                this.apiToken = tokens[1];
            } catch (IOException ex) {
                System.out.println("Couldn't find file");
            }
        } else {
            fileExists = false;
        }
    }
    private void loadUserToken(String user) {
        File file = new File("Dispersal"+File.separator+user);
        if (file.exists()) {
            fileExists = true;
            String text = " ";
            try {
                Path f = Paths.get(file.toString());
                text = new String(Files.readAllBytes(f));
                String[] tokens = text.split("\r?\n");
                this.token = tokens[0];
                this.apiToken = tokens[1];
            } catch (IOException ex) {
                System.out.println("Couldn't find file");
            }
        } else {
            fileExists = false;
        }
    }
    public static void saveAPIToken(String token, String apiToken) {
        File file = new File("API");
        try {
            // PrintWriter creates or truncates API, so earlier tokens are replaced.
            PrintWriter pw = new PrintWriter(file);
            pw.println(token);
            pw.println(apiToken);
            pw.close();
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    public String getToken() {
        return token;
    }

    public String getAPIToken() {
        return apiToken;
    }

}
