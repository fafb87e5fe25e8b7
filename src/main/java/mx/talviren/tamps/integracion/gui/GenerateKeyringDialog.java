package mx.talviren.tamps.integracion.gui;

import com.trolltech.qt.gui.QDialog;
import com.trolltech.qt.gui.QInputDialog;
import com.trolltech.qt.gui.QMessageBox;

/**
 * 
 * This class asks for an alias and a password and generates the keyring for
 * cryptography in the current directory.
 * 
 * <br/>
 * <br/>
 * 
 */
public class GenerateKeyringDialog extends QDialog {
	/**
	 * One Cifrador is shared by every instance of this dialog.
	 */
	private static Cifrador c = new Cifrador();

	public GenerateKeyringDialog() {
		String alias = QInputDialog.getText(this, "", "alias");
		String pass = QInputDialog.getText(this, "", "password");
		try {
			// The keyring goes to the working directory; failures are printed and shown.
			c.keyGen(alias, pass, ".");
		} catch (Exception e) {
			e.printStackTrace();
			QMessageBox.warning(this, "Failure", "The keyring could not be created");
		}
	}
}
