/*
 * A client for a catalog-based file store that talks to PHP endpoints on SERVER_IP over plain HTTP
 * GET, where each reply is a JSON body whose "status" field picks the result. Static helpers
 * handle accounts (login, register) and per-file routing: sync and userSync ask the server for up
 * to five fragment URLs plus one key URL, and callers pass these as the servers array to delivery
 * or retrieve. delivery reads the local file through Security_2, may encrypt it, and sends it out
 * under one of five modes; retrieve runs that path in reverse and writes the restored file. Most
 * instance methods share one Tokens object, whose token goes into their requests, and most stages
 * report their elapsed milliseconds to a Stats object.
 */
package Communication;

import CalmeBex.IDA;
import CalmeBex.SIDA;

import Security.Security_2;

import com.pelroro.Raid0;
import com.beltadex.Raid5;

import idalauncher.ByteArrayInOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import mx.talviren.tamps.integracion.gui.Cifrador;
import mx.talviren.tamps.raid5.RAID5ST;
import mx.talviren.tamps.utils.FilesUtil;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the caller's Tokens and a mode. Most HTTP helpers print their failures and return a null,
 * empty or partly filled result instead of throwing, so callers must check what comes back.
 */
public class Communication_2 {

	/**
	 * Relative folder where getCert saves each downloaded certificate as keyuser.cer.
	 */
	private final static String CERTS_FOLDER = "pubcerts";

	public static final String OPTION_ALL = "all";
	public static final String OPTION_USER = "myresources";

	/**
	 * Holds the user identity. Its getToken() is sent as tokenuser by the uploads and by the
	 * publish, catalog and file queries of this instance.
	 */
	private Tokens tokens;
	
	/**
	 * Every constructor sets this, and it is SINGLE when no mode is given. delivery and retrieve
	 * take their own mode argument instead of reading this field.
	 */
	private Modes mode;

	public void setMode(Modes mode) {

		this.mode = mode;
	}

	public Modes getMode() {
		return mode;
	}

	/**
	 * Builds Tokens from the user name alone, while the two- and three-argument constructors also
	 * pass an apikey.
	 */
	public Communication_2(String user, Modes mode) {
		this.mode = mode;
		this.tokens = new Tokens(user);
	}

	public Tokens getTokens() {
		return tokens;
	}

	/**
	 * Creates a Communicator object.
	 * 
	 * @param tokenuser
	 * @param apikey
	 * @param mode
	 *            Defines the work mode of this instance.
	 */
	public Communication_2(String tokenuser, String apikey, Modes mode) {
		this.mode = mode;
		this.tokens = new Tokens(tokenuser, apikey);
	}

	/**
	 * Creates a Communicator object. Assumes SINGLE mode.
	 * 
	 * @param tokenuser
	 * @param apikey
	 */
	public Communication_2(String tokenuser, String apikey) {
		// Same as the three-argument constructor called with Modes.SINGLE.
		this.mode = Modes.SINGLE;
		tokens = new Tokens(tokenuser, apikey);
	}

	/**
	 * Creates a Communicator object, only with the user and single mode
	 * 
	 * @param tokenuser
	 */
	public Communication_2(String tokenuser) {

		// Delegates to the (String, Modes) constructor, so tokens is built from the user name
		// only.
		this(tokenuser, Modes.SINGLE);
	}

	/**
	 * Web service to validate user identity
	 * 
	 * @param username
	 * @param password
	 */

