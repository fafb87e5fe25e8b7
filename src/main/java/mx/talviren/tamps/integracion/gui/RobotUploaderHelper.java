package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import logic.Service;

/**
 * 
 * This class does not implement his own entry point, Simplemente es
 * instanciada desde RobotUploader. It asks the Service for the files
 * to upload, then it is running a RobotUploaderWorker for each file
 * not uploaded yet. <br/>
 * <br/>
 * 
 */
public class RobotUploaderHelper {

	// Attributes
	String tokenuser;
	String apikey;
	String keyresource;
	Communication_2 com;
	/**
	 * Kept across init calls; File equality compares paths, so one instance does not upload the
	 * same path twice.
	 */
	Set<File> uploadedFiles = new HashSet<>();
	Set<File> uploadQueuedFiles = new HashSet<>();
	String disperse;
	String destinatary;
	String directory;
	String organization;
	boolean isCiphered;
	String accessToken;

	/**
	 * 
	 * All the attributes are initialized with the arguments.
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * @param tokenuser
	 *            The digiter user that will upload the files .
	 * @param apikey
	 *            the apikey of user .
	 * @param com
	 *            object with operations to report with Server in the other
	 *            side.
	 * @param directory
	 *            is the folder to upload
	 * @param keyresource
	 *            It indicates the apikey and the operation privileges in a
	 *            catalog. Format: "apikey:todo||path:todo". Where "apikey" is
	 *            the organization owner the catalog and todo is "upload" or
	 *            "download"
	 * @param disperse
	 *            if the file will be distributed to the IDCS.
	 * @param destinatary
	 *            is the destination user to file.
	 * @param organization
	 *            is the name of the administrator(apikey)
	 * @param isCiphered
	 *            is encrypted or not
	 * @param accessToken
	 *            is the Bearer token required to use the library client.
	 */
	public RobotUploaderHelper(String tokenuser, String apikey, Communication_2 com, String directory, String keyresource,
			String disperse, boolean isCiphered, String destinatary, String organization, String accessToken) {
		this.tokenuser = tokenuser;
		this.apikey = apikey;
		this.organization = organization;
		this.directory = directory;
		this.disperse = disperse;
		this.destinatary = destinatary;
		this.keyresource = keyresource;
		this.com = com;
		this.isCiphered = isCiphered;
		this.accessToken = accessToken;
	}

	/**
	 * init the upload process. <br/>
	 * <br/>
	 */
	public void run() {
		// Runs on the caller's thread; unlike RobotHelper, this is not a TimerTask.
		upload();
	}

	/**
	 * It does not contain the while to get repeated the process.
	 * 
	 * 
	 * 
	 * <br/>
	 * <br/>
	 * 
	 */
	public void upload() {

		prepare();
		init();

	}

	/**
	 * This method is used to prepare all files that will be upload in the IDCS.
	 * It is getting the files through the Service.
	 * 
	 * <br/>
	 * <br/>
	 * 
	 */
	public void prepare() {

		Service service = new Service();
		// Replaces the whole queue with the Service's set for the directory.
		uploadQueuedFiles = service.getFilesUpload(this.accessToken, this.apikey, this.keyresource, this.directory);

	}

	/**
	 * runs a RobotUploaderWorker for each file to upload.
	 * <br/>
	 * <br/>
	 */
	public void init() {

		for (File file : uploadQueuedFiles) {
			// Files already uploaded by this instance are skipped.
			if (!uploadedFiles.contains(file)) {
				RobotUploaderWorker upload = new RobotUploaderWorker(com, keyresource, file, disperse, isCiphered,
						destinatary, organization);
				// A failing upload is printed and the loop goes on; that file is not recorded, so
				// a later prepare and init retries it.
				try {
					// Start upload in the same thread
					upload.run();
					// Requests a collection between files, before the next upload starts.
					System.gc();
					uploadedFiles.add(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// The queue empties but the uploaded set stays, so after another prepare only files not
		// yet sent are uploaded.
		uploadQueuedFiles.clear();
	}

}
