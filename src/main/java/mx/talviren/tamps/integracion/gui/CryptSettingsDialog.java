/*
 * Qt settings dialog that edits the stored "local" configuration: keyring file, password, ABE key
 * file, attributes, policies, gateway address and downloads folder. The constructor lays out the
 * widgets, connects the buttons and fills the fields from the database through loadConfig. The
 * Examine buttons fill a path field from a file chooser. Accept writes every field back through
 * insertFile and closes the dialog; Cancel only closes it.
 */
package mx.talviren.tamps.integracion.gui;

import com.database.DataBase;
import com.database.FileDB;
import com.trolltech.qt.gui.QDialog;
import com.trolltech.qt.gui.QFileDialog;
import com.trolltech.qt.gui.QFormLayout;
import com.trolltech.qt.gui.QLabel;
import com.trolltech.qt.gui.QLineEdit;
import com.trolltech.qt.gui.QPushButton;

import java.io.IOException;
import java.util.HashMap;

public class CryptSettingsDialog extends QDialog
{
	/**
	 * Holds the gateway address; it is loaded from and saved to the metadata field, which the
	 * other dialogs pass as the server address.
	 */
	QLineEdit eGatewayIP = new QLineEdit();
	
	QLineEdit eKeyringFile = new QLineEdit();
	QLineEdit eAbeKeyFile = new QLineEdit(); 	
	QLineEdit eAttributes = new QLineEdit();
	QLineEdit ePassword = new QLineEdit();
	QLineEdit ePolicies = new QLineEdit();
	QLineEdit eDownloadsFolder = new QLineEdit();
	
	QLabel lGatewayIP = new QLabel("Gateway IP");	
	
	QLabel lKeyringFile = new QLabel("Keyring");	
	QLabel lAbeKeyFile = new QLabel("Abe keyfile");
	QLabel lPassword = new QLabel("Password");
	QLabel lAttributes = new QLabel("Attributes");	
	QLabel lPolicies = new QLabel("Policies");
	QLabel lDownloads = new QLabel("Downloads");
	
	QFormLayout layout = new QFormLayout();
	
	private QPushButton btnAbeKeyFileExamine = new QPushButton("Examine");
	private QPushButton btnKeyringFileExamine = new QPushButton("Examine");
	private QPushButton btnAccept = new QPushButton("Accept");
	private QPushButton btnCancel = new QPushButton("Cancel");
	
	/**
	 * Widgets appear in the order of the addWidget calls, with each label, field and button added
	 * on its own.
	 */
	public CryptSettingsDialog() throws IOException
	{
		
		setLayout(layout);
		setWindowTitle("Settings");
		layout.addWidget(lKeyringFile);
		layout.addWidget(eKeyringFile);
		layout.addWidget(btnKeyringFileExamine);
		layout.addWidget(lPassword);
		layout.addWidget(ePassword);
		layout.addWidget(lAbeKeyFile);
		layout.addWidget(eAbeKeyFile);
		layout.addWidget(btnAbeKeyFileExamine);
		layout.addWidget(lAttributes);
		layout.addWidget(eAttributes);
		layout.addWidget(lPolicies);
		layout.addWidget(ePolicies);
		layout.addWidget(lGatewayIP);
		layout.addWidget(eGatewayIP);
		layout.addWidget(lDownloads);
		layout.addWidget(eDownloadsFolder);		
		
		layout.addWidget(btnCancel);
		layout.addWidget(btnAccept);
		
		// Slots are bound by signature string, so renaming a slot method breaks its button.
		btnKeyringFileExamine.clicked.connect(this,"updateKeyringFile()");
		btnAbeKeyFileExamine.clicked.connect(this,"updateAbeKeyFile()");
		btnAccept.clicked.connect(this,"accept()");
		btnCancel.clicked.connect(this,"cancel()");
		loadConfig();
	}
	public void cancel()
	{
		close();
	}
	public void updateKeyringFile()
	{    				
		// QFileDialog returns an empty string when the chooser is cancelled, which clears the
		// field.
		eKeyringFile.setText(QFileDialog.getOpenFileName(this));
	}
	public void updateAbeKeyFile()
	{    				
		eAbeKeyFile.setText(QFileDialog.getOpenFileName(this));
	}
	public void loadConfig()
	{
		DataBase db = new DataBase();
        HashMap<String, FileDB> temp = db.getFileList();
        FileDB local = temp.get("local");
        // Without a "local" entry every field stays empty, and Accept then saves empty values.
        if(local == null)
        {        	
        	return;
        }
        eKeyringFile.setText(local.fkeyring);
        ePassword.setText(local.pass);
        eAbeKeyFile.setText(local.fabekey);
        eAttributes.setText(local.attributes);
        ePolicies.setText(local.permises);
        eGatewayIP.setText(local.metadata);
        eDownloadsFolder.setText(local.downloadsFolder);
	}
	/**
	 * Overrides QDialog.accept and ends with close(), so the base accept() is not called.
	 */
	public void accept()
	{
		DataBase db = new DataBase();
		String fkeyring = eKeyringFile.text();
		String pass = ePassword.text();
		String fabekey = eAbeKeyFile.text();
		String attributes = eAttributes.text();
		String permises = ePolicies.text();
		String gateway = eGatewayIP.text();
		String downloadsFolder = eDownloadsFolder.text();
		try
		{
			// Fields are saved in this order, the gateway as metadata too. An IOException is
			// only printed, and the dialog still closes.
			db.insertFile(fkeyring, pass, fabekey, attributes, permises, gateway, gateway,downloadsFolder);
		}
		catch (IOException e)
		{			
			e.printStackTrace();
		}
		close();
	}
}
