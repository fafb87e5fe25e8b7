package mx.talviren.tamps.integracion.gui;

import com.trolltech.qt.gui.QAction;
import com.trolltech.qt.gui.QCloseEvent;
import com.trolltech.qt.gui.QGridLayout;
import com.trolltech.qt.gui.QMainWindow;
import com.trolltech.qt.gui.QMenu;
import com.trolltech.qt.gui.QMenuBar;
import com.trolltech.qt.gui.QMessageBox;
import com.trolltech.qt.gui.QProgressBar;
import com.trolltech.qt.gui.QTabWidget;
import com.trolltech.qt.gui.QWidget;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 
 * This window appears when login. It allows to user to use system
 * All the services of the system is available when to choose one the option,
 * it is added to central widget.
  * 
 * 
 * <br/>
 * <br/>
 * 
 */

public class MainWindow extends QMainWindow {
	// Attributes
	private String tokenuser;
	private String apikey;
	private QMenuBar menuBar = new QMenuBar();
	private QGridLayout layout = new QGridLayout();
	private QTabWidget mainWidget = new QTabWidget();
	QAction aUploadFile;
	QAction aDownloadFile;
	QAction aSubscribeCatalog;
	QProgressBar progress = new QProgressBar();
	QAction aCreateCatalog;
	QAction aConfigCrypt;
	QAction aGarbage;
	/**
	 * Maps a tab name to the index looked up when its action fires again; only cryptSettings uses
	 * it.
	 */
	Map<String, Integer> currentOpenedTabs = new HashMap<>();
	QWidget parent;

	/**
	 * When the main window is closed, the app is closed completly.
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * @param e event that says that window will be closed
	 */
	@Override
	public void closeEvent(QCloseEvent e) {
		// uploadDialog and downloadDialog hold only the most recently opened upload and download
		// tabs, so older ones are not closed here.
		if (uploadDialog != null) {
			uploadDialog.close();
		}
		if (downloadDialog != null) {
			downloadDialog.close();
		}
		// Closing the hidden login window as well ends the application.
		parent.close();
		e.accept();
	}

	/**
	 * 
	 * This window stores a widget that allow to user to select the operations
	 * to do.
	 * 
	 * 
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * 
	 * @param user supplied username when logging 
	 * @param apikey	supplied apikey when logging
	 * @param parent The parent of this main window. 
	 */
	public MainWindow(String user, String apikey, QWidget parent) {
		// user and apikey are passed unchanged to every dialog opened from the menus.
		this.tokenuser = user;
		this.apikey = apikey;
		this.parent = parent;
		// The same progress bar is handed to the upload and download dialogs, which report into
		// it.
		progress.setValue(0);
		int width = 800;
		int height = 600;
		resize(width, height);
		aUploadFile = new QAction("Upload file", this);
		aDownloadFile = new QAction("Download file", this);
		aCreateCatalog = new QAction("Create catalog", this);
		aConfigCrypt = new QAction("Preferences", this);
		aGarbage = new QAction("Traffic Generator", this);
		aSubscribeCatalog = new QAction("Subscribe", this);
		// Add Menus
		QMenu file = menuBar.addMenu("File");
		file.addAction(aUploadFile);
		file.addAction(aDownloadFile);
		file.addAction(aGarbage);
		QMenu catalog = menuBar.addMenu("Catalog");
		QMenu crypt = menuBar.addMenu("Settings");
		crypt.addAction(aConfigCrypt);
		catalog.addAction(aCreateCatalog);
		catalog.addAction(aSubscribeCatalog);
		crypt.addAction(aConfigCrypt);
		// Add object actions.
		aUploadFile.triggered.connect(this, "uploadFiles()");
		aDownloadFile.triggered.connect(this, "downloadFiles()");
		aCreateCatalog.triggered.connect(this, "createCatalog()");
		aGarbage.triggered.connect(this, "generateGarbage()");
		aConfigCrypt.triggered.connect(this, "cryptSettings()");
		aSubscribeCatalog.triggered.connect(this, "subscribeCatalog()");
		// Add layout to main widget
		mainWidget.setLayout(layout);
		mainWidget.setTabsClosable(true);
		mainWidget.setMovable(true);
		// The slot string must match closeTab(int) exactly, or the tab close buttons do nothing.
		mainWidget.tabCloseRequested.connect(this, "closeTab(int)");
		// Add main widget to main window
		setCentralWidget(mainWidget);
		setMenuBar(menuBar);
		statusBar().addPermanentWidget(progress);
		setWindowTitle("Main Window");
	}

