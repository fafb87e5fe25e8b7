/*
 * Uploads one file: the disperse string picks a dispersion mode and chunk count, then the "local"
 * FileDB entry supplies keyring, password, policies and metadata. The recipient's certificate is
 * downloaded into pubcerts and passed to Cifrador to produce a private key path. The upload then
 * runs sync, delivery, stats commit and insert, in that order. The constructor only stores its
 * arguments, and run lets every exception from these calls reach its caller.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;

import com.database.DataBase;
import com.database.FileDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Uploads a file through the C-App Client using the selected dispersion
 * method.
 *
 */
public class RobotUploaderWorker {

	DataBase db;
	HashMap<String, FileDB> config ;
	FileDB localConfig;
	String CERTS_FOLDER = "pubcerts" + File.separator;
	String keyfile, destinatary, disperse;
	Communication_2 com;
	List<Thread> pool;
	String keyresource;
	File uploadFile;
	String organization;
	boolean isCiphered;

    public RobotUploaderWorker(Communication_2 c, String keyresource, File uploadFile, String disperse, boolean isCiphered, String destinatary, String organization) {
		this.isCiphered = isCiphered;
		this.uploadFile = uploadFile;
		this.com = c;
		this.keyresource = keyresource;
		this.destinatary = destinatary;		
		this.disperse = disperse;
		this.organization = organization;
	}
	
	public void run() throws Exception {
		db = new DataBase();
		config = db.getFileList();
        localConfig = config.get("local");

        // RAID5 with 5 chunks is only a starting value, since every path through the switch either
        // sets both or returns.
        Modes mode = Modes.RAID5;
		Stats st = new Stats();
		int chunks = 5;
	 	// A null disperse throws NullPointerException here. The chunk count set per mode is what
	 	// RobotWorker later maps back to a mode (1 SINGLE, 3 IDA, 4 SIDA, 0 RAID0, otherwise RAID5).
	 	switch(disperse){
			// Matching is exact, so a spelling such as "Raid5" or "sida" falls to default and
			// returns before any certificate or network call.
			case "RAID":
			case "raid":
			case "raid5":
			case "RAID5":
				mode = Modes.RAID5;
				chunks = 5;
				System.out.println("raid5");
				break;	
			case "IDA":
			case "ida":
				mode = Modes.IDA;
				chunks = 3;
				System.out.println("ida");
				break;	
			case "single":	
			case "SINGLE":
				mode = Modes.SINGLE;
				chunks = 1;
				System.out.println("single");
				break;
			default:
				System.out.println("You havent selected a dispersion method");
				return;
		}

		// These locals shadow the fields of the same names, so the rest of run reads the local
		// copies.
		DataBase db = new DataBase();
		HashMap<String, FileDB> config = db.getFileList();
		FileDB localConfig = config.get("local");

		String fkeyring = localConfig.fkeyring;
		String pass = localConfig.pass;
	    String sPolicies = localConfig.permises;
	    String attributes = localConfig.attributes;

		Cifrador cifrador = new Cifrador();

		String keyDestiny = this.destinatary;
		String keyURL = com.getCert(localConfig.metadata, keyDestiny, com.getToken());
		// For a destinatary of "bob" this gives "pubcerts/bob.cer" on a system whose separator is
		// "/".
		String downloadCertFilePath = this.CERTS_FOLDER + keyDestiny + ".cer";
		Communication_2.downloadFile(keyURL, downloadCertFilePath);
		String generatedPrivateKeyPath = cifrador.genPrivateKeys(fkeyring, attributes, downloadCertFilePath, "./");
		System.out.println(generatedPrivateKeyPath);
		// This check is only reached after the certificate download and key generation above have
		// already used these values.
		if(pass == null || fkeyring == null || sPolicies == null){
	        System.out.println("Please select a valid key");
			return;
		}

		List<String[]> servers = new ArrayList<>();
		long size = uploadFile.length();
		// The list holds the single result of sync, which delivery reads back as element 0.
		servers.add(Communication_2.sync(localConfig.metadata, uploadFile, keyresource, mode, com.getToken(), isCiphered, st));
		// delivery returns the keyfile that both commit and insert need, so it must run before
		// them; this local shadows the keyfile field.
		String keyfile = com.delivery(localConfig.metadata, uploadFile, sPolicies, fkeyring, pass, servers.get(0), mode, generatedPrivateKeyPath, isCiphered, st);
		// The size recorded is the file's length in bytes, taken before the upload, together with
		// the chunk count chosen in the switch.
		st.commit(localConfig.metadata, com.getToken(), "", size, chunks, keyfile, organization);
		Communication_2.insert(localConfig.metadata, com.getToken(), keyfile, keyresource, st);
	    System.out.println("Your file has been uploaded");		
	}
}
