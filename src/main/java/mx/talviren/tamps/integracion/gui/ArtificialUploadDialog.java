/*
 * Builds a Qt window that generates batches of test files and uploads them to a chosen catalog,
 * running the batch as many times as the Concurrency field says. The constructor reads the "local"
 * configuration entry, opens a Communication_2 session, loads the user's catalogs into the list
 * view and places every widget on one shared grid. Pressing Upload files runs iterativeUpload,
 * which calls upload once per repetition. Each upload fetches the recipient's certificate, derives
 * a key file through Cifrador, then syncs and delivers each generated file. The fileNames list
 * carries the current batch: upload clears it at the start and its delivery loops drain it.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;

import com.database.DataBase;
import com.database.FileDB;
import com.trolltech.qt.core.QModelIndex;
import com.trolltech.qt.gui.QCheckBox;
import com.trolltech.qt.gui.QGridLayout;
import com.trolltech.qt.gui.QGroupBox;
import com.trolltech.qt.gui.QLabel;
import com.trolltech.qt.gui.QLineEdit;
import com.trolltech.qt.gui.QListView;
import com.trolltech.qt.gui.QMessageBox;
import com.trolltech.qt.gui.QPushButton;
import com.trolltech.qt.gui.QRadioButton;
import com.trolltech.qt.gui.QStringListModel;
import com.trolltech.qt.gui.QVBoxLayout;
import com.trolltech.qt.gui.QWidget;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ArtificialUploadDialog extends QWidget {

	public static final String OPTION_ALL = "all";
	/**
	 * Passed as the option argument of the catalog request in getCatalogs.
	 */
	public static final String OPTION_USER = "myresources";
	/**
	 * Built in the constructor before getCatalogs runs; getCatalogs and upload both need it set.
	 */
	Communication_2 com_2;
	DataBase db;
	/**
	 * Entries read from the local DataBase by key; localConfig is the one stored under "local",
	 * and its metadata goes with each remote call made here.
	 */
	HashMap<String, FileDB> config;
	FileDB localConfig;

	QGroupBox box = new QGroupBox("Select an algorithm");
	QGroupBox bxCatalog = new QGroupBox("Select a catalog");
	QGroupBox bxCrypt = new QGroupBox("Encrypt");
	QGroupBox bxFlow = new QGroupBox("Workflow");

	QRadioButton single = new QRadioButton("Single");
	QRadioButton ida = new QRadioButton("IDA");
	QRadioButton raid5 = new QRadioButton("RAID5");

	QPushButton uploadFiles = new QPushButton("Upload files");

	QCheckBox cbFederated = new QCheckBox("Federated");
	QCheckBox cbAuto = new QCheckBox("Autonomous");

	/**
	 * Initial size is parsed as a float multiplier, Samples as the number of files per run, and
	 * Concurrency as the number of runs.
	 */
	QLineEdit eStartsWith = new QLineEdit();
	QLineEdit eSteps = new QLineEdit();
	QLineEdit eRepetitions = new QLineEdit();

	QLabel lStartsWith = new QLabel("Initial size");
	QLabel lSteps = new QLabel("Samples");
	QLabel lRepetitions = new QLabel("Concurrency");

	QLineEdit eOrganization = new QLineEdit();
	QLabel lOrganization = new QLabel("Organization");

	List<String> fileNames = new ArrayList<String>();

	/**
	 * One grid shared by the constructor and the three box-building methods; all of them add to it
	 * before setLayout installs it.
	 */
	QGridLayout layout = new QGridLayout();

	QListView view = new QListView();

	QLineEdit eDestinyKeyuser = new QLineEdit();
	QLabel lDestinyKeyuser = new QLabel("Destinatary");

	QCheckBox cbCrypt = new QCheckBox("Encrypt");


    /**
     * Single starts checked, so upload finds a mode without the user picking one; the box goes in
     * cell (0,0).
     */
    public void handleRadioButtons(){

    	QVBoxLayout vLay = new QVBoxLayout();
    	vLay.addWidget(single);
    	vLay.addWidget(ida);
    	vLay.addWidget(raid5);
    	
		box.setLayout(vLay);
		
		single.setChecked(true);
		ida.setChecked(false);
		raid5.setChecked(false);

		layout.addWidget(box,0,0);
    }

    public void createCryptButton(){
    	QVBoxLayout vLay = new QVBoxLayout();
		vLay.addWidget(cbCrypt);
		bxCrypt.setLayout(vLay);
		layout.addWidget(bxCrypt,1,0);
    }
    
    /**
     * Upload delivers files only when one of these boxes is checked, and Federated is used when
     * both are.
     */
    public void createWorkFlowButton(){
    	QVBoxLayout vLay = new QVBoxLayout();    	
    	vLay.addWidget(cbFederated);
    	vLay.addWidget(cbAuto);
    	bxFlow.setLayout(vLay);
		layout.addWidget(bxFlow,5,0);
    }

  /**
   * Fills the list view with the "keyresource" string of each returned catalog; an element without
   * that key throws JSONException, which leaves the constructor.
   */
  public void getCatalogs() throws JSONException{
	  
	    QStringListModel model;
	    model = new QStringListModel();		
		
	    List<String> list=new ArrayList<String>();
		
		JSONArray ar = com_2.getCatalogs(localConfig.metadata,1,OPTION_USER);
		for(int i=0;i<ar.length(); i++) list.add(ar.getJSONObject(i).getString("keyresource"));
		model.setStringList(list);	
		view.setModel(model);
  }

	
    /**
     * The order matters: configuration and session come first because getCatalogs uses both, and
     * setLayout comes last, after every widget is on the grid.
     */
    public ArtificialUploadDialog(String usertoken, String apikey) throws JSONException
    {
		this.db = new DataBase();
		this.config = db.getFileList();
		this.localConfig = config.get("local");
		
		setWindowTitle("Traffic Generator");

		com_2= new Communication_2(usertoken,apikey);
		
		getCatalogs();

		//Creating all the widgets
		layout.addWidget(lStartsWith,0,4);
		// Each text field starts at column 5 and spans one row and three columns.
		layout.addWidget(eStartsWith,0,5,1,3);

		layout.addWidget(lSteps,1,4);
		layout.addWidget(eSteps,1,5,1,3);

		layout.addWidget(lRepetitions,2,4);
		layout.addWidget(eRepetitions,2,5,1,3);

		layout.addWidget(uploadFiles,7,4);

		layout.addWidget(lOrganization,6,0);
		layout.addWidget(eOrganization,6,1);

		layout.addWidget(lDestinyKeyuser,7,0);
		layout.addWidget(eDestinyKeyuser,7,1);

		QVBoxLayout vLay = new QVBoxLayout();
		vLay.addWidget(view);
		bxCatalog.setLayout(vLay);
		// The catalog list spans rows 0 to 2 and columns 1 to 3.
		layout.addWidget(bxCatalog,0,1,3,3);
		
		//Event Handlers
		uploadFiles.clicked.connect(this, "iterativeUpload()");

		handleRadioButtons();
		createCryptButton();
		createWorkFlowButton();

		//Fixing it all together
		setLayout(layout);
	
    }
    

    public void iterativeUpload() throws Exception {
    	// The Concurrency text is used as a repeat count; text that is not a number throws before
    	// any upload starts. A run that uploads nothing ends the loop without the success message.
    	int n = Integer.parseInt(eRepetitions.text());
    	for(int i=0; i<n; i++) if(!upload()) return;
    	QMessageBox.information(this, "Success", "Your file has been uploaded");
      	close();
    }

    private static final String CERTS_FOLDER= "pubcerts" + File.separator;

    /**
     * Compares canonical paths, so ".." parts are resolved first; with folder "pubcerts/" and path
     * "pubcerts/../x.cer" the target becomes "<cwd>/x.cer", which does not start with
     * "<cwd>/pubcerts/", giving false.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
    	String base = new File(folder).getCanonicalPath();
    	String target = new File(path).getCanonicalPath();
    	return target.startsWith(base + File.separator);
    }
    
    /**
     * Returns true only when every generated file was delivered.
     */
    public boolean upload() throws Exception {

    	// This timestamp prefixes every file name in the batch.
    	long time=Calendar.getInstance().getTimeInMillis();
    	
        boolean isEncrypted = cbCrypt.isChecked();
    	
    	//Generate a list of files
    	int numberFiles=Integer.parseInt(eSteps.text());
    	// Text that is not a number throws NumberFormatException before any file is generated.
    	float multiplier=Float.parseFloat(eStartsWith.text());
    	
    	// Names left by an earlier run that returned early are not uploaded with this one.
    	fileNames.clear();
    	for(int i = 0; i<numberFiles; i++) {
    		// With time 1000 and three samples the names passed are "10000", "10001" and "10002",
    		// with second arguments 20, 21 and 22.
    		fileNames.add(GenerateFile.write(time + "" + i, i+20, multiplier));
    	}

    	for(String s : fileNames) System.out.println(s);
    	
    	// Only the first selected index is used as the catalog.
    	List<QModelIndex> selection =  view.selectionModel().selectedIndexes();
    	if(selection.size() == 0){
    		QMessageBox.warning(this, "Failure", "Please select a catalog");
    		return false;
    	}
    	
    	String keyDestiny = eDestinyKeyuser.text();
    	// A null result means the recipient is rejected.
    	String keyURL = com_2.getCert(this.localConfig.metadata,keyDestiny, com_2.getToken());

    	if(keyURL == null) {
    		QMessageBox.warning(this, "Failure", "Invalid destinatary.\n Try again!");
    		return false;
    	}
    	
    	// The certificate is saved under the recipient's own text, so that text is checked below
    	// against the certificate folder before anything is written.
    	String downloadCertFilePath=ArtificialUploadDialog.CERTS_FOLDER + keyDestiny + ".cer";
    	if(!isInsideFolder(ArtificialUploadDialog.CERTS_FOLDER, downloadCertFilePath)) {
    		QMessageBox.warning(this, "Failure", "Invalid destinatary.\n Try again!");
    		return false;
    	}
    	Communication_2.downloadFile(keyURL,downloadCertFilePath);

		Cifrador cifrador = new Cifrador();
		

		//Checking workflow dispersion method
		Modes mode;
		int chunks = 0;
		
		// The first checked radio button sets the dispersion mode passed to sync and delivery.
		if(single.isChecked()){
			mode = Modes.SINGLE;
			chunks = 1;
			System.out.println("single");
		}
		else if(ida.isChecked()){
			mode = Modes.IDA;
			chunks = 3;
			System.out.println("ida");
		}
		else if(raid5.isChecked()){
			mode = Modes.RAID5;
			chunks = 5;
			System.out.println("raid5");
		}
		else{
			QMessageBox.warning(this, "Warning", "You havent selected a dispersion method");
			return false;
		}
		
		
		// The configuration is read again into locals that shadow the fields for the rest of this
		// method.
		DataBase db = new DataBase();
    	HashMap<String, FileDB> config = db.getFileList();
    	FileDB localConfig = config.get("local");
    	String fkeyring = localConfig.fkeyring;
    	String pass = localConfig.pass;
    	String sPolicies = localConfig.permises;
    	String attributes = localConfig.attributes;
		StringBuffer atributes= new StringBuffer();
		// Wraps the attributes in double quotes: a b becomes "a b".
		atributes.append("\"").append(attributes).append("\"");
		// The key file is written to the working directory using the downloaded certificate.
		String generatedPrivateKeyPath = cifrador.genPrivateKeys(fkeyring,atributes.toString(), downloadCertFilePath, "./");

		System.out.println(generatedPrivateKeyPath);
		
		StringBuffer pol= new StringBuffer();
		// Policies are quoted the same way before delivery.
		pol.append("\"").append(sPolicies).append("\"");
		
		if( pass != null && fkeyring != null && sPolicies != null ) {
		

			// The selected row's text is a keyresource value loaded by getCatalogs.
			String activeCatalog = (String) selection.get(0).data();
			List<String []> servers = new ArrayList<String[]>();
			ArrayList<String> cpFileNames = new ArrayList<String>();
			Stats st = new Stats();
			// Without a workflow checked nothing is delivered.
			boolean delivered = cbFederated.isChecked() || cbAuto.isChecked();
			
	    	if(cbFederated.isChecked()){

		    	//Generating the list of servers
	    		for(String file : fileNames) {
	    			// sync returns one server list per file, so servers stays index-aligned with
	    			// fileNames.
	    			servers.add(Communication_2.sync(localConfig.metadata,new File(file),activeCatalog, mode, com_2.getToken(), cbCrypt.isChecked(),st));
	    			// Publishes the file with the server list just added, its byte length and the
	    			// organization text.
	    			Communication_2.publishFed(localConfig.metadata, file, activeCatalog, servers.get(servers.size() - 1), new File(file).length(), eOrganization.text());
	    		}
	    		
	    		// servers follows the order of fileNames, so remove(0) pairs each URL set with its
	    		// file. This also empties fileNames for the next repetition. The file is removed
	    		// before delivery runs, so a failed delivery is printed, counted as not delivered,
	    		// and the loop goes on.
	    		for(String[] urls : servers) {
	    			try {
						com_2.delivery(localConfig.metadata,new File(fileNames.remove(0)), pol.toString(),fkeyring,pass, urls, mode, generatedPrivateKeyPath, isEncrypted,st);
					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
						delivered = false;
					}
	    		}
	    		
	    	}
	    	else if(cbAuto.isChecked()){

		    	//Generating the list of servers
	    		for(String file : fileNames) {
	    			// Autonomous mode syncs only; nothing is published.
	    			servers.add(Communication_2.sync(localConfig.metadata,new File(file),activeCatalog, mode, com_2.getToken(), cbCrypt.isChecked(),st));
	    		}
	    		
	    		for(String[] urls : servers) {
	    			try {
	    				// The name is recorded before remove(0) takes it from fileNames.
	    				cpFileNames.add(fileNames.get(0));
						com_2.delivery(localConfig.metadata,new File(fileNames.remove(0)),pol.toString(),fkeyring,pass, urls, mode, generatedPrivateKeyPath, isEncrypted,st);
					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
						delivered = false;
					}
	    		}
	    		
	    	}

			
		
			// True only when a workflow was checked and no delivery threw.
			return delivered;
		}else{
			QMessageBox.warning(this, "Failure", "Please select a valid key");
		}
		
		return false;
    }

	public static void main(String... args){
		Stats st = new Stats();
	}

}
