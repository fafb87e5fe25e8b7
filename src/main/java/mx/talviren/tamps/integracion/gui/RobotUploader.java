package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

/**
 * 
 * This class encapsulates the arguments to start the RobotUploaderHelper. This
 * class should only be used to start the RobotUploaderHelper task.
 * 
 * <br/>
 * <br/>
 * 
 */
public class RobotUploader {

	/**
	 * This method to initialize the class variables according with the arguments
	 * received. All the class variable are obtained of the array
	 * of arguments.
	 * 
	 * @param args a list of arguments.
	 */
	public static void main(String[] args) {
		// Argument order is user, apikey, keyresource, disperse, destinatary, minutes, folder,
		// organization, ciphered flag, access token; the constructor takes them in a different
		// order.
		String tokenuser = args[0];
		String apikey = args[1];
		Communication_2 com = new Communication_2(tokenuser, apikey);
		String keyresource = args[2];
		String disperse = args[3];
		String destinatary = args[4];
		// Throws NumberFormatException unless args[5] is an integer, though the value is never
		// passed to the helper.
		int minutes = Integer.parseInt(args[5]);
		String uploadsFolder = args[6];
		String organization = args[7];
		// Only "true", in any letter case, gives true; any other text means not ciphered.
		boolean isCiphered = Boolean.parseBoolean(args[8]);
		String accessToken = args[9];
		new RobotUploader(tokenuser, apikey, com, uploadsFolder, keyresource, disperse, isCiphered,
				destinatary, minutes, organization, accessToken);
	}

	/**
	 * 
	 * Creates the RobotUploaderHelper and runs it in the current thread.
	 * 
	 * <br/>
	 * <br/>
	 * 
	 * 
	 * @param tokenuser
	 *            The digiter user that will upload the files .
	 * @param apikey
	 *            the apikey of user .
	 * @param com
	 *            object with operations to report with Server in the other side.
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
	 * @param minutes
	 *            a number of minutes; it is not used.
	 * @param organization
	 *            is the name of the administrator(apikey)
	 * @param isCiphered
	 *            is encrypted or not
	 * @param accessToken
	 *            is the Bearer token required to use the library client.
	 */
	public RobotUploader(String tokenuser, String apikey, Communication_2 com, String directory, String keyresource,
			String disperse, boolean isCiphered, String destinatary, int minutes, String organization, String accessToken) {
		RobotUploaderHelper tasknew = new RobotUploaderHelper(tokenuser, apikey, com, directory, keyresource, disperse, isCiphered,
				destinatary, organization, accessToken);
		// Runs once on this thread, so the constructor returns after every upload has been tried.
		tasknew.run();
	}

}
