package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;

import logic.Service;

/**
 * 
 * This class do not implement his own entry point. Simplemente es instanciado desde
 * RobotDownloader. Then it prepares the downloading process.
 * It asks the Service for the
 * files to download, then it is running each RobotWorker
 * according to certain probability.
 * <br/>
 * <br/>
 * 
 */
public class RobotHelper extends TimerTask {
	// Attributes
	String tokenuser;
	String apikey;
	Long lastTime;
	String keyresource;
	Communication_2 com;
	String SERVER_IP;
	int minutes;
	float proportion;
	/**
	 * Files skipped by the random draw.
	 */
	Set<String> hatedFiles = new HashSet<>();
	/**
	 * Files whose worker returned without throwing.
	 */
	Set<String> downloadedFiles = new HashSet<>();
	Set<String> dQueuedFiles = new HashSet<>();
	String organization;
	String path;
	String accessToken;

	/**
	 * 
	 * This class is the class that makes everything that the Robot Downloader
	 * does.
	 * 
	 * 
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * 
	 * @param tokenuser
	 *            The user that will download the files
	 * @param apikey
	 *            the apikey of user that owns the files
	 * @param keyresource
	 *            It indicates the apikey and the operation privileges in a
	 *            catalog. Format: "apikey:todo||path:todo". Where "apikey" is
	 *            the organization owner the catalog and todo is "upload" or
	 *            "download"
	 * @param com
	 *            communication with CLIENT
	 * @param SERVER_IP
	 *            the IP address of the server
	 * @param minutes
	 *            a number of minutes; it is stored but not used
	 * @param proportion
	 *            the probability to download the file.
	 * @param organization
	 *            is the id of organization that owns the catalog (it because
	 *            the multiple organization).
	 * @param path
	 *            is the name of the catalog in server.
	 * @param accessToken
	 *            is the Bearer token to authorize the download of the files.
	 */
	public RobotHelper(String tokenuser, String apikey, String keyresource, Communication_2 com, String SERVER_IP,
			int minutes, float proportion, String organization, String path, String accessToken) {
		this.tokenuser = tokenuser;
		this.apikey = apikey;
		this.keyresource = keyresource;
		this.com = com;
		this.SERVER_IP = SERVER_IP;
		this.minutes = minutes;
		this.proportion = proportion;
		this.organization = organization;
		this.path = path;
		this.accessToken = accessToken;
	}
	/**
	 * <br/>
	 * <br/>
	 * 
	 * init robott process.
	 */
	public void run() {
		// Each run repeats prepare and the draw; earlier results in downloadedFiles are not
		// consulted.
		download();
	}
	/**
	 * <br/>
	 * <br/>
	 * 
	 * this method prepares the downloading
	 * process and then runs it.
	 */
	public void download() {
		// prepare does not use the server address.
		prepare(SERVER_IP);
		init();
	}

/**
 * <br/>
 * <br/>
 * 
 *	The Service is called to get the files to download.
 * 
 * 
 * @param SERVER_IP the server IP address; it is not used. 
 */
	public void prepare(String SERVER_IP) {

		Service service = new Service();
		// Replaces the whole queue with the Service's set for this catalog path.
		dQueuedFiles = service.getFilesDownload(this.accessToken, this.apikey, this.keyresource, this.path);

	}
      /**
       * <br/>
       * <br/>
       * runs a RobotWorker for each file, with the configured probability.
       */
	public void init() {

		for (String keyfile : dQueuedFiles) {
			// Math.random() is in [0, 1), so a file is kept with probability proportion: 0 keeps
			// none, 1 keeps all, 0.3 about three in ten.
			if (Math.random() >= proportion) {
				hatedFiles.add(keyfile);
				continue;
			}
			RobotWorker download = new RobotWorker(keyfile, keyresource, com, organization, path);
			// Runs on this thread, one file at a time; an exception ends the loop and leaves the
			// queue uncleared.
			download.run();
			downloadedFiles.add(keyfile);
		}
		// A second init without prepare finds nothing to do.
		dQueuedFiles.clear();

		System.out.println("ok");

		System.out.println("Robot Downloader FileSystem");
		System.out.println("EndTime: " + Calendar.getInstance().getTime().toString());
	}

}
