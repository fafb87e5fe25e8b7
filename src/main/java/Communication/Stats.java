/*
 * Collects named timing values and reports them in one HTTP GET to a stats endpoint. Callers
 * record values through sendTimes before calling commit, which appends every entry as a query
 * parameter in insertion order. commit picks stats.php when a "sync" entry exists, otherwise
 * stats_d.php. The reply is parsed as JSON, and commit returns its message for status 200. It
 * returns null for any other status and for network or parse errors, which are only printed.
 */
package Communication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Stats {
    
    /**
     * Keeps insertion order; recording the same name again replaces its value but keeps its
     * original position.
     */
    LinkedHashMap<String, Long> times = new LinkedHashMap<>(50);
    public Stats(){
       
    }

    public String commit(String SERVER_IP, String tokenuser, String tokenapi, long sizefile,
            int chunks, String keyfile, String organization) {


        StringBuilder sb = new StringBuilder();
        String response= null;
        try {

            StringBuffer newURL = new StringBuffer();
            if (times.containsKey("sync")){
                newURL.append("http://" + SERVER_IP + "/stats.php?" + "tokenuser=" + tokenuser + "&sizefile=" +
                               sizefile + "&chunks=" + chunks + "&keyfile=" + URLEncoder.encode(keyfile, "UTF-8") +
                               "&organization=" + URLEncoder.encode(organization, "UTF-8") );
            } else {
                newURL.append("http://" + SERVER_IP + "/stats_d.php?" + "tokenuser=" + tokenuser + "&sizefile=" +
                               sizefile + "&chunks=" + chunks + "&keyfile=" + URLEncoder.encode(keyfile, "UTF-8") +
                               "&organization=" + URLEncoder.encode(organization, "UTF-8") );
                System.out.println(newURL);
            }
            for (String ky : times.keySet()) {
                // With sync=120 and then sida_time=45 recorded, this appends
                // "&sync=120&sida_time=45". Only keyfile and organization are URL-encoded.
                newURL.append("&"+ky+"="+times.get(ky));
            }
            
            
            HttpURLConnection httpcon = (HttpURLConnection) new URL(newURL.toString()).openConnection();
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
            br.close();

            System.out.println("status: " + sb.toString());
            String temp = sb.toString();

            // Skips any text before the first '{'. If there is none, indexOf gives -1, Math.max
            // turns it into 0, and the whole reply is parsed.
            String proc = temp.substring(Math.max(temp.indexOf("{"), 0));
            JSONObject jsObj = new JSONObject(proc);
            Integer status = (Integer) jsObj.get("status");
            if (status == 200) {
                response = jsObj.getString("message");
            } else if (status == 403) {
               response = null;
            }
            return response;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    public void sendTimes(String typeOp, long time){
        times.put(typeOp,time);
    }
}