	/**
	 * Closes the current tab on display. 
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * @param index is the position of the current tab, it is suggested by
	 *              mainWidget.
	 */
	public void closeTab(int index) {
		// removeTab detaches the page without deleting it, and every later tab shifts down one
		// index: a registered index is forgotten or shifted the same way.
		mainWidget.removeTab(index);
		currentOpenedTabs.values().remove(index);
		currentOpenedTabs.replaceAll((name, i) -> i > index ? i - 1 : i);
	}

	private int topIndex = 0;
	QWidget uploadDialog;

	QWidget downloadDialog;

	/**
	 * 
	 * This event adds to the central Widget, the dialog that
	 * contains all important settings for the crypt operations. If an index is
	 * registered for the dialog, that tab is selected instead.
	 * 
	 * 
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * @throws IOException
	 */
	public void cryptSettings() throws IOException {
		String tabName = "Cryptography";
		// A tab found by name is selected instead of adding a second one.
		Integer currentIndex = currentOpenedTabs.get(tabName);
		// A tab whose page was closed (Accept or Cancel) is taken away, and a new one is added.
		if (currentIndex != null && mainWidget.widget(currentIndex).isHidden()) {
			closeTab(currentIndex);
			currentIndex = null;
		}
		if (currentIndex == null) {
			currentIndex = mainWidget.addTab(new CryptSettingsDialog(), tabName);
			currentOpenedTabs.put(tabName, currentIndex);
			this.topIndex++;
		} else {
			mainWidget.setCurrentIndex(currentIndex);
		}
	}

	/**
	 * 
	 * this method add to the tabWidget the RegisterWindow.
	 * 
	 * 
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * 
	 */
	public void registration() {
		mainWidget.addTab(new RegisterWindow(), "Register");
	}

	/**
	 * 
	 * this method add to the tabWidget the DownloadDialog in which
	 * to user can download file of cloud.
	 * 
	 * 
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * 
	 */
	public void downloadFiles() {
		try {
			// If the dialog throws JSONException, the error is printed and shown, no tab is added
			// and downloadDialog keeps its previous value.
			downloadDialog = new DownloadDialog(tokenuser, apikey, progress);
			mainWidget.addTab(downloadDialog, "Downloads");
		} catch (JSONException e) {
			e.printStackTrace();
			QMessageBox.warning(this, "Failure", "The server's reply could not be read");
		}

	}

	/**
	 * 
	 * it calls to the artificial UploadDialog.
	 * 
	 * 
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * 
	 * @throws JSONException
	 */
	public void generateGarbage() throws JSONException {
		// Each trigger adds a new tab; a JSONException is thrown to the caller.
		mainWidget.addTab(new ArtificialUploadDialog(tokenuser, apikey), "Generator");
	}

	/**
	 * Does nothing.
	 * 
	 * <br/>
	 * <br/>
	 * 
	 */
	public void generateKeyring() {
	}

	/**
	 * This method calls to the UploadDialog.
	 * 
	 * <br/>
	 * <br/>
	 * 
	 */
	public void uploadFiles() {
		try {
			uploadDialog = new UploadDialog(tokenuser, apikey, progress);
			mainWidget.addTab(uploadDialog, "Uploads");
		} catch (JSONException e) {
			e.printStackTrace();
			QMessageBox.warning(this, "Failure", "The server's reply could not be read");
		}
	}

	/**
	 * this method calls to the SubscribeDialog.
	 * <br/>
	 * <br/>
	 * 
	 * 
	 * @throws JSONException
	 */
	public void subscribeCatalog() throws JSONException {
		mainWidget.addTab(new SubscribeDialog(tokenuser, apikey), "Subscriptions");
	}

	/**
	 * this method calls to the CatalogDialog.
	 * <br/>
	 * <br/>
	 * 
	 * @throws JSONException
	 */
	public void createCatalog() throws JSONException {
		mainWidget.addTab(new CatalogDialog(tokenuser, apikey), "Publish");
	}

}
