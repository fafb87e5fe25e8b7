package mx.talviren.tamps.crypto.connection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Cliente HTTPS de la PKI. Se autentica con la llave del keystore (TLS con
 * certificado de cliente) y confía en los certificados del mismo keystore.
 *
 * Protocolo: GET sin cuerpo o POST con los bytes del archivo como cuerpo; los
 * demás datos van en la query. Las respuestas son texto o bytes; las que traen
 * archivo dicen su nombre en la cabecera X-Name.
 */
public class Connection {

    private final String base;
    private final SSLSocketFactory factory;

    /**
     * @param server Nombre del servidor
     * @param port Puerto HTTPS
     * @param jksBytes Keystore JKS con la entrada del usuario y los
     * certificados de confianza (la CA)
     * @param passwd Contraseña del keystore y de la entrada
     * @throws IOException Keystore corrupto o contraseña incorrecta
     * @throws GeneralSecurityException
     */
    public Connection(String server, int port, byte[] jksBytes, char[] passwd) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("JKS");
        ks.load(new ByteArrayInputStream(jksBytes), passwd);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, passwd);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        factory = ctx.getSocketFactory();
        base = "https://" + server + ":" + port + "/";
    }

    public String uploadABE(File abe, int ownerSerial, int userSerial) throws IOException {
        return text(open("abe?owner=" + ownerSerial + "&user=" + userSerial + "&name=" + enc(abe.getName()), Files.readAllBytes(abe.toPath())));
    }

    public HashMap<String, Object> downloadABEKey(int ownerSerial, int userSerial) throws IOException {
        return file(open("abe?owner=" + ownerSerial + "&user=" + userSerial, null));
    }

    public String Prueba() throws IOException {
        return text(open("test", null));
    }

    public String getUserList(String nombre, String unidad, String dependencia, String ciudad, String estado, String pais) throws IOException {
        String query = "users?cn=" + enc(nombre) + "&ou=" + enc(unidad) + "&o=" + enc(dependencia)
                + "&l=" + enc(ciudad) + "&st=" + enc(estado) + "&c=" + enc(pais);
        return text(open(query, null));
    }

    /**
     * @param alias "CA" o el serial de un certificado firmado por la CA
     * @return el certificado (DER) o null si no existe
     */
    public byte[] getPublicCert(String alias) throws IOException {
        return (byte[]) file(open("cert?serial=" + enc(alias), null)).get("data");
    }

    public String checkCert(File file) throws IOException {
        return text(open("checkcert", Files.readAllBytes(file.toPath())));
    }

    public String uploadFile(File file, String policy) throws IOException {
        return text(open("upload?name=" + enc(file.getName()) + "&policy=" + enc(policy), Files.readAllBytes(file.toPath())));
    }

    public HashMap<String, Object> downloadFile(String id) throws IOException {
        return file(open("download?id=" + enc(id), null));
    }

    /**
     * Pide a la PKI que firme la solicitud de certificado.
     *
     * @return el certificado (DER) o null si la PKI no lo firmó
     */
    public byte[] signCert(File csr, String aliasCA, char[] passwd, String dname, String validity) throws IOException {
        String query = "sign?alias=" + enc(aliasCA) + "&dname=" + enc(dname) + "&validity=" + enc(validity);
        return (byte[]) file(open(query, Files.readAllBytes(csr.toPath()))).get("data");
    }

    /**
     * Revisa la firma del documento con el certificado que la PKI tiene con ese
     * serial. Modo hash: envía el hash y la última firma del documento; modo
     * file: envía el documento completo.
     */
    public String checkSign(File file, byte[] hash, String mode, int serial) throws IOException {
        String query = "checksign?mode=" + enc(mode) + "&serial=" + serial + "&name=" + enc(file.getName());
        if (hash == null) {
            return text(open(query, Files.readAllBytes(file.toPath())));
        }
        byte[] sign = null;
        int last = 0;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String name = e.getName();
                if (name.startsWith("com_") && name.endsWith("/sign")) {
                    int n = Integer.parseInt(name.substring(4, name.indexOf('_', 4)));
                    if (n > last) {
                        last = n;
                        try (InputStream is = zip.getInputStream(e)) {
                            sign = is.readAllBytes();
                        }
                    }
                }
            }
        }
        if (sign == null) {
            return "false";
        }
        return text(open(query + "&hash=" + HexFormat.of().formatHex(hash), sign));
    }

    private static String enc(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private HttpsURLConnection open(String path, byte[] body) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(base + path).openConnection();
        con.setSSLSocketFactory(factory);
        if (body != null) {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
        }
        return con;
    }

    private static String text(HttpsURLConnection con) throws IOException {
        InputStream is = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        try (is) {
            return is == null ? "error" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static HashMap<String, Object> file(HttpsURLConnection con) throws IOException {
        HashMap<String, Object> res = new HashMap<>();
        if (con.getResponseCode() == 200) {
            try (InputStream is = con.getInputStream()) {
                res.put("data", is.readAllBytes());
            }
            res.put("name", con.getHeaderField("X-Name"));
        }
        return res;
    }
}
