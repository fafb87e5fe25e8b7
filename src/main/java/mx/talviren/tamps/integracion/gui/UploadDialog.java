/*
 * Shows a Qt window where the user picks a folder, a catalog, a recipient and a dispersion
 * algorithm, then uploads every file under that folder on a background thread. The constructor
 * reads the "local" configuration from DataBase, builds Communication_2 from the tokens and fills
 * the catalog list before wiring the buttons. startUploadSequence collects files recursively into
 * toUploadFiles, checks the inputs and runs upload once per file on a QThread. After each file the
 * thread emits the updated signal with a percentage, and onProgressChange applies it to the shared
 * progress bar.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;

import com.database.DataBase;
import com.database.FileDB;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.QThread;
import com.trolltech.qt.core.QDir;
import com.trolltech.qt.core.QFile;
import com.trolltech.qt.core.QMimeData;
import com.trolltech.qt.core.QModelIndex;
import com.trolltech.qt.core.QUrl;
import com.trolltech.qt.gui.QCheckBox;
import com.trolltech.qt.gui.QCloseEvent;
import com.trolltech.qt.gui.QDropEvent;
import com.trolltech.qt.gui.QFileDialog;
import com.trolltech.qt.gui.QFormLayout;
import com.trolltech.qt.gui.QGridLayout;
import com.trolltech.qt.gui.QGroupBox;
import com.trolltech.qt.gui.QLabel;
import com.trolltech.qt.gui.QLineEdit;
import com.trolltech.qt.gui.QListView;
import com.trolltech.qt.gui.QMessageBox;
import com.trolltech.qt.gui.QProgressBar;
import com.trolltech.qt.gui.QPushButton;
import com.trolltech.qt.gui.QRadioButton;
import com.trolltech.qt.gui.QStringListModel;
import com.trolltech.qt.gui.QVBoxLayout;
import com.trolltech.qt.gui.QWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UploadDialog extends QWidget {
	QGroupBox box = new QGroupBox("Select an algorithm");
	QGroupBox bxCatalog = new QGroupBox("");
	QCheckBox cbFederated = new QCheckBox("Federated");
	QCheckBox cbAuto = new QCheckBox("Autonomous");
	QRadioButton single = new QRadioButton("Single");
	QRadioButton ida = new QRadioButton("IDA");
	QRadioButton sida = new QRadioButton("SIDA");
	QRadioButton raid5 = new QRadioButton("RAID5");
	QRadioButton raid0 = new QRadioButton("RAID0");
	QPushButton uploadFiles = new QPushButton("Upload files");
	QLabel efiles = new QLabel();
	QPushButton btnFiles = new QPushButton("Examine");
	List<String> fileNames = new ArrayList<String>();
	QGridLayout layout = new QGridLayout();
	QListView view = new QListView();
	QLineEdit eDestinyKeyuser = new QLineEdit();
	QLineEdit eOrganization = new QLineEdit();
	QProgressBar progress = new QProgressBar();

	/**
	 * Puts the string form of the first dropped URL into the folder label; any further URLs, and
	 * drops without URLs, are ignored.
	 */
	public void dropEvent(QDropEvent event) {
		QMimeData mimeData = event.mimeData();
		if (mimeData.hasUrls()) {
			// Only take first one.
			efiles.setText(mimeData.urls().get(0).toString().trim());
		}
	}

	/**
	 * cbCrypt is a field initializer, so it already exists when the constructor calls this method.
	 * Single starts checked, so one algorithm is selected unless the user changes it.
	 */
	public void handleRadioButtons() {
		QVBoxLayout lay = new QVBoxLayout();
		lay.addWidget(single);
		lay.addWidget(ida);
		lay.addWidget(sida);
		lay.addWidget(raid5);
		lay.addWidget(raid0);
		lay.addWidget(cbCrypt);
		box.setLayout(lay);
		single.setChecked(true);
		sida.setChecked(false);
		ida.setChecked(false);
		raid5.setChecked(false);
		raid0.setChecked(false);
		layout.addWidget(box, 0, 0);
	}
	
	Communication_2 com_2;
	DataBase db;
	/**
	 * Configurations keyed by name; only the "local" entry is read, and its metadata goes to every
	 * server call.
	 */
	HashMap<String,FileDB> config;
	FileDB localConfig;
	/**
	 * Requests the user's catalogs (OPTION_USER, argument 1) and lists each entry's "keyresource"
	 * in returned order, replacing the view's model. A missing key throws JSONException. com_2 and
	 * localConfig must be set first.
	 */
	public void getCatalogs() throws JSONException{
		QStringListModel model = new QStringListModel();
		List<String> list = new ArrayList<String>();
		JSONArray ar = com_2.getCatalogs(localConfig.metadata, 1, OPTION_USER);
		for(int i=0;i<ar.length();i++){
			list.add(ar.getJSONObject(i).getString("keyresource"));
		}
		model.setStringList(list);
		view.setModel(model);
	}

	/**
	 * Re-enables the upload button only at exactly 100, and only the last file produces 100: with
	 * 3 files, 1/3 and 2/3 truncate to 33 and 66, and 3/3 gives 100.
	 */
	public void onProgressChange(int i) {
		progress.setValue(i);
		System.out.println(i);
		if (i == 100) {
			uploadFiles.setEnabled(true);
		}
	}

	/**
	 * The progress bar comes from the caller and replaces the field's own bar, so the caller sees
	 * upload progress too. The configuration and com_2 are set before getCatalogs, which needs
	 * both.
	 */
	public UploadDialog(String usertoken, String apikey, QProgressBar progress) throws JSONException {
		this.progress=progress;
		db = new DataBase();
		config = db.getFileList();
		localConfig = config.get("local");
		setWindowTitle("Uploads");
		com_2 = new Communication_2(usertoken, apikey);
		getCatalogs();
		updated.connect(this, "onProgressChange(int)");
		QVBoxLayout lay = new QVBoxLayout();
		lay.addWidget(view);
		bxCatalog.setLayout(lay);
		form.addRow("Select a catalog", bxCatalog);
		form.addRow("Folder", efiles);
		form.addRow("Destinatary", eDestinyKeyuser);
		form.addRow("Organization", eOrganization);
		form.addRow(btnFiles, uploadFiles);
		layout.addLayout(form, 0, 1);
		btnFiles.clicked.connect(this, "updateSelection()");
		uploadFiles.clicked.connect(this, "startUploadSequence()");
		handleRadioButtons();
		setLayout(layout);
	}
	
	/**
	 * A cancelled dialog returns an empty string, and that replaces the label text.
	 */
	public void updateSelection() {
		String dirName = QFileDialog.getExistingDirectory();
		efiles.setText(dirName);
	}

	/**
	 * Walks the folder depth first and appends full paths of non-directory entries to
	 * toUploadFiles without clearing it. Names ending in "." are skipped, which drops "." and
	 * "..". Example: "/a" holding "x.txt" and folder "sub" with "y" adds "/a/x.txt" and
	 * "/a/sub/y".
	 */
	public void searchFiles(String uploads) {
		QDir dir = new QDir(uploads);
		List<String> items = dir.entryList();
		for (String s : items) {
			if (s.endsWith("."))
				continue;
			String testFile = uploads + File.separator + s;
			boolean cond = new File(testFile).isDirectory();
			if (!cond) {
				System.out.println(testFile);
				toUploadFiles.add(testFile);
			} else
				searchFiles(testFile);
			// list items, for each check if is folder or not
		}
	}

	/**
	 * Filled on the UI thread, then iterated by the upload thread.
	 */
	List<String> toUploadFiles = new ArrayList<String>();
	/**
	 * Carries the percentage of files processed so far.
	 */
	QSignalEmitter.Signal1<Integer> updated = new QSignalEmitter.Signal1(this);
	/**
	 * The latest upload thread, kept so closeEvent can stop it.
	 */
	QThread thread;

	public void closeEvent(QCloseEvent e) {
		System.out.println("killing thread");
		if (thread != null) {
			thread.stop();
		}
		e.accept();
	}

	QFormLayout form = new QFormLayout();
	QCheckBox cbCrypt = new QCheckBox("Encrypt");

	/**
	 * A bar value strictly between 0 and 100 means a run is still going, so a second one is
	 * refused.
	 */
	public void startUploadSequence() throws InterruptedException {
		if (progress.value() != 0 && progress.value() != 100) {
			QMessageBox.warning(this, "Warning", "You have pending operations");
			return;
		}
		String uploads = efiles.text();

		// Cleared first because searchFiles only appends.
		toUploadFiles.clear();
		searchFiles(uploads);
		System.out.println(toUploadFiles);

		final int fLength = toUploadFiles.size();
		// Checked before the button is disabled: with no file no progress would come to enable it
		// again, and without a catalog get(0) below would throw.
		if (fLength == 0) {
			QMessageBox.warning(this, "Failure", "The folder has no files");
			return;
		}
		if (view.selectionModel().selectedIndexes().isEmpty()) {
			QMessageBox.warning(this, "Failure", "Please select a catalog");
			return;
		}
		uploadFiles.setEnabled(false);
		// The first selected row's data is the catalog's keyresource string.
		final String catalog = (String) view.selectionModel().selectedIndexes().get(0).data();
		final String organization = eOrganization.text();
		final boolean isEncrypted = cbCrypt.isChecked();
		final String keyDestiny = eDestinyKeyuser.text();
		final String dispersion;
		if (single.isChecked()) {
			dispersion = "single";
		} else if (ida.isChecked()) {
			dispersion = "ida";
		} else if (raid5.isChecked()) {
			dispersion = "raid5";
		} else if (raid0.isChecked()) {
			dispersion = "raid0";
		} else if (sida.isChecked()) {
			dispersion = "sida";
		} else {
			QMessageBox.information(this, "Error: ", "You havent choosed a dispersion technique");
			return;
		}

		// Files are uploaded one after another. An exception is printed and the loop goes on, and
		// the finally block counts every file, so progress still reaches 100 when some uploads
		// fail. With 4 files it emits 25, 50, 75, 100.
		thread = new QThread(new Runnable() {
			@Override
			public void run() {
				int i = 0;
				for (String file : toUploadFiles) {
					// try catch for each file
					try {
						upload(file, organization, catalog, isEncrypted, keyDestiny, dispersion);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						i++;
						int size = toUploadFiles.size();
						// Casting to float before the division keeps 1/3 from becoming integer 0.
						float temp = (float) i / size;
						temp = temp * 100;
						System.out.println(i + "/" + size + " = " + temp);
						int percentage = (int) temp;
						System.out.println("iteracion: " + i + "% :" + percentage);
						updated.emit(percentage);

					}
				}
			}
		});
		// As a daemon, the thread does not keep the JVM running once the UI exits.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Relative path, so certificates land under the working directory.
	 */
	private static final String CERTS_FOLDER = "pubcerts" + File.separator;

	/**
	 * Fetches the recipient's certificate URL and saves the certificate as
	 * pubcerts/<keyDestiny>.cer. It then generates a private key from it and runs the sync,
	 * delivery, insert and publish calls. A null URL or an unknown algorithm name makes it return
	 * without uploading.
	 */
	public void upload(String fileName, String organization, String catalog, boolean isEncrypted, String keyDestiny,
			String dispersion) throws Exception {
		long size = new QFile(fileName).size();
		System.out.println(fileName);
		System.out.println("SIZEFILE: " + size);
		Stats st = new Stats();
		String keyURL = com_2.getCert(localConfig.metadata, keyDestiny, com_2.getToken());
		if (keyURL == null) {
			System.out.println("Invalid destinatary.\n Try again!");
			return;
		}
		String downloadCertFilePath = CERTS_FOLDER + keyDestiny + ".cer";
		Communication_2.downloadFile(keyURL, downloadCertFilePath);
		Cifrador cifrador = new Cifrador();
		Modes mode;
		int chunks = -1;
		// Maps upper or lower case names, and "raid"/"RAID" for RAID5, to a mode. The chunk count
		// is passed only to st.commit: IDA 3, SIDA 4, single 1, RAID5 5, RAID0 0.
		switch (dispersion) {
		case "ida":
		case "IDA":
			mode = Modes.IDA;
			chunks = 3;
			System.out.println("ida");
			break;
		case "sida":
		case "SIDA":
			mode = Modes.SIDA;
			chunks = 4;
			System.out.println("sida");
			break;
		case "single":
		case "SINGLE":
			mode = Modes.SINGLE;
			chunks = 1;
			System.out.println("single");
			break;
		case "raid5":
		case "RAID5":
		case "RAID":
		case "raid":
			mode = Modes.RAID5;
			chunks = 5;
			System.out.println("raid5");
			break;
		case "raid0":
		case "RAID0":
			mode = Modes.RAID0;
			chunks = 0;
			System.out.println("raid0");
			break;
		default:
			System.out.println("You havent selected a dispersion method");
			return;
		}
		// Reads the local configuration again through a new DataBase, shadowing the fields of the
		// same name.
		DataBase db = new DataBase();
		HashMap<String, FileDB> config = db.getFileList();
		FileDB localConfig = config.get("local");
		String fkeyring = localConfig.fkeyring;
		String pass = localConfig.pass;
		String sPolicies = localConfig.permises;
		String attributes = localConfig.attributes;
		// Wraps the attributes in double quotes; a null value becomes "null" inside the quotes,
		// since StringBuffer appends the text "null".
		StringBuffer atributes = new StringBuffer();
		atributes.append("\"");
		atributes.append(attributes);
		atributes.append("\"");

		String generatedPrivateKeyPath = cifrador.genPrivateKeys(fkeyring, atributes.toString(),
				downloadCertFilePath, "./");
		System.out.println(generatedPrivateKeyPath);
		StringBuffer pol = new StringBuffer();
		pol.append("\"");
		pol.append(sPolicies);
		pol.append("\"");
		// The private key above is generated even when this check fails.
		if (pass != null && fkeyring != null && sPolicies != null) {

			// The String[] returned by sync goes to delivery and publishFed. The keyfile returned
			// by delivery is used by insert, publishFed and commit, so these calls must run in
			// this order.
			List<String[]> servers = new ArrayList<>();
			servers.add(Communication_2.sync(localConfig.metadata, new File(fileName), catalog, mode,
					com_2.getToken(), isEncrypted, st));
			String keyfile = com_2.delivery(localConfig.metadata, new File(fileName), pol.toString(), fkeyring,
					pass, servers.get(0), mode, generatedPrivateKeyPath, isEncrypted, st);
			Communication_2.insert(localConfig.metadata, com_2.getToken(), keyfile, catalog, st);
			Communication_2.publishFed(localConfig.metadata, keyfile, catalog, servers.get(0), size,
					organization);

			st.commit(localConfig.metadata, com_2.getToken(), "", size, chunks, keyfile, organization);
		} else {
			System.out.println("Please select a valid key");
		}
	}

	public static final String OPTION_ALL = "all";
	/**
	 * The catalog scope that getCatalogs sends.
	 */
	public static final String OPTION_USER = "myresources";
}
