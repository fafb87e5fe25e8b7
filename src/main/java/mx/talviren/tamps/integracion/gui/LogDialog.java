package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import com.database.DataBase;
import com.database.FileDB;
import com.trolltech.qt.gui.QFormLayout;
import com.trolltech.qt.gui.QLabel;
import com.trolltech.qt.gui.QLineEdit;
import com.trolltech.qt.gui.QMainWindow;
import com.trolltech.qt.gui.QMessageBox;
import com.trolltech.qt.gui.QPushButton;
import com.trolltech.qt.gui.QWidget;

import java.util.HashMap;

/**
 * 
 * This class creates the login dialog. This window will allow to
 * user to be authenticated in our system.
 * 
 * <br/>
 * <br/>
 * 
 */
public class LogDialog extends QWidget {

	QFormLayout layout = new QFormLayout();
	QLineEdit editPassword = new QLineEdit();
	QLineEdit editUsername = new QLineEdit();
	QMainWindow mainWindow = new QMainWindow();
	QLabel lPassword = new QLabel("Password");
	QLabel lUsername = new QLabel("Username");
	DataBase db;
	HashMap<String, FileDB> config;
	FileDB localConfig;
	QPushButton btnLogin = new QPushButton("Login");
	QPushButton btnRegister = new QPushButton("Register");
	/**
	 * 
	 * This class creates the login dialog. This window will allow to
	 * user to be authenticated in our system.
	 * 
	 * <br/>
	 * <br/>
	 * 
	 */
	public LogDialog() {
		resize(200, 300);

		db = new DataBase();
		config = db.getFileList();
		System.out.println(config);
		// The "local" entry's metadata is what login sends to Communication_2.
		localConfig = config.get("local");

		setWindowTitle("Login");
		editPassword.setEchoMode(QLineEdit.EchoMode.Password);
		setLayout(layout);
		layout.addWidget(lUsername);
		layout.addWidget(editUsername);
		layout.addWidget(lPassword);
		layout.addWidget(editPassword);
		layout.addWidget(btnLogin);
		layout.addWidget(btnRegister);
		// Qt Jambi binds slots by signature string, so renaming login() or register() means
		// changing these strings too.
		btnLogin.clicked.connect(this, "login()");
		btnRegister.clicked.connect(this, "register()");
	}

	public void register() {
		new RegisterWindow().show();
	}

	public void login() {
		login(editUsername.text(), editPassword.text());
	}

	/**
	 * First, it checks if all fields are not empty
	 * later it calls Communication_2 to reach the
	 * server, passing him the username and password, if the user exist  and  password is correct , the user is logged in
	 * the system.
	 * 
	 * @param name user name that will log in
	 * @param pass password of the user
	 */
	public void login(String name, String pass) {
		// A whitespace-only username or password returns silently with no message; the untrimmed
		// text is what gets sent.
		if (!name.trim().equals("") && !pass.trim().equals("")) {

			String[] keys = Communication_2.login(localConfig.metadata, name, pass);
			// A non-null keys[0] means success; keys[0] and keys[1] become the user and apikey of
			// MainWindow.
			if (keys[0] != null) {
				QMessageBox.information(this, "Sucess", "You have logged successfully");
				// Hidden, not closed, because MainWindow keeps this window as its parent and
				// closes it when it closes.
				this.hide();
				mainWindow = new MainWindow(keys[0], keys[1], this);

				mainWindow.show();
			} else {
				QMessageBox.critical(this, "Failure", "You are not allowed to continue");
			}
		}
	}

}
