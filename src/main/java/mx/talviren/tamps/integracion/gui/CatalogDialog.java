/*
 * Dialog that publishes a new catalog or group under a typed name. Choosing in the combo box sets
 * selectedOption to 1 for "Catalog" or 2 for anything else. Accept sends the name and that option
 * through Communication_2, prints the reply and closes the window.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import com.database.DataBase;
import com.database.FileDB;
import com.trolltech.qt.gui.QComboBox;
import com.trolltech.qt.gui.QDialog;
import com.trolltech.qt.gui.QFormLayout;
import com.trolltech.qt.gui.QLabel;
import com.trolltech.qt.gui.QLineEdit;
import com.trolltech.qt.gui.QPushButton;

import java.util.HashMap;

public class CatalogDialog extends QDialog {

	DataBase db;
	HashMap<String, FileDB> config;
	FileDB localConfig;	
	
	//Data for requests
	private String tokenuser;
	private String apikey;
	
	//Widgets
	QPushButton btnAccept = new QPushButton("Accept");
	QPushButton btnCancel = new QPushButton("Cancel");
	QFormLayout layout = new QFormLayout();

	//Labels
	QLabel lCatalogName = new QLabel("Name");
	QLabel lCatalogType = new QLabel("Type");

	//LineEdits
	QLineEdit catalogName = new QLineEdit();
	QComboBox catalogType = new QComboBox();
	
	//Combobox...
	private Integer selectedOption;
	
    /**
     * Configuration and credentials are stored before init builds the form; selectedOption starts
     * at 1 to match "Catalog", the first item the combo box shows.
     */
    public CatalogDialog(String tokenuser, String apikey){
        
    	this.db  = new DataBase();
		this.config = db.getFileList();
		this.localConfig = config.get("local");
        
    	//Setting the data for the requests...
        this.tokenuser = tokenuser;
        this.apikey = apikey;        
        selectedOption = 1;
        
        //Creating all the widgets
        init();
        
        //Setting the catalog dialog window title
        setWindowTitle("Catalog");
        
    }

    public void init(){

		catalogType.addItem("Catalog");
		catalogType.addItem("Group");

		// Slots are bound by signature string, so onChange, accept and cancel must keep their
		// names and parameter lists.
		catalogType.currentStringChanged.connect(this, "onChange(String)");


    	btnAccept.clicked.connect(this,"accept()");
    	btnCancel.clicked.connect(this,"cancel()");

	    layout.addRow(lCatalogName, catalogName);
	    layout.addRow(lCatalogType, catalogType);
	    layout.addRow(btnCancel, btnAccept);
	    setLayout(layout);

    }

    public void cancel(){
    	close();
    }
    
    public void onChange(String c){
    	if(c.equals("Catalog")){
    		selectedOption=1;
    	}
    	else{ 
    		selectedOption=2;
    	}
    }

    /**
     * A new session is opened on each accept from the stored token and API key.
     */
    public void accept(){

    	Communication_2 com1 = new Communication_2(tokenuser,apikey);
		System.out.println(com1.publish(this.localConfig.metadata,catalogName.text(),selectedOption));

    	close();
    }
}
