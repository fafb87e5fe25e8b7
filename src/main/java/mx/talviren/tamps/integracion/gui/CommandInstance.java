/*
 * Command-line driver that either downloads one stored file or generates test files and uploads
 * them, reading settings from the "local" database entry and making server calls through
 * Communication_2. main picks the action from args[2]. download reads the file's record from the
 * gateway and turns its chunk count into a dispersion mode. It then asks userSync for the servers
 * holding the file and has retrieve write it under the downloads folder. upload generates files,
 * fetches the recipient's certificate, derives a private key with Cifrador, syncs each file to get
 * its server URLs and then delivers each file to those URLs.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;

import com.database.DataBase;
import com.database.FileDB;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CommandInstance
{    
    /**
     * Each recipient's certificate is saved as CERTS_FOLDER + recipient + ".cer", relative to the
     * working directory.
     */
    public static final String  CERTS_FOLDER = "pubcerts/";
    public static final String OPTION_ALL = "all";
    public static final String OPTION_USER = "myresources";
    
    Communication_2 com;
    /**
     * These initializers run on construction, so creating a CommandInstance reads the database;
     * localConfig is null when there is no "local" entry, and download then fails on its first use
     * of localConfig.
     */
    DataBase db = new DataBase();
    HashMap<String, FileDB> config = db.getFileList();
    FileDB localConfig = config.get("local");
    /**
     * Command line entry point.
     * With fewer than three arguments only the configuration is set up;
     * otherwise args[2] selects an upload ("u") or a download ("d").
     * 
     * @param args [0] usertoken
     * 		[1] api
     * 	   [2] upload or download
     */    
    public static void main(String[] args) 
    {        
    	try
    	{
    		CommandInstance cmd = new CommandInstance();
        	// With fewer than three arguments only setupConfig runs, and its body is empty; an
        	// args[2] other than "u" or "d" also does nothing.
        	if(args.length<3)
				cmd.setupConfig();
			else
        	{
    			if(args[2].equals("u"))
    			{
    				cmd.upload(args);
    			}
				else if(args[2].equals("d"))
				{
					cmd.download(args);
				}			
        	}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}		
    }
    public void setupConfig()
    {
    	
    }
    /**
     * Expects args[0] user token, args[1] api key, args[3] the catalog passed to userSync and
     * args[4] the key of the file to fetch.
     */
    public void download(String[] args)  throws Exception
    {
    	Communication_2 com = new Communication_2(args[0],args[1]);
    	JSONObject job = com.getFileInformation(localConfig.metadata,args[4]);
    	String oName = job.getString("namefile");
    	int chunks = Integer.parseInt(job.getString("chunks"));
    	// The stored chunk count selects the dispersion mode: 1 is SINGLE, 3 is IDA, 4 is SIDA, 0 is
    	// RAID0, and any other count is RAID5. upload stores 1, 3 or 5; the GUI also 4 or 0.
    	Modes mode = null;
    	if(chunks==1)
    	{
    		mode = Modes.SINGLE;
    	}
    	else if(chunks == 3)
    	{
    		mode = Modes.IDA;
    	}
    	else if(chunks == 4)
    	{
    		mode = Modes.SIDA;
    	}
    	else if(chunks == 0)
    	{
    		mode = Modes.RAID0;
    	}
    	else
    	{
    		mode = Modes.RAID5;
    	}
    	// Only prints the mode name; SIDA and RAID0 print nothing.
    	switch (mode)
    	{
		case RAID5:
			System.out.println("raid5");			
			break;
		case IDA:
			System.out.println("ida");			
			break;
		case SINGLE:
			System.out.println("single");			
			break;
		default:
			break;
		}    	
    	Stats m = new Stats();
		System.out.println(args[4]+" --- current file");
		String[] servers = Communication_2.userSync(localConfig.metadata,args[4],args[3], mode, com.getToken(),m);
		String fkeyring = localConfig.fkeyring;
		// The keyring path must end in ".keyring"; the alias is its file name without that suffix,
		// so "/keys/main.keyring" gives "main".
		if(!fkeyring.endsWith(".keyring"))
		{
			System.out.println("You haven't choose a valid keyring");
			return;
		}		
		String alias = new File(fkeyring).getName().replace(".keyring", "");
		String pass = localConfig.pass;
		// The trailing separator makes a RAID0 result land inside the downloads folder too.
		com.retrieve(localConfig.metadata,servers, args[4], oName, mode, fkeyring, alias, pass, m,localConfig.downloadsFolder+File.separator,null);
    }
    /**
     * Expects args[3] size multiplier, args[4] number of files, args[5] catalog, args[6]
     * recipient, args[7] "ida", "raid" or "single", and args[8] the encryption flag; ten or more
     * arguments also turn on publishing.
     */
    public void upload(String[] args)  throws Exception
    {
    	Communication_2 com = new Communication_2(args[0],args[1]);
		ArrayList<String> fileNames = new ArrayList<String>();
		long time = Calendar.getInstance().getTimeInMillis();
		// These locals shadow the fields, so upload works from a fresh read of the database.
		DataBase db = new DataBase();
		HashMap<String, FileDB> config = db.getFileList();
		FileDB localConfig = config.get("local");
		// Boolean.parseBoolean gives true only for "true", ignoring case; any other text means
		// unencrypted.
		boolean isEncrypted = Boolean.parseBoolean(args[8]);
	  
		int numberFiles = Integer.parseInt(args[4]);
		float multiplier = Float.parseFloat(args[3]);
		for(int i=0;i<numberFiles;i++)
		{
			// The name is the timestamp followed by the index, so time T and i = 2 give T followed
			// by "2"; the second argument runs 20, 21, 22 and so on.
			fileNames.add(GenerateFile.write(time+""+i,i+20,multiplier));
		}
		for(String s:fileNames){System.out.println(s);}
		
		String keyDestiny = args[6];
		
		// Reached only after the files are generated, so they exist on disk even when the
		// configuration is missing.
		if(localConfig == null)
		{   		
			System.out.println("local is null");
			return;
		}	
		
		// A null URL means the gateway returned no certificate for that recipient.
		String keyURL = com.getCert(localConfig.metadata, keyDestiny , com.getToken());
		if(keyURL == null)
		{   	
			System.out.println("Invalid destinatary.\n Try again!");
			return;
		}
		
		String downloadCertFilePath = CERTS_FOLDER + keyDestiny + ".cer";
		
		
		Communication_2.downloadFile(keyURL, downloadCertFilePath);
	
		Cifrador cifrador = new Cifrador();
	
    	// Each accepted mode also fixes a chunk count: ida 3, raid 5, single 1; any other value
    	// returns before anything is sent.
    	int chunks=0;
		Modes modes = null;
		switch (args[7]) 
		{
		case "ida":
			modes = Modes.IDA;
			chunks=3;
			System.out.println("ida");
			break;
		case "raid":
			modes = Modes.RAID5;
			chunks=5;
			System.out.println("raid5");
			break;
		case "single":
			modes = Modes.SINGLE;
			chunks=1;
			System.out.println("single");
			break;
		default:
			System.out.println("You havent selected a dispersion method");
			return;
		}
		
		String fkeyring = localConfig.fkeyring;
		String pass = localConfig.pass;
		String sPolicies = localConfig.permises;
		String atributes = localConfig.attributes;
		// Wraps the attributes in double quotes, so a b becomes "a b"; the policies below are
		// quoted the same way.
		StringBuffer atributs = new StringBuffer();
		atributs.append("\"");
		atributs.append(atributes);
		atributs.append("\"");
		String generatedPrivateKeyPath = cifrador.genPrivateKeys(fkeyring, atributs.toString(), downloadCertFilePath, "./");
		System.out.println(generatedPrivateKeyPath);
		StringBuffer pol = new StringBuffer();
		pol.append("\"");		
		pol.append(sPolicies);
		pol.append("\"");		
		if(pass == null || fkeyring == null || sPolicies == null)
		{
			System.out.println("Please select a valid key");
			return;
		}

		
		
		String activeCatalog = args[5];
		List<String[]> servers = new ArrayList<String[]>();
		List<String> cpFileNames = new ArrayList<String>();
		
				
		Stats m = new Stats();
		// With ten or more arguments each file is also published right after its sync, with
		// args[8] passed as text.
		if(args.length >= 10)
		{
    		for(String file:fileNames)
    		{
    			servers.add(Communication_2.sync(localConfig.metadata,new File(file), activeCatalog, modes,com.getToken(),isEncrypted,m));
    			Communication_2.publishFed(localConfig.metadata,file, activeCatalog, servers.get(servers.size() - 1), new File(file).length(),args[8]);
    		}
			
			// servers holds one URL array per file, in file order; each delivery takes and removes
			// the head of fileNames, so the n-th URL array goes with the n-th file, and
			// cpFileNames keeps the names removed. An IOException or InterruptedException is
			// printed and the loop goes on with the next file.
			for(String[] urls:servers)
			{
				try
				{
					cpFileNames.add(fileNames.get(0));
					com.delivery(localConfig.metadata, new File(fileNames.remove(0)),pol.toString(), fkeyring, pass,urls,modes,generatedPrivateKeyPath,isEncrypted,m);	
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
				catch(InterruptedException ie)
				{
					ie.printStackTrace();
				}					
			}
		}
		else
		{
			for(String file:fileNames)
			{
				servers.add(Communication_2.sync(localConfig.metadata,new File(file), activeCatalog, modes,com.getToken(),isEncrypted, m));				
			}
			for(String[] urls:servers)
			{
				try
				{
					cpFileNames.add(fileNames.get(0));
					com.delivery(localConfig.metadata, new File(fileNames.remove(0)),pol.toString(), fkeyring, pass,urls,modes,generatedPrivateKeyPath,isEncrypted,m);
					
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
				catch(InterruptedException ie)
				{
					ie.printStackTrace();
				}				
			}
		}	
		
		new File(cpFileNames.get(0)).length();
    }

   
}
