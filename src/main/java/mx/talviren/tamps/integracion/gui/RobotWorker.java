/*
 * Retrieves one stored file. It reads the "local" config, asks the server for the file information
 * of keyfile, and takes the original name and chunk count from that JSON. The chunk count selects
 * the mode, userSync returns the server list, and retrieve writes the file under path before the
 * stats are committed with its size. A missing or unparsable name or count prints a trace and
 * stops. Errors from retrieve or commit are caught and printed, and "fin" prints in both cases.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;

import com.database.DataBase;
import com.database.FileDB;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves a stored file through the C-App Client, choosing the dispersion
 * mode from the file's chunk count.
 *
 */
public class RobotWorker {

	DataBase db;
	HashMap<String, FileDB> config ;
	FileDB localConfig;

	String organization;
	
	String keyfile;
	Communication_2 com;
	List<Thread> pool;
	String keyresource;
	String path;

    public RobotWorker(String keyfile, String keyresource, Communication_2 c, String organization, String path) {
		this.keyfile = keyfile;
		this.com = c;
		this.organization = organization;
		this.keyresource = keyresource;
		this.path = path;
	}
	
	public void run() {
		db = new DataBase();
		config = db.getFileList();
        localConfig = config.get("local");
		System.out.println(localConfig.metadata);
		JSONObject json = com.getFileInformation(localConfig.metadata, keyfile);

		String oName;
		try {
			oName = json.getString("namefile");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}

		int chunks;
		try {
			// The count is read as a string and parsed, so "3" gives 3 and then IDA, while "abc"
			// raises NumberFormatException and ends the run.
			chunks = Integer.parseInt(json.getString("chunks"));
		} catch (NumberFormatException | JSONException e1) {
			e1.printStackTrace();
			return;
		}

		Modes mode;
		// 1 SINGLE, 3 IDA, 4 SIDA, 0 RAID0; any other count, such as 5, falls back to RAID5.
		if(chunks == 1) 
			mode = Modes.SINGLE;
		else if(chunks == 3) 
			mode = Modes.IDA;
		else if(chunks == 4) 
			mode = Modes.SIDA;
		else if(chunks == 0) 
			mode = Modes.RAID0;
		else
			mode = Modes.RAID5;

		// Only three modes print a label; SIDA and RAID0 print nothing.
		switch (mode) {
			case SINGLE:
				System.out.println("single");
				break;
			case IDA:
				System.out.println("ida");
				break;
			case RAID5:
				System.out.println("raid5");
				break;
			default:
				break;
		}

		Stats st = new Stats();
		String[] servers = Communication_2.userSync(localConfig.metadata, keyfile, keyresource, mode, com.getToken(), st);
		String fkeyring = localConfig.fkeyring;
		// "/keys/alice.keyring" gives the alias "alice"; a null fkeyring throws
		// NullPointerException here, outside the try.
		String alias = new File(fkeyring).getName().replace(".keyring","");
		String pass = localConfig.pass;
		try{
			File res = com.retrieve(localConfig.metadata, servers, keyfile, oName, mode, fkeyring, alias, pass, st, path, keyresource);
			System.out.println("res:" + res + ":size:" + res.length());
			// The committed size is the length of the retrieved file, and the chunk count is the
			// one read from the server's JSON.
			st.commit(localConfig.metadata, com.getToken(), "", res.length(), chunks, keyfile, organization);
		}catch(Exception e){
			e.printStackTrace();
		}		
		System.out.println("fin");		
	}
}
