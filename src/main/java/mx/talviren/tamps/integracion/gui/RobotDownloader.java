package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import java.util.TimerTask;

/**
 * 
 * This class encapsulates the arguments to start the RobotHelper, which
 * downloads the files from the cloud repository.
 * 
 * <br/>
 * <br/>
 * 
 */
public class RobotDownloader {
	/**
	 * The arguments to start the this robot helper class are:
	 * 
	 * @args[0] are the user whose files will be downloaded. 
	 * @args[1] is the apikey that the user provides to the system. 
	 * @args[2] is the keyresource, It indicates the apikey and the
	 *                resource operation privileges. The format of this
	 *                parameter is "apikey:todo||resource:todo". where "apikey"
	 *                is the organization owner the resource, "todo" is the
	 *                operation to do. The possible values are upload or
	 *                download. 
	 * @args[3] is the server IP address. 
	 * @args[4] is a number of minutes; it is stored but not used. 
	 * @args[5] is the probability to download the file.
	 * @args[6] is the organization owner of this resource, the same value of the apikey. 
	 * @args[7] is the path of the uploaded files that will be download. 
	 * @args[8] is The Bearer token supplied by server that
	 *               indicates that the client library will be authorized.
	 * 
	 * 
	 * 
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// args[0] and args[1] feed both the Communication_2 and the robot itself.
		Communication_2 com = new Communication_2(args[0], args[1]);
		// Needs at least nine arguments, or ArrayIndexOutOfBoundsException is thrown; args[4] and
		// args[5] must parse as numbers or NumberFormatException is thrown. With args[5] at 0
		// nothing is downloaded, at 1 every file is, and at 0.25 about a quarter.
		new RobotDownloader(args[0], args[1], args[2], com, args[3], Integer.parseInt(args[4]),
				Float.parseFloat(args[5]), args[6], args[7], args[8]);
	}

	/**
	 * The arguments to start the this robot helper class are:
	 * 
	 * @param tokenuser
	 *            the user whose files will be downloaded.
	 * @param apikey
	 *            is the apikey that the user provides to the system.
	 * @param keyresource
	 *            is the keyresource, It indicates the apikey and the resource
	 *            operation privileges. The format of this parameter is
	 *            "apikey:todo||resource:todo". where "apikey" is the
	 *            organization owner the resource, "todo" is the operation to
	 *            do. The possible values are upload or download.
	 * @param com
	 *            this is the instantiation of the Communication class.
	 * @param SERVER_IP
	 *            the IP address of the server.
	 * @param minutes
	 *            a number of minutes; it is stored but not used.
	 * @param proportion
	 *            is the probability to download the file.
	 * @param organization
	 *            is the organization owner of this resource, the same value of
	 *            the apikey.
	 * @param path
	 *            is the path of the uploaded files that will be download.
	 * @param accessToken
	 *            is The Bearer token supplied by server that indicates that the
	 *            client library will be authorized.
	 */
	public RobotDownloader(String tokenuser, String apikey, String keyresource, Communication_2 com, String SERVER_IP,
			int minutes, float proportion, String organization, String path, String accessToken) {
		// Though a TimerTask, it is not scheduled: run executes once on this thread, so the
		// constructor returns only after all downloads end.
		TimerTask tasknew = new RobotHelper(tokenuser, apikey, keyresource, com, SERVER_IP, minutes, proportion,
				organization, path, accessToken);
		tasknew.run();
	}

}
