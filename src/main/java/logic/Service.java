package logic;

import com.database.DataBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tells the robots their work: the files of a folder to upload, and the files of a catalog to
 * download, asked of the gateway (config.db's metadata) with the robot's Bearer token.
 */
public class Service {

	public Set<File> getFilesUpload(String accessToken, String apikey, String keyresource, String directory) {
		Set<File> files = new HashSet<>();
		File[] list = new File(directory).listFiles(File::isFile);
		if (list != null) {
			for (File file : list) {
				files.add(file);
			}
		}
		return files;
	}

	public Set<String> getFilesDownload(String accessToken, String apikey, String keyresource, String path) {
		Set<String> keyfiles = new HashSet<>();
		try {
			String server = new DataBase().getFileList().get("local").metadata;
			URL url = new URL("http://" + server + "/viewfiles.php?apikey=" + apikey + "&keyresource="
					+ URLEncoder.encode(keyresource, StandardCharsets.UTF_8));
			HttpURLConnection httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setRequestProperty("Authorization", "Bearer " + accessToken);
			httpcon.setRequestProperty("Accept", "application/json");
			try (InputStream in = httpcon.getInputStream()) {
				JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				if (json.getInt("status") == 200) {
					JSONArray files = json.getJSONArray("message");
					for (int i = 0; i < files.length(); i++) {
						keyfiles.add(files.getJSONObject(i).getString("keyfile"));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return keyfiles;
	}
}
