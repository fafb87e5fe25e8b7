package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import com.database.DataBase;
import com.database.FileDB;
import com.trolltech.qt.gui.QFormLayout;
import com.trolltech.qt.gui.QLabel;
import com.trolltech.qt.gui.QLineEdit;
import com.trolltech.qt.gui.QMessageBox;
import com.trolltech.qt.gui.QPushButton;
import com.trolltech.qt.gui.QWidget;

import java.util.HashMap;

/**
 * 
 * This window contains the view to register users of the system.
 * 
 * 
 * <br/>
 * <br/>
 * 
 */
public class RegisterWindow extends QWidget {

	QFormLayout layout = new QFormLayout();
	QLineEdit editPassword = new QLineEdit();
	QLineEdit editUsername = new QLineEdit();
	DataBase db;
	HashMap<String, FileDB> config;
	FileDB localConfig;
	QLabel lPassword = new QLabel("Password");
	QLabel lUsername = new QLabel("Username");

	QPushButton btnRegister = new QPushButton("Register");

/**
 * 
 * This window contains the view to register users of the system.
 * 
 * 
 * <br/>
 * <br/>
 * 
 */
	public RegisterWindow() {
		resize(200, 300);
		db = new DataBase();
		config = db.getFileList();
		// The "local" entry's metadata is what register sends to Communication_2.
		localConfig = config.get("local");
		setWindowTitle("Register");
		setLayout(layout);
		layout.addWidget(lUsername);
		layout.addWidget(editUsername);
		layout.addWidget(lPassword);
		layout.addWidget(editPassword);
		layout.addWidget(btnRegister);
		// Bound by signature string; renaming register() requires changing it here.
		btnRegister.clicked.connect(this, "register()");
	}

	/**
	 * registers the user typed in the fields through Communication_2.
	 * <br/>
	 * <br/>
	 * 
	 */
	public void register() {
		register(editUsername.text(), editPassword.text());
	}
	
	/**
	 * First, it checks if all fields are not empty
	 * later it calls Communication_2 to reach the
	 * server, passing him the username and password, if the user does not
	 * exist a new user will be created, else it shows a dialog with information.
	 * 
	 * @param name user name that will register.
	 * @param pass password of the user
	 */
	public void register(String name, String pass) {
		// A whitespace-only username or password is ignored silently; the untrimmed text is what
		// gets sent.
		if (!name.trim().equals("") && !pass.trim().equals("")) {
			String response = Communication_2.register(localConfig.metadata, name, pass);
			// Only the exact reply "OK" counts as success; any other reply is shown as the error
			// text.
			if (response.equals("OK")) {
				QMessageBox.information(this, "Sucess", "You have been registed sucessfully!");
				// Closed only on success, so after a failure the fields stay filled for another
				// try.
				this.close();
			} else {
				QMessageBox.critical(this, "Failure", response);
			}
		}
	}

}