	public static String[] login(String SERVER_IP, String username, String password) {

		// Returns a two-slot array holding tokenuser and then apikey when status is 200. In every
		// other case both slots stay null, including after any network or JSON error, because each
		// exception is caught and printed.
		StringBuilder sb = new StringBuilder();
		String response[] = new String[2];

		long t1_client, t2_client;
		t1_client = System.currentTimeMillis();

		try {
			// Both credentials are URL-encoded as UTF-8, so an & or a space cannot split the
			// query; for example "a b&c" is sent as "a+b%26c".
			URL url = new URL("http://" + SERVER_IP + "/login.php?" + "nameuser=" + URLEncoder.encode(username, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8"));
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			t2_client = System.currentTimeMillis();
			long auth_time = t2_client - t1_client;
			// The round-trip time runs from before the URL is built to the end of the read, and it
			// is only printed, never sent to a Stats object.
			System.out.println(auth_time + " ms");

			JSONObject jsObj = new JSONObject(sb.toString());

			// Status is read as an Integer. A value other than 200 or 403 leaves both slots null.
			Integer status = (Integer) jsObj.get("status");
			if (status == 200) {
				response[0] = jsObj.getString("tokenuser");
				response[1] = jsObj.getString("apikey");
			} else if (status == 403) {
				response[0] = null;
			}

			br.close();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Registers a federated copy of a file by sending the joined URL list, the size and the
	 * organization. keyResource goes out under the keyFile field and keyFile under idCatalog.
	 * Returns "OK" once any body has been read, whatever it says, and null on a URL or I/O
	 * failure.
	 */
	static public String publishFed(String SERVER_IP, String keyFile, String keyResource, String[] url, long sizeFile,
			String organization) {

		StringBuilder sb = new StringBuilder();
		HttpURLConnection httpcon = null;
		StringBuffer sbb = new StringBuffer();

		// Each element gets a trailing comma, so {"a","b"} becomes "a,b," and an empty array sends
		// an empty url field.
		for (String s : url) {
			sbb.append(s + ",");
		}

		try {
			URL url_http = new URL("http://" + SERVER_IP + "/publishFed.php?" + "keyFile=" + keyResource + "&url="
					+ sbb.toString() + "&sizeFile=" + sizeFile + "&organization=" + organization + "&idCatalog="
					+ keyFile);

			httpcon = (HttpURLConnection) url_http.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			System.out.println(httpcon.getURL());

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			System.out.println(sb.toString());

			br.close();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		return "OK";

	}

	/**
	 * Web service to sync one file with other resources
	 * 
	 * @param SERVER_IP
	 * @param f
	 * @param catalog
	 * @param mode
	 * @param tokenuser
	 * @param isCiphered
	 * @param st 
	 * @return
	 */
	public static String[] sync(String SERVER_IP, File f, String catalog, Modes mode, String tokenuser,
			boolean isCiphered, Stats st) {

		StringBuilder sb = new StringBuilder();
		// Six slots: indices 0 to 4 take the "ruta" of each "message" entry, and index 5 takes the
		// "ruta" of the first "key" entry. delivery and retrieve later read servers[0] to derive
		// the file key and servers[5] as the key URL.
		String response[] = new String[6];

		new Tokens();

		String smode = null;

		// Maps the mode to the text the push endpoint expects. A mode outside these five leaves
		// smode null, and string concatenation then sends the word null.
		if (mode == Modes.SINGLE) {
			smode = "SINGLE";
		} else if (mode == Modes.IDA) {
			smode = "IDA";
		} else if (mode == Modes.RAID5) {
			smode = "RAID5";
		} else if (mode == Modes.RAID0) {
			smode = "RAID0";
		} else if (mode == Modes.SIDA) {
			smode = "SIDA";
		}

		long t1_time;
		t1_time = System.currentTimeMillis();
		

		try {
			// Only the file name is encoded, and URLEncoder's "+" is swapped for "%20", so "my
			// file.txt" is sent as "my%20file.txt". sizefile is the length of f on disk.
			URL url = new URL("http://" + SERVER_IP + "/push.php?" + "tokenuser=" + tokenuser + "&keyresource="
					+ catalog + "&namefile=" + URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20")
					+ "&sizefile=" + f.length() + "&dispersemode=" + smode + "&isciphered=" + isCiphered);

			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			System.out.println(httpcon.toString());
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");

			httpcon.connect();
			System.out.println(httpcon.getURL());

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			long l2_time = System.currentTimeMillis();

			System.out.println(sb.toString().length());

			long time = (l2_time - t1_time);

			// The "sync" time covers URL building, connecting and reading the whole body, but not
			// JSON parsing.
			st.sendTimes("sync", time);

			System.out.println("sb " + sb.toString());
			// If the body has no '{', indexOf returns -1 and Math.max turns it into 0, so the
			// whole body is parsed. Otherwise everything before the first brace is dropped.
			String tmp = sb.toString();
			// the response may carry text before the JSON body
			JSONObject jsObj = new JSONObject(tmp.substring(Math.max(tmp.indexOf("{"), 0)));

			Integer status = (Integer) jsObj.get("status");
			// On 200 the fragment routes come from message and the key route from key[0]. On 403
			// slot 0 is set to null. Any other status returns six nulls.
			if (status == 200) {
				JSONArray jArray = (JSONArray) jsObj.get("message");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					response[i] = jObj.get("ruta").toString();
				}

				jArray = (JSONArray) jsObj.get("key");
				JSONObject jObj = jArray.getJSONObject(0);
				response[5] = jObj.get("ruta").toString();
				System.out.println(response[5]);

			} else if (status == 403) {
				response[0] = null;
			}

			br.close();

		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return response;

	}

	/***
	 * Method to insert file metadata in inode table and linking with the
	 * catalog
	 * 
	 * @param SERVER_IP
	 * @param tokenuser
	 * @param keyfile
	 * @param keyresource
	 * @param st
	 */
	public static String insert(String SERVER_IP, String tokenuser, String keyfile, String keyresource, Stats st) {

		// Returns the raw response body without checking its status. After an I/O failure it
		// returns whatever was read before the error, which is empty if the connection failed
		// before reading.
		StringBuilder sb = new StringBuilder();
		String response[] = new String[6];

		new Tokens();

		long t1_time;
		t1_time = System.currentTimeMillis();

		try {
			URL url = new URL("http://" + SERVER_IP + "/push_insert.php?" + "tokenuser=" + tokenuser + "&keyresource="
					+ keyresource + "&keyfile=" + keyfile);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");

			httpcon.connect();
			System.out.println(httpcon.getURL());

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			System.out.println(sb.toString());

		} catch (IOException e) {

			e.printStackTrace();
		}

		return sb.toString();
	}
	/**
	 * Web service to upload a file to the remote servers
	 * 
	 * @param SERVER_IP
	 * @param O_file
	 * @param policies
	 * @param fkeyring
	 * @param pass
	 * @param servers
	 * @param mode
	 * @param st
	 * @return Fragment's name
	 */
	@SuppressWarnings("unused")
	public String delivery(String SERVER_IP, File O_file, String policies, String fkeyring, String pass,
			String[] servers, Modes mode, String fPrivateKey, boolean isEncrypt, Stats st)
			throws IOException, InterruptedException {

		StringBuilder responses = new StringBuilder();
		// The private key file named by fPrivateKey is sent first, to servers[5] (the key URL from
		// sync) with backslashes removed. Its reply starts responses, which the RAID0 branch later
		// checks for OK.
		responses.append(
				Communication_2.uploadFile(new File(fPrivateKey), servers[5].replace("\\", ""), this.tokens.getToken()));
		// get file name from path
		String keyfile = servers[0].substring(servers[0].lastIndexOf(File.separator) + 1);

		long t1_time;
		t1_time = System.currentTimeMillis();
		// Adds up bookkeeping time that is neither transfer nor coding. The IDA and RAID5 branches
		// report it as WASTE_TIME.
		long waste_time = 0;

		long t1, t2;
		t1 = System.currentTimeMillis();
		ByteArrayInOutputStream baios = null;
		Security_2 sec = new Security_2();
		// bao holds the content of O_file as prepared by Security_2, and the time to build it is
		// reported as READ_AND_TAR_TIME.
		ByteArrayInOutputStream bao = sec.getOutpuStreamFromFile(O_file);
		t2 = System.currentTimeMillis();

		st.sendTimes("READ_AND_TAR_TIME", t2 - t1);

		t1 = System.currentTimeMillis();
		Cifrador cifra = new Cifrador();
		// Temp path used by the RAID0 and SIDA branches, which first write the payload to disk
		// under IDA.FOLDER.
		String filePath = IDA.FOLDER + File.separator + keyfile;

		waste_time += (System.currentTimeMillis() - t1);

		// se comienza el cifrado de información
		if (isEncrypt) {
			try {

				long bc_time = System.currentTimeMillis();

				InputStream packedFileStream = bao.getInputStream();
				String fileName = O_file.getName();
				long fileSize = O_file.length();

				// encryptFile receives the prepared stream, the original name and length of
				// O_file, the policy string and the keyring credentials, and its result is the
				// payload for every mode. An UnsupportedEncodingException is only printed, which
				// leaves baios null.
				baios = cifra.encryptFile(packedFileStream, fileName, fileSize, policies, fkeyring, pass, st);

				long ec_time = System.currentTimeMillis();
				st.sendTimes("CRYPT_FULL_TOTAL", (ec_time - bc_time));

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			// Without encryption the prepared bytes are copied into a new buffer, so every mode
			// below reads from baios either way.
			baios = new ByteArrayInOutputStream();
			baios.setBuffer(bao.toByteArray());
		}

		long t2_time, time;
		switch (mode) {
		
		case SINGLE:
			// Upload Files
			long utime1 = System.currentTimeMillis();
			// SINGLE sends the whole payload to servers[0] in one request. The size comes from the
			// buffer, so uploadStream copies exactly that many bytes.
			long size = baios.size();
			System.out.println("*********** SIZE: " + size + " ******************");
			responses.append(Communication_2.uploadStream(baios.getInputStream(), servers[0], this.tokens.getToken(), size));
			long utime2 = System.currentTimeMillis();
			st.sendTimes("upload_time", (utime2 - utime1));

			System.out.println(responses);

			t2_time = System.currentTimeMillis();
			time = (t2_time - t1_time);
			st.sendTimes("delivery", time);

			// SINGLE returns keyfile whatever the upload reply says; the reply is only printed.
			return keyfile;
			
		case IDA:
			t1 = System.currentTimeMillis();
			IDA ida = new IDA();

			// IDA.disperse receives the whole servers array and the token and does the per-server
			// sending itself. Only the time around the call is recorded here.
			ida.disperse(baios, servers, this.tokens.getToken(),st);

			t2 = System.currentTimeMillis();
			st.sendTimes("CODE_DISPERSE_TIME", (t2 - t1));
			long fileSize = O_file.length();

			time = (t2 - t1_time);

			st.sendTimes("full_delivery_time", time);
			st.sendTimes("WASTE_TIME", waste_time);

			return keyfile;

		case RAID5:

			// Partition the file among the servers
			RAID5ST raid5 = new RAID5ST((servers.length - 1));
			long raidTime = System.currentTimeMillis();
			long fileSize1 = baios.size();
			// The payload size is taken before partitioning. The loop below uses one partition
			// stream for each servers entry except the last, which is the key URL.
			List<InputStream> partionedFiles2 = raid5.doPartition(baios.getInputStream(), fileSize1);
			long raidTime2 = System.currentTimeMillis();
			st.sendTimes("raid_time", (raidTime2 - raidTime));
			// The semaphore starts with -(servers.length - 2) permits, so acquire() below returns
			// only after servers.length - 1 releases. With six servers it starts at -4 and needs
			// five, one for each UploadWorker started, provided each releases once when it
			// finishes.
			Semaphore sem = new Semaphore(-(servers.length - 2));
			long t1_1 = System.currentTimeMillis();
			for (int i = 0; i < servers.length - 1; i++) {
				// Each partition's available() is used as its upload length. Workers run in
				// parallel, and their replies are not added to responses.
				new UploadWorker(servers[i].replace("\\", ""), this.tokens.getToken(), partionedFiles2.get(i),
						partionedFiles2.get(i).available(), sem).start();
			}

			System.out.println(responses);

			// Records the payload size (after encryption, if any) against keyfile on the metadata
			// server. retrieve reads it back with getFileSize to size its buffers and the rebuild.
			Raid5.setFileSize(keyfile, this.tokens.getToken(), fileSize1, SERVER_IP);

			// Blocks until every fragment upload has released, so the timings below include the
			// full network transfer.
			sem.acquire();
			t2_time = System.currentTimeMillis();
			time = (t2_time - t1_time);
			st.sendTimes("dispersal_network", t2_time - t1_1);

			st.sendTimes("full_delivery_time", time);
			st.sendTimes("WASTE_TIME", waste_time);

			return keyfile;

		case RAID0:

			// Partition the file among the servers
			Raid0 raid = new Raid0(servers.length);
			// Raid0 partitions from a file, so the payload is first saved to IDA.FOLDER/keyfile,
			// which is filePath. doPartition is given "./" as its output folder.
			FilesUtil.saveStreamToFile(baios.getInputStream(), keyfile, IDA.FOLDER);
			raidTime = System.currentTimeMillis();
			List<File> partionedFiles = raid.doPartition(new File(filePath), "./");
			raidTime2 = System.currentTimeMillis();
			st.sendTimes("raid_time", (raidTime2 - raidTime));

			for (int i = 0; i < servers.length - 1; i++) {
				// remove(0) hands out partitions in list order, so server i gets the i-th part.
				// These workers get no semaphore, and the method does not wait for them.
				new UploadWorker(servers[i].replace("\\", ""), this.tokens.getToken(), partionedFiles.remove(0))
						.start();
			}

			System.out.println(responses);
			long filePathSize = new File(filePath).length();
			// The size recorded for keyfile is the length of the temp file written from baios.
			Raid5.setFileSize(keyfile, this.tokens.getToken(), filePathSize, SERVER_IP);

			t2_time = System.currentTimeMillis();
			time = (t2_time - t1_time);
			st.sendTimes("delivery", time);

			System.out.println(filePath + ": " + filePathSize);
			System.out.println(filePathSize);
			// The temp file is deleted only after its length has been read and logged.
			new File(filePath).delete();

			// At this point responses holds only the reply of the key upload, because the RAID0
			// workers append nothing. If that reply lacks OK, the method returns the string 404
			// instead of keyfile.
			if ((responses.toString().contains("OK"))) {
				return keyfile;
			} else {
				return "404";
			}

		case SIDA:

			SIDA sida = new SIDA();
			FilesUtil.saveStreamToFile(baios.getInputStream(), keyfile, IDA.FOLDER);
			// SIDA.disperse reads from filePath rather than from a stream, which is why the
			// payload is saved first. The local copy is deleted after its length is logged.
			sida.disperse(filePath, servers, this.tokens.getToken(), st);
			long filePathSize1 = new File(filePath).length();
			t2_time = System.currentTimeMillis();
			time = (t2_time - t1_time);

			System.out.println(filePath + ": " + filePathSize1 + ": " + time);
			st.sendTimes("delivery", time);
			new File(filePath).delete();

			return keyfile;
		default:
			// A mode outside the five cases returns null, after the key upload and any encryption
			// have already run.
			return null;
		}

	}

	/**
	 * On status 200 the first message entry is a certificate URL, which is downloaded to
	 * pubcerts/keyuser.cer and also returned. Status 403 returns null, and any other status
	 * returns the empty string. Errors from the request or the download are caught and printed,
	 * and the method returns whatever response held at that moment, which may already be the URL.
	 */
	public String getCert(String SERVER_IP, String keyuser, String tokenuser)
			throws IOException, InterruptedException {

		StringBuilder sb = new StringBuilder();
		String response = "";
		new Tokens();

		try {

			URL url = new URL(
					"http://" + SERVER_IP + "/getCert.php?" + "tokenuser=" + tokenuser + "&keyuser=" + keyuser);

			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");

			httpcon.connect();
			System.out.println(httpcon.getURL());

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			System.out.println(sb.toString());

			JSONObject jsObj = new JSONObject(sb.toString());

			Integer status = (Integer) jsObj.get("status");
			if (status == 200) {
				JSONArray jArray = (JSONArray) jsObj.get("message");
				response = jArray.get(0).toString();
				// downloadFile first deletes any existing pubcerts/keyuser.cer. The pubcerts
				// folder must already exist under the working directory, because FileOutputStream
				// does not create parent folders.
				downloadFile(response, CERTS_FOLDER + File.separator + keyuser + ".cer");
			} else if (status == 403) {
				response = null;
			}

			br.close();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();

		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * 
	 * @param SERVER_IP
	 * @param file
	 * @param catalog
	 * @param mode
	 * @param tokenuser
	 * @param st 
	 * @return
	 */
	public static String[] userSync(String SERVER_IP, String file, String catalog, Modes mode, String tokenuser,
			Stats st) {

		StringBuilder sb = new StringBuilder();
		// Same six-slot layout as sync: fragment routes at 0 to 4 from message and the key route
		// at 5 from the first key entry. Every slot stays null on failure or on an unexpected
		// status.
		String response[] = new String[6];

		String smode = null;

		if (mode == Modes.SINGLE) {
			smode = "SINGLE";
		} else if (mode == Modes.IDA) {
			smode = "IDA";
		} else if (mode == Modes.RAID5) {
			smode = "RAID5";
		} else if (mode == Modes.RAID0) {
			smode = "RAID0";
		} else if (mode == Modes.SIDA) {
			smode = "SIDA";
		}

		try {

			long t1 = System.currentTimeMillis();

			// The printed URL is built by the same expression as the one requested below, so the
			// log shows exactly what is sent.
			System.out.println("http://" + SERVER_IP + "/pull.php?" + "tokenuser=" + tokenuser + "&keyresource="
					+ catalog + "&keyfile=" + file + "&dispersemode=" + smode);
			URL url = new URL("http://" + SERVER_IP + "/pull.php?" + "tokenuser=" + tokenuser + "&keyresource="
					+ catalog + "&keyfile=" + file + "&dispersemode=" + smode);

			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");

			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			long t2 = System.currentTimeMillis();

			long dt = t2 - t1;

			// The "pull" time covers only the request and the body read.
			st.sendTimes("pull", dt);

			// Unlike sync, the body is parsed whole, so any text before the JSON raises a
			// JSONException, which leaves every slot null.
			JSONObject jsObj = new JSONObject(sb.toString());
			Integer status = (Integer) jsObj.get("status");

			if (status == 200) {
				JSONArray jArray = (JSONArray) jsObj.get("message");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jObj = jArray.getJSONObject(i);
					response[i] = jObj.get("ruta").toString();
				}

				jArray = (JSONArray) jsObj.get("key");
				JSONObject jObj = jArray.getJSONObject(0);
				response[5] = jObj.get("ruta").toString();
				System.out.println(response[5]);

			} else if (status == 403) {
				response[0] = null;
			}

			br.close();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Retrieve a File from the servers
	 * 
	 * @param servers
	 * @param fileName
	 * @param oName
	 * @param mode
	 * @param st 
	 * @return
	 * @throws Exception
	 */
	public File retrieve(String SERVER_IP, String[] servers, String fileName, String oName, Modes mode, String fkeyring,
			String alias, String pass, Stats st, String RETRIEVE_PATH, String catalogo) throws Exception {
		
		// waste_time collects the isCiphered lookup and the two explicit garbage collections, and
		// is reported as WASTE_TIME.
		long waste_time = 0;

		long t1_time, t2_time, time;
		t1_time = System.currentTimeMillis();

		// Any earlier file at RETRIEVE_PATH + oName is removed, because the restored content is
		// written to exactly that path at the end. RETRIEVE_PATH is joined by plain concatenation,
		// so it needs its own trailing separator.
		File ghostFile = new File(RETRIEVE_PATH + oName);
		if (ghostFile.exists()) {
			ghostFile.delete();
		}
		
		// Derived the same way as in delivery, so servers must follow the layout used when the
		// file was delivered.
		String keyfile = servers[0].substring(servers[0].lastIndexOf(File.separator)+1);
	
		// Whether to decrypt is decided by the server's record for keyfile, not by any argument.
		boolean isCiphered = Raid5.isCiphered(keyfile, this.tokens.getToken(), SERVER_IP);
		
		long t2 = System.currentTimeMillis();
		waste_time+=(t2-t1_time);

		File cryptfile = null;
		ByteArrayInputStream inCryptFile = null;
		switch (mode) {
		case RAID5:

			// One fragment for each entry except the last, which is the key URL.
			int con = servers.length - 1;

			long size = Raid5.getFileSize(keyfile, this.tokens.getToken(), SERVER_IP);
			long dtime1 = System.currentTimeMillis();
			// Each download buffer gets 20% headroom over an even share: size 1000 with 4
			// fragments gives 1000 / 4 * 1.2 = 300. The float division keeps the fraction until
			// the cast to long.
			long chunkSize = (long) ((float) size / con * 1.2);

			InputStream[] list = new InputStream[con];

			// Starts with -(con - 1) permits, so acquire() waits for con releases; with con = 5 it
			// starts at -4. Each DownloadWorker gets list and its own index i, and list is read
			// only after acquire returns, provided each worker releases once.
			Semaphore sem = new Semaphore(-(con - 1));

			for (int i = 0; i < con; i++) {

				new DownloadWorker(servers[i], chunkSize, list, sem, i).start();
			}

			sem.acquire();
			
			System.out.println("Size Lista: "+list.length);


			long dtime2 = System.currentTimeMillis();

			time = dtime2 - dtime1;

			st.sendTimes("download_time", time);

			// Reconstruir el archivo
			RAID5ST raid5 = new RAID5ST(con);

			long raidTime = System.currentTimeMillis();

			// The rebuild receives the size recorded at delivery and the fragments in server
			// order. The printed line compares the rebuilt length with that size.
			inCryptFile = new ByteArrayInputStream(raid5.rebuild(size, Arrays.asList(list)));
			System.out.println("File Size:"+inCryptFile.available()+" Real: "+size);
			long raidTime2 = System.currentTimeMillis();

			st.sendTimes("raid_time_reb", (raidTime2 - raidTime));

			cryptfile = new File(RETRIEVE_PATH + fileName);

			break;

	case SINGLE:

			long size1 = Raid5.getFileSize(keyfile, this.tokens.getToken(), SERVER_IP);

			System.out.println("**************** SIZE:" + size1 + " ********************************");

			long up1 = System.currentTimeMillis();
			// SINGLE reads the one copy at servers[0] fully into memory. The recorded size only
			// sets the initial buffer capacity.
			inCryptFile = downloadFile2(servers[0], size1);
			long up2 = System.currentTimeMillis();

			st.sendTimes("download_time", (up2 - up1));

			cryptfile = new File(RETRIEVE_PATH + fileName);

			break;

		case IDA:
			
			long idaTime1 = System.currentTimeMillis();
			
			IDA ida = new IDA();
			// IDA.retrieve gets the full servers array and returns the payload as a stream.
			// cryptfile is set to the current directory, and that is what retrieve returns in this
			// mode.
			inCryptFile = ida.retrieve(servers);
			long idaTime2 = System.currentTimeMillis();

			cryptfile = new File(".");

			st.sendTimes("ida_time_reb", (idaTime2 - idaTime1));

			break;

		case RAID0:

			con = servers.length - 1;

			long dtime11 = System.currentTimeMillis();
			for (int i = 0; i < con; i++) {
				// Parts are fetched one after another, not in parallel, into RETRIEVE_PATH +
				// fileName + index, such as name0 and name1.
				downloadFile(servers[i], RETRIEVE_PATH + fileName + i);
			}
			long dtime21 = System.currentTimeMillis();

			time = dtime21 - dtime11;

			st.sendTimes("download_time", time);

			// Reconstruir el archivo
			Raid0 raid0 = new Raid0(con);
			System.out.println(keyfile);
			long raidTime1 = System.currentTimeMillis();
			// Raid0.rebuild is given keyfile, the token and the server address, and its output is
			// then read from a fixed name derived from oName.
			raid0.rebuild(oName, RETRIEVE_PATH, keyfile, this.tokens.getToken(), SERVER_IP);
			long raidTime21 = System.currentTimeMillis();

			st.sendTimes("raid0_time_reb", (raidTime21 - raidTime1));

			// Drops only the last extension: report.pdf gives report, a.b.c gives a.b, and a name
			// with no dot stays whole. The assembled file is expected at RETRIEVE_PATH + that +
			// .tar.gz.zip.
			String assembledFileName = oName.contains(".") ? oName.substring(0, oName.lastIndexOf(".")) : oName;
			cryptfile = new File(RETRIEVE_PATH + assembledFileName + ".tar.gz.zip");
			inCryptFile = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(cryptfile.toPath()));

			break;

		case SIDA:

			SIDA sida = new SIDA();
			long idaTime21 = System.currentTimeMillis();
			// SIDA.retrieve returns a file, which is read fully into memory so that every mode
			// passes the same kind of stream to the steps below.
			cryptfile = sida.retrieve(servers, oName);
			inCryptFile = new ByteArrayInputStream(java.nio.file.Files.readAllBytes(cryptfile.toPath()));
			long idaTime22 = System.currentTimeMillis();
			st.sendTimes("sida_time_reb", (idaTime22 - idaTime21));

			break;
		}

		String routeDescipheredFile = "";
		// servers[5] is the key URL, the same slot delivery uploads fPrivateKey to. It is fetched
		// to a fixed name under RETRIEVE_PATH.
		if (isCiphered) {

			String fabekey = RETRIEVE_PATH + "sample.abe.priv.ciph";

			long t1 = System.currentTimeMillis();
			Communication_2.downloadFile(servers[5], fabekey);

			 t2 = System.currentTimeMillis();

			st.sendTimes("GET_PRIV_ABE", (t2 - t1));

			t1 = System.currentTimeMillis();
			Cifrador cifrador = new Cifrador();
			// getPrivateABE uses the keyring, alias and password on the downloaded key. The lines
			// below expect the result at the same path without .ciph.
			cifrador.getPrivateABE(fkeyring, alias, pass, fabekey);

			// replace removes every ".ciph", so RETRIEVE_PATH + sample.abe.priv.ciph becomes
			// RETRIEVE_PATH + sample.abe.priv.
			String dfabekey = fabekey.replace(".ciph", "");
			 t2 = System.currentTimeMillis();

			st.sendTimes("DECRYPT_PRIV_ABE", (t2 - t1));

			long tDesc = System.currentTimeMillis();

			Cifrador cifra = new Cifrador();
			// decryptFile2 replaces inCryptFile with its output, so the steps below run the same
			// way whether or not the file was encrypted.
			inCryptFile = cifra.decryptFile2(inCryptFile, dfabekey, "Dispersal" + File.separator, oName, st);

			long dDesc2 = System.currentTimeMillis();

			time = dDesc2 - tDesc;

			st.sendTimes("DECRYPT_TOTAL_TIME", time);

			// Borramos la llave privada ABE descifrada
			new File(dfabekey).delete();

		} else {
			routeDescipheredFile = cryptfile.getAbsolutePath();

		}
		
		long t1 = System.currentTimeMillis();
		// The explicit collections are timed into waste_time, so they are not counted in the UnTAR
		// or WRITE_FILE figures.
		System.gc();
		waste_time+=(System.currentTimeMillis()-t1);
		
		t1 = System.currentTimeMillis();
		Security_2 sec = new Security_2();
		// Security_2 converts the payload stream before it is written, and this step is timed as
		// UnTAR.
		inCryptFile = sec.getInputStreamFromStream(inCryptFile);
		t2_time = System.currentTimeMillis();
		st.sendTimes("UnTAR", t2_time - t1);
		t1 = System.currentTimeMillis();
		System.gc();
		waste_time+=(System.currentTimeMillis()-t1);
		t1 = System.currentTimeMillis();
		// The restored content is written to RETRIEVE_PATH + oName, while the method returns
		// cryptfile, whose path depends on the mode and can differ from that file.
		FilesUtil.saveStreamToFile(inCryptFile, oName,RETRIEVE_PATH );
		
		t2_time = System.currentTimeMillis();

		st.sendTimes("WRITE_FILE", (t2_time - t1));

		time = (t2_time - t1_time);

		st.sendTimes("retrieve_total_time", time);
		st.sendTimes("WASTE_TIME", waste_time);

		return cryptfile;

	}

	/**
	 * Creates a resource named catalog with type option for the holder of this.tokens. Status 200
	 * returns the server's message string, 403 returns a fixed denial text, and any other status
	 * or caught error returns null.
	 */
	public String publish(String SERVER_IP, String catalog, Integer option) {

		StringBuilder sb = new StringBuilder();
		String response = null;

		try {
			long t1_time, t2_time, time;
			t1_time = System.currentTimeMillis();

			URL url = new URL("http://" + SERVER_IP + "/publish.php?" + "tokenuser=" + this.tokens.getToken()
					+ "&nameresource=" + catalog + "&typeresource=" + option);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			System.out.println(httpcon.getURL());
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");

			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			t2_time = System.currentTimeMillis();
			time = (t2_time - t1_time);

			JSONObject jsObj = new JSONObject(sb.toString());

			Integer status = (Integer) jsObj.get("status");

			if (status == 200) {

				response = (String) jsObj.get("message");

			} else if (status == 403) {

				response = "Permission denied. You are not allowed to publish";

			}

			br.close();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return response;

	}

	/**
	 * Unlike publish, the token comes from the caller instead of this.tokens. Results follow the
	 * same pattern: message on 200, a fixed denial on 403, and null otherwise.
	 */
	public String subscribe(String SERVER_IP, String token, String catalog) {

		StringBuilder sb = new StringBuilder();
		String response = null;

		try {
			long t1_time, t2_time, time;
			t1_time = System.currentTimeMillis();

			URL url = new URL("http://" + SERVER_IP + "/subscribe.php?" + "tokenuser=" + token + "&keyresource="
					+ catalog);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");

			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			t2_time = System.currentTimeMillis();
			time = (t2_time - t1_time);

			JSONObject jsObj = new JSONObject(sb.toString());
			Integer status = (Integer) jsObj.get("status");

			if (status == 200) {

				response = (String) jsObj.get("message");

			} else if (status == 403) {

				response = "Permission denied. You are not allowed to subscribe";
			}

			br.close();

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return response;
	}

	/**
	 * return all the catalogs stored in the system
	 * 
	 * @param SERVER_IP
	 * @param type: Type of catalog asked
	 * @param option
	 * @return
	 */
	public JSONArray getCatalogs(String SERVER_IP, Integer type, String option) {

		JSONObject json = null;
		JSONArray catalogs = null;
		try {

			long t1_time, t2_time, time;
			t1_time = System.currentTimeMillis();

			// option and type are sent as query text, and type must be non-null because toString
			// is called on it.
			URL url = new URL("http://" + SERVER_IP + "/viewresources.php?" + "tokenuser=" + this.tokens.getToken()
					+ "&option=" + option + "&typeresource=" + type.toString());
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			 System.out.println(httpcon.getURL());

			StringBuilder sb = new StringBuilder();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			br.close();

			t2_time = System.currentTimeMillis();
			time = (t2_time - t1_time);

			// JSON errors are caught apart from I/O errors, but both leave catalogs null, as do
			// 403 and any other status.
			try {

				json = new JSONObject(sb.toString());

				Integer status = (Integer) json.get("status");
				if (status == 200) {
					catalogs = (JSONArray) json.get("message");
				} else if (status == 403) {
					catalogs = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return catalogs;
	}

	/**
	 * Getting the total file information
	 * 
	 * @param SERVER_IP
	 * @param keyfile
	 * @return
	 */
	public JSONObject getFileInformation(String SERVER_IP, String keyfile) {

		// Returns the message object for keyfile on status 200. It returns null on 403, on any
		// other status and after any caught error. The parsed JSON is printed.
		JSONObject json = null;
		JSONObject files = null;
		try {
			URL url = new URL(
					"http://" + SERVER_IP + "/file.php?" + "tokenuser=" + this.tokens.getToken() + "&keyfile=" + keyfile);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			System.out.println(httpcon.getURL());
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			StringBuilder sb = new StringBuilder();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			br.close();

			try {

				json = new JSONObject(sb.toString());

				System.out.println("json: " + json);

				Integer status = (Integer) json.get("status");
				if (status == 200) {
					files = (JSONObject) json.get("message");
				} else if (status == 403) {
					files = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return files;
	}

	/**
	 * Getting the total file information, also printing the raw response
	 * 
	 * @param SERVER_IP
	 * @param keyfile
	 * @return
	 */
	public JSONObject getFileInformation2(String SERVER_IP, String keyfile) {

		// Same request and result as getFileInformation, but the raw body is printed before
		// parsing, so a body that fails to parse still shows in the output.
		JSONObject json = null;
		JSONObject files = null;
		try {
			URL url = new URL(
					"http://" + SERVER_IP + "/file.php?" + "tokenuser=" + this.tokens.getToken() + "&keyfile=" + keyfile);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			System.out.println(httpcon.getURL());
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			StringBuilder sb = new StringBuilder();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			br.close();

			try {

				System.out.println(sb.toString());
				json = new JSONObject(sb.toString());

				System.out.println("json: " + json);

				Integer status = (Integer) json.get("status");
				if (status == 200) {
					files = (JSONObject) json.get("message");
				} else if (status == 403) {
					files = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return files;
	}

	/**
	 * Lists the files of catalog for the holder of this.tokens. On status 200 message must be an
	 * array; null is returned for 403, for other statuses and after caught errors.
	 */
	public JSONArray getFiles(String SERVER_IP, String catalog) {

		JSONObject json = null;
		JSONArray files = null;
		try {
			URL url = new URL("http://" + SERVER_IP + "/viewfiles.php?" + "tokenuser=" + this.tokens.getToken()
					+ "&keyresource=" + catalog);
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			StringBuilder sb = new StringBuilder();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			br.close();

			try {

				json = new JSONObject(sb.toString());

				Integer status = (Integer) json.get("status");
				if (status == 200) {
					files = (JSONArray) json.get("message");
				} else if (status == 403) {
					files = null;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		return files;
	}

	/**
	 * Creates an account. On 200 the first message entry supplies tokenuser and apikey, which go
	 * to Tokens.saveAPIToken before "OK" is returned. Status 401 returns the taken-account text;
	 * other statuses and caught errors return null, and nothing is saved.
	 */
	public static String register(String SERVER_IP, String user, String pass) {

		StringBuilder sb = new StringBuilder();
		String response = null;

		try {
			URL url = new URL(
					"http://" + SERVER_IP + "/register.php?" + "nameuser=" + URLEncoder.encode(user, "UTF-8") + "&password="
							+ URLEncoder.encode(pass, "UTF-8"));
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");

			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			br.close();

			JSONObject json = new JSONObject(sb.toString());
			Integer status = (Integer) json.get("status");

			if (status == 200) {
				JSONArray message = (JSONArray) json.get("message");
				JSONObject jsobj = (JSONObject) message.get(0);

				Tokens.saveAPIToken(jsobj.get("tokenuser").toString(), jsobj.get("apikey").toString());
				response = "OK";

			} else if (status == 401) {
				response = "That account is already taken";
			}

		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return response;

	}

	/**
	 * 
	 * @param is
	 * @param url
	 * @param userToken
	 * @param size
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String uploadFileFromStream(ByteArrayInputStream is, String url, String userToken, long size)
			throws IOException, InterruptedException {

		if (!url.startsWith("http://")) {
			url = "http://" + url;
		}

		HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(url + "&tokenuser=" + userToken)
				.openConnection();

		System.out.println("dir : " + httpUrlConnection.getURL());

		httpUrlConnection.setDoOutput(true);
		// With output enabled, the JDK's default HttpURLConnection sends the body as a POST even
		// though GET is set here.
		httpUrlConnection.setRequestMethod("GET");

		OutputStream os = httpUrlConnection.getOutputStream();

		Thread.sleep(1000);
		try (BufferedInputStream fis = new BufferedInputStream(is)) {

			// Writes exactly size bytes, one per read, then closes the output so the reply can be
			// read.
			for (int i = 0; i < size; i++) {
				os.write(fis.read());
			}
			os.flush();
			os.close();

			// Reading the input stream completes the request, and the reply lines are returned
			// joined with newlines.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()))) {

				StringBuilder response = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
					response.append(line + "\n");
				}
				return response.toString();
			}
		}
	}

	/**
	 * 
	 * @param file
	 * @param url
	 * @param userToken
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String uploadFile(File file, String url, String userToken) throws IOException, InterruptedException {

		// Same flow as uploadFileFromStream, but the bytes come from file and their count from
		// file.length(). delivery uses this for the private key upload.
		if (!url.startsWith("http://")) {
			url = "http://" + url;
		}

		HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(url + "&tokenuser=" + userToken)
				.openConnection();

		System.out.println("dir : " + httpUrlConnection.getURL());

		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setRequestMethod("GET");

		OutputStream os = httpUrlConnection.getOutputStream();

		Thread.sleep(1000);
		try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file))) {

			long size = file.length();

			for (int i = 0; i < size; i++) {
				os.write(fis.read());
			}
			os.flush();
			os.close();

			try (BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()))) {

				StringBuilder response = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
					response.append(line + "\n");
				}
				return response.toString();
			}
		}
	}

	/**
	 * 
	 * @param input
	 * @param url
	 * @param userToken
	 * @param size
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static String uploadStream(InputStream input, String url, String userToken, long size)
			throws IOException, InterruptedException {

		// Unlike the other two upload helpers, this one does not pause before sending and reads
		// through a 16384-byte buffer. The SINGLE branch of delivery uses it.
		if (!url.startsWith("http://")) {
			url = "http://" + url;
		}

		HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(url + "&tokenuser=" + userToken)
				.openConnection();

		System.out.println("dir : " + httpUrlConnection.getURL());

		httpUrlConnection.setDoOutput(true);
		httpUrlConnection.setRequestMethod("GET");
		OutputStream os = httpUrlConnection.getOutputStream();

		try (BufferedInputStream fis = new BufferedInputStream(input, 16384)) {

			for (int i = 0; i < size; i++) {
				os.write(fis.read());
			}
			os.flush();
			os.close();

			try (BufferedReader in = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()))) {

				StringBuilder response = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
					response.append(line + "\n");
				}
				return response.toString();
			}
		}
	}

	/**
	 * Removes file if it exists; a missing file or a failed delete is ignored.
	 */
	public static void deleteFileFromString(String file) {

		File deleted = new File(file);
		if (deleted.exists()) {
			deleted.delete();
		}
	}

	/**
	 * Clears the target, then copies the whole response body into it; transferFrom with
	 * Long.MAX_VALUE keeps reading until the stream ends. The scheme check uses contains, not
	 * startsWith, and backslashes are removed only after that check.
	 */
	public static void downloadFile(String surl, String file) throws IOException {

		deleteFileFromString(file);
		if (!surl.contains("http://")) {
			surl = "http://" + surl;
		}

		URL url = new URL(surl.replace("\\", ""));
		System.out.println(surl);
		try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
				FileOutputStream fos = new FileOutputStream(file)) {
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		}

	}

	public static ByteArrayInputStream downloadFile2(String surl, long size) throws IOException {

		if (!surl.contains("http://")) {
			surl = "http://" + surl;
		}

		URL url = new URL(surl.replace("\\", ""));
		System.out.println(surl);

		// size only sets the starting capacity, scaled by 1.2 and cast to int, so 1000 gives 1200.
		// The whole body is copied into memory and returned as a stream.
		ByteArrayInOutputStream bout = new ByteArrayInOutputStream((int) (size * 1.2));

		try (InputStream in = url.openStream()) {
			IOUtils.copyLarge(in, bout);
		}

		return bout.getInputStream();

	}

	/**
	 * The token of the user this instance was built for, read from tokens.
	 */
	public String getToken() {

		return this.tokens.getToken();
	}

}
