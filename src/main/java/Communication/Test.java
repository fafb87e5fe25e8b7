/*
 * Manual check that builds a Communication_2 from fixed tokens and takes the "local" entry from
 * the DataBase file list. It asks for that file's information with the key file and prints its
 * "namefile" value. If the field is missing, the stack trace is printed and an empty name is
 * shown.
 */
package Communication;

import com.database.DataBase;
import com.database.FileDB;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Test {
    
    public static void main(String args[])
    {
        String tokenuser = "USER_TOKEN_PLACEHOLDER";
        String tokenapp = "APP_TOKEN_PLACEHOLDER";
        String keyfile = "KEYFILE_PLACEHOLDER";
        Communication_2 com1 = new Communication_2(tokenuser, tokenapp);
        DataBase db= new DataBase();
        HashMap<String,FileDB> config=db.getFileList();
        FileDB localConfig=config.get("local");
        JSONObject json = com1.getFileInformation2(localConfig.metadata, keyfile);
        String oName="";
        try {
            oName = json.getString("namefile");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("son: "+oName);
    }

}
