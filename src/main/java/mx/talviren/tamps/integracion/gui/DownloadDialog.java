/*
 * Qt window for browsing the user's catalogs on the gateway, choosing files in one and downloading
 * them, beside a list of what is already in the downloads folder. A single list view and model
 * show catalogs first, with single selection, then the chosen catalog's files, with
 * multi-selection; filesInCatalog maps each shown name to its file key. downloadManyFiles runs
 * downloadFiles for each selected key on a daemon thread and emits update with the percentage
 * done. At 100 onProgressChange re-enables downloading and refreshes both lists. Each
 * downloadFiles call derives the mode from the chunk count, finds servers with userSync, retrieves
 * the file, records stats with commit and deletes the retrieved file.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;

import com.database.DataBase;
import com.database.FileDB;
import com.trolltech.qt.QSignalEmitter;
import com.trolltech.qt.core.QDir;
import com.trolltech.qt.core.QModelIndex;
import com.trolltech.qt.core.QUrl;
import com.trolltech.qt.gui.QAbstractItemView;
import com.trolltech.qt.gui.QCloseEvent;
import com.trolltech.qt.gui.QDesktopServices;
import com.trolltech.qt.gui.QGridLayout;
import com.trolltech.qt.gui.QGroupBox;
import com.trolltech.qt.gui.QLabel;
import com.trolltech.qt.gui.QLineEdit;
import com.trolltech.qt.gui.QListView;
import com.trolltech.qt.gui.QMessageBox;
import com.trolltech.qt.gui.QProgressBar;
import com.trolltech.qt.gui.QPushButton;
import com.trolltech.qt.gui.QStringListModel;
import com.trolltech.qt.gui.QVBoxLayout;
import com.trolltech.qt.gui.QWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadDialog extends QWidget
{
	public static final String OPTION_ALL = "all";
    public static final String OPTION_USER = "myresources";
	Communication_2 com_2;
	/**
	 * Set by fetchFiles and passed to userSync by downloadFiles; null until a catalog has been
	 * fetched.
	 */
	String currentCatalog;
	
	QPushButton uploadFiles = new QPushButton("Upload files");
	
	QLabel lfiles = new QLabel("Files");	
	
	QLineEdit efiles = new QLineEdit();
		
	
	QPushButton btnViewCatalogs = new QPushButton("Catalogs");
	QPushButton btnFetch = new QPushButton("Fetch");
	QPushButton btnDownload = new QPushButton("Download");
	QPushButton btnOpenFile = new QPushButton("Open");
	List<String> fileNames = new ArrayList<String>();
	QGridLayout layout = new QGridLayout();
		
	/**
	 * Shared by the catalog list and the file list; fetchFiles and getCatalogs each replace its
	 * contents.
	 */
	QStringListModel model = new QStringListModel();
    QListView view = new QListView();
    
    QListView vDownloadedFiles = new QListView();    
    QStringListModel mDownloadedFiles = new QStringListModel();
    
    QGroupBox bxDownloads = new QGroupBox("Downloads Folder");
    QGroupBox bxFiles = new QGroupBox("Select a catalog"); 
    
    DataBase db;
    HashMap<String, FileDB> config;
    FileDB localConfig;
    QProgressBar progress;
    
	/**
	 * Lists the keyresource of each returned catalog, puts the view back into catalog mode with
	 * single selection and re-enables Fetch.
	 */
	public void getCatalogs() throws JSONException
	{
		btnFetch.setEnabled(true);
		List<String> list = new ArrayList<String>();
		JSONArray ar = com_2.getCatalogs(localConfig.metadata, 1, OPTION_USER);
		for(int i=0;i<ar.length();i++)
		{
			list.add(ar.getJSONObject(i).getString("keyresource"));
		}
		bxFiles.setTitle("Select a catalog");
      	model.setStringList(list);
      	view.setModel(model);
      	view.setSelectionMode(QAbstractItemView.SelectionMode.SingleSelection);
	}
	
	public void getDownloadedFiles() throws JSONException
	{
		// Only plain files are listed, by name relative to the folder; openFile joins the name
		// back onto the folder path.
		QDir downloadsFolder = new QDir(localConfig.downloadsFolder);
		downloadsFolder.setFilter(QDir.Filter.Files);
		List<String> downloadedItems = downloadsFolder.entryList();
		mDownloadedFiles.setStringList(downloadedItems);		
		vDownloadedFiles.setModel(mDownloadedFiles);	
	}
	/**
	 * Emitted by the download thread with a percentage and handled by onProgressChange.
	 */
	QSignalEmitter.Signal1<Integer> update = new Signal1<Integer>();
	/**
	 * Needs a "local" configuration entry; the two lists are loaded before the layout is built, so
	 * a JSONException from the gateway aborts construction.
	 */
	public DownloadDialog(String usertoken, String apikey, QProgressBar progress) throws JSONException
	{
		db = new DataBase();
		config = db.getFileList();
		localConfig = config.get("local");
		
		this.progress = progress;
		com_2 = new Communication_2(usertoken,apikey,Modes.SINGLE);	
		setWindowTitle("Downloads");
		
		getCatalogs();
		getDownloadedFiles();
				
		update.connect(this,"onProgressChange(int)");
				
		QVBoxLayout bxd = new QVBoxLayout();
		bxd.addWidget(vDownloadedFiles);
		
		bxDownloads.setLayout(bxd);
		
		// Arguments are row, column, row span and column span: the downloads box fills rows 0 to 2
		// and columns 5 to 8, the catalog box rows 0 to 2 and columns 0 to 3, and the buttons sit
		// on row 3.
		layout.addWidget(bxDownloads,0,5,3,4);
		
		QVBoxLayout bxc = new QVBoxLayout();
		bxc.addWidget(view);
		
		bxFiles.setLayout(bxc);		
		layout.addWidget(bxFiles,0,0,3,4);
		
		
		layout.addWidget(btnOpenFile,3,6);
		layout.addWidget(btnViewCatalogs,3,0);
		layout.addWidget(btnFetch,3,1);
		layout.addWidget(btnDownload,3,2);
		
		btnViewCatalogs.clicked.connect(this,"getCatalogs()");
		btnFetch.clicked.connect(this,"fetchFiles()");
		btnDownload.clicked.connect(this,"downloadManyFiles()");
		btnOpenFile.clicked.connect(this, "openFile()");
	
		vDownloadedFiles.setEditTriggers(QAbstractItemView.EditTrigger.NoEditTriggers);
		setLayout(layout);
	}
	
	
	/**
	 * Receives the percentage done; at 100 or more the run is over, so Download is re-enabled and
	 * both lists reloaded.
	 */
	public void onProgressChange(int i)
	{
		progress.setValue(i);
		if(i>=100)
		{	
			btnDownload.setEnabled(true);
			try
			{
				getCatalogs();
				getDownloadedFiles();
			}
			catch (JSONException e)
			{				
				e.printStackTrace();
			}
		}
	}	
	public void openFile()
	{
		List<QModelIndex> selectedIndexes = vDownloadedFiles.selectionModel().selectedIndexes();
		String selectedFile = selectedIndexes.isEmpty() ? null : (String) selectedIndexes.get(0).data();
		if(selectedFile == null)
		{
			QMessageBox.warning(this, "Warning", "You should select a file");
			return;
		}
		QDesktopServices.openUrl(QUrl.fromLocalFile(localConfig.downloadsFolder + File.separator + selectedFile));				
	}
	Map<String, String> filesInCatalog = new HashMap<String, String>();
	Thread thread;
	/**
	 * Does nothing without a selection. Files with the same namefile show twice, but the map keeps
	 * only the last keyfile, so both entries download that key.
	 */
	public void fetchFiles() throws JSONException
	{		
		List<QModelIndex> selection = view.selectionModel().selectedIndexes();
		if(selection.size() == 0)
			return;
		currentCatalog = (String) selection.get(0).data();
		btnFetch.setDisabled(true);
		btnDownload.setEnabled(true);
		// Connected once: the constructor's or an earlier fetch's connection is removed first.
		btnDownload.disconnect();
		btnDownload.clicked.connect(this,"downloadManyFiles()");
		
		filesInCatalog.clear();
		JSONArray ar = com_2.getFiles(localConfig.metadata,(String) selection.get(0).data());
		List<String> list = new ArrayList<String>();
	
		for(int i=0;i<ar.length();i++)
		{
			String keyfile = ar.getJSONObject(i).getString("keyfile");
			String namefile = ar.getJSONObject(i).getString("namefile");

			filesInCatalog.put(namefile,keyfile);
			
			list.add(namefile);
		}
		bxFiles.setTitle("Select a file");
		view.setSelectionMode(QAbstractItemView.SelectionMode.MultiSelection);
      	model.setStringList(list);
      	view.setModel(model);
	}
	
	public void downloadManyFiles() throws Exception
	{
		// A value strictly between 0 and 100 means a download run is still going.
		if(progress.value() != 0 && progress.value() !=100)
		{
			QMessageBox.warning(this, "Warning", "You have pending operations");
			return;
		}
		List<QModelIndex> selection = view.selectionModel().selectedIndexes();
		if( selection.size() == 0)
		{
			QMessageBox.warning(this, "Failure", "Please select a file");
			return;
		}		
		
				
		// Download stays unconnected until the next fetchFiles, so the user must Fetch again
		// before another download.
		btnDownload.disconnect();
		btnFetch.disconnect();
		btnFetch.clicked.connect(this,"fetchFiles()");
		btnFetch.setEnabled(true);
		btnDownload.setDisabled(true);
		
		final List<String> currentFiles = new ArrayList<String>();
		for(QModelIndex mi:selection)
		{
			// Turns each selected display name back into its file key.
			String selectedFile = filesInCatalog.get(mi.data());
			currentFiles.add(selectedFile);
		}
		
		btnDownload.setEnabled(false);
		thread = new Thread(
			new Runnable()
			{
				// Counts finished files; it is raised in finally, so failed downloads count too
				// and the bar still reaches 100.
				int i=0;
				@Override
				public void run() 
				{
					for(String s:currentFiles)
					try
					{
						downloadFiles(s);
					}
					catch(Exception e)
					{
						e.printStackTrace();						
					}	
					finally
					{				
						i++;
						int size = currentFiles.size();
						// The cast truncates: with 3 files, i = 1 gives 33.33 and then 33, i = 2
						// gives 66, and i = 3 gives 100.
						float temp = (float) i/size;
						temp = temp*100;
						System.out.println(i+"/"+size+" = "+temp);
						int percentage = (int) temp;
						System.out.println("iteracion: "+ i +"% :"+percentage);
						update.emit(percentage);
					}
				}		
				
			});
		// A daemon thread does not keep the JVM alive when the application exits.
		thread.setDaemon(true);
		thread.start();
	}	
	public void closeEvent(QCloseEvent e)
	{		
		// Stops the download thread, if one was started, before the window closes.
		if(thread != null)
		{
			thread.stop();
		}
	    e.accept();
	}
	/**
	 * 
	 * @param selectedFile key of the file to be downloaded
	 * @throws Exception in case something is wrong 
	 */
	public void downloadFiles(String selectedFile) throws Exception
	{
		JSONObject job = com_2.getFileInformation(localConfig.metadata, selectedFile);
		
		String oName = job.getString("namefile");
		int chunks = Integer.parseInt(job.getString("chunks"));
		Modes mode = null;
		
		// Chunk counts 0, 1, 3, 4 and 5 select a mode; any other count prints a message and
		// returns without downloading, whereas CommandInstance treats it as RAID5.
		switch (chunks)
		{
			case 0: mode = Modes.RAID0; System.out.println("raid0"); break;
			case 1: mode = Modes.SINGLE; System.out.println("single"); break;
			case 3: mode = Modes.IDA; System.out.println("ida");break;
			case 5: mode = Modes.RAID5; System.out.println("raid5"); break;
			case 4: mode = Modes.SIDA;break;
			default: {System.out.println("Archivo no valido"); return;}
		}
		
		Stats m = new Stats();
		System.out.println(selectedFile+" --- "+currentCatalog);
		String[] servers = Communication_2.userSync(localConfig.metadata,selectedFile, currentCatalog, mode, com_2.getToken(),m);
		
		String fkeyring = localConfig.fkeyring;
		
		if(!fkeyring.endsWith(".keyring"))
		{
			System.out.println("You haven't choose a valid keyring");
			return;
		}		
		
		
		
		// Alias is the keyring file name without ".keyring", as in CommandInstance.
		String alias = new File(fkeyring).getName().replace(".keyring", "");
		String pass = localConfig.pass;
		File res = com_2.retrieve(localConfig.metadata,servers,selectedFile, oName, mode, fkeyring, alias, pass, m,localConfig.downloadsFolder+File.separator,null);
    	
		System.out.println("res:"+res+":size:"+res.length()+" existe: "+res.exists());
		
    	// Records the retrieved size, the chunk count and the file key under the role "Consumer",
    	// then deletes the file that retrieve returned.
    	m.commit(localConfig.metadata, com_2.getToken(), "", res.length(), chunks,selectedFile, "Consumer");
    	res.delete();
	}
}
