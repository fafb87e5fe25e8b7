/*
 * Stand-in for the PKI server (HTTPS, port 8443) that can't be had: the server that Client.jar's
 * server commands reach through mx.talviren.tamps.crypto.connection.Connection.
 * HTTPS on 127.0.0.1 with a CA keystore (JKS) as TLS identity and signer; it asks for client
 * certificates signed by that CA. It signs CSRs, gives certificates, lists and checks them, keeps
 * documents and ABE keys, and checks document signatures, all in its data folder.
 *
 * java standin.pki.PkiServer CA_KEYSTORE PASSWORD [PORT (8443)] [DATA_FOLDER (pki)]
 * A missing keystore is made with keytool (alias ca, SAN 127.0.0.1 and localhost).
 */
package standin.pki;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.crypto.Cipher;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class PkiServer {

    private static final String[] FIELDS = {"CN", "OU", "O", "L", "ST", "C"};
    private final KeyStore ks;
    private final char[] pass;
    private final String caAlias;
    private final File certs, docs, abe;

    PkiServer(KeyStore ks, char[] pass, File data) throws GeneralSecurityException {
        this.ks = ks;
        this.pass = pass;
        String alias = null;
        for (String a : Collections.list(ks.aliases())) {
            if (alias == null && ks.isKeyEntry(a)) {
                alias = a;
            }
        }
        caAlias = alias;
        certs = new File(data, "certs");
        docs = new File(data, "docs");
        abe = new File(data, "abe");
        certs.mkdirs();
        docs.mkdirs();
        abe.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        File ksFile = new File(args[0]);
        char[] pass = args[1].toCharArray();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8443;
        File data = new File(args.length > 3 ? args[3] : "pki");
        if (!ksFile.exists()) {
            ksFile.getAbsoluteFile().getParentFile().mkdirs();
            String p = new String(pass);
            Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-sigalg", "SHA512WithRSA",
                    "-validity", "3650", "-dname", "CN=PKI stand-in CA", "-ext", "bc:c",
                    "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "JKS",
                    "-keystore", ksFile.getPath(), "-storepass", p, "-keypass", p).inheritIO().start();
            if (kt.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(ksFile)) {
            ks.load(in, pass);
        }
        PkiServer pki = new PkiServer(ks, pass, data);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sp = getSSLContext().getDefaultSSLParameters();
                sp.setNeedClientAuth(true);
                params.setSSLParameters(sp);
            }
        });
        server.createContext("/", pki::handle);
        server.start();
        System.out.println("PKI stand-in on https://127.0.0.1:" + port + " (CA " + pki.caAlias + ", data " + data + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2 && !p[1].isEmpty()) {
                    q.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
                }
            }
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String[] name = new String[1];
        byte[] out;
        int code = 200;
        try {
            switch (ex.getRequestURI().getPath()) {
                case "/test":
                    out = text(((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName());
                    break;
                case "/sign":
                    out = sign(q, body);
                    break;
                case "/cert":
                    out = "CA".equals(q.get("serial")) ? ks.getCertificate(caAlias).getEncoded()
                            : read(new File(certs, Integer.parseInt(q.get("serial")) + ".cer"));
                    break;
                case "/users":
                    out = users(q);
                    break;
                case "/checkcert":
                    out = text(String.valueOf(checkCert(body)));
                    break;
                case "/upload":
                    out = upload(q, body);
                    break;
                case "/download":
                    out = readOnly(new File(docs, String.valueOf(Integer.parseInt(q.get("id")))), name);
                    break;
                case "/abe":
                    File dir = new File(abe, Integer.parseInt(q.get("owner")) + "_" + Integer.parseInt(q.get("user")));
                    out = "POST".equals(ex.getRequestMethod()) ? keep(dir, q.get("name"), body) : readOnly(dir, name);
                    break;
                case "/checksign":
                    out = checkSign(q, body);
                    break;
                default:
                    out = null;
            }
            if (out == null) {
                code = 404;
                out = text("not found");
            }
        } catch (Exception e) {
            code = 400;
            out = text(e.toString());
        }
        if (name[0] != null) {
            ex.getResponseHeaders().set("X-Name", name[0]);
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Firma la CSR con la llave de la CA; el sujeto es dname si viene, si no el de la CSR. */
    private byte[] sign(Map<String, String> q, byte[] body) throws Exception {
        PKCS10CertificationRequest csr;
        String pem = new String(body, StandardCharsets.US_ASCII);
        if (pem.contains("-----BEGIN")) {
            try (PEMParser p = new PEMParser(new StringReader(pem))) {
                csr = (PKCS10CertificationRequest) p.readObject();
            }
        } else {
            csr = new PKCS10CertificationRequest(body);
        }
        String alias = q.getOrDefault("alias", caAlias);
        PrivateKey key = (PrivateKey) ks.getKey(alias, pass);
        if (key == null) {
            return null;
        }
        X500Principal subject = q.containsKey("dname") ? new X500Principal(q.get("dname"))
                : new X500Principal(csr.getSubject().getEncoded());
        SecureRandom rnd = new SecureRandom();
        int serial;
        do {
            serial = 1 + rnd.nextInt(Integer.MAX_VALUE - 1);
        } while (new File(certs, serial + ".cer").exists());
        long now = System.currentTimeMillis();
        long days = Long.parseLong(q.getOrDefault("validity", "365"));
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder((X509Certificate) ks.getCertificate(alias),
                BigInteger.valueOf(serial), new Date(now - 60000), new Date(now + days * 86400000L), subject,
                new JcaPKCS10CertificationRequest(csr).getPublicKey());
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA512WithRSA").build(key)));
        byte[] der = cert.getEncoded();
        Files.write(new File(certs, serial + ".cer").toPath(), der);
        return der;
    }

    /** Usuarios (sujetos de los certificados firmados) cuyos campos coinciden: "serial DN" por línea. */
    private byte[] users(Map<String, String> q) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] files = certs.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            X509Certificate cert = parse(Files.readAllBytes(f.toPath()));
            String dn = cert.getSubjectX500Principal().getName();
            Map<String, String> fields = new HashMap<>();
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                fields.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
            }
            boolean match = true;
            for (String field : FIELDS) {
                String want = q.get(field.toLowerCase());
                match &= want == null || want.equalsIgnoreCase(fields.get(field));
            }
            if (match) {
                sb.append(cert.getSerialNumber()).append(' ').append(dn).append('\n');
            }
        }
        return text(sb.toString());
    }

    /** true si el certificado lo firmó la CA y está vigente. */
    private boolean checkCert(byte[] body) throws Exception {
        X509Certificate cert = parse(body);
        try {
            cert.verify(ks.getCertificate(caAlias).getPublicKey());
            cert.checkValidity();
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private byte[] upload(Map<String, String> q, byte[] body) throws IOException {
        int id = 1;
        while (new File(docs, String.valueOf(id)).exists()) {
            id++;
        }
        File dir = new File(docs, String.valueOf(id));
        keep(dir, q.get("name"), body);
        Files.write(new File(docs, id + ".policy").toPath(), text(q.getOrDefault("policy", "")));
        return text(String.valueOf(id));
    }

    /**
     * Revisa la última firma del documento (com_N_ con N mayor) con el certificado firmado de ese
     * serial: modo hash con el hash recibido, modo file con el hash del .ciph y las anotaciones.
     */
    private byte[] checkSign(Map<String, String> q, byte[] body) throws Exception {
        File certFile = new File(certs, Integer.parseInt(q.get("serial")) + ".cer");
        if (!certFile.exists()) {
            return null;
        }
        byte[] hash;
        byte[] sign;
        if ("hash".equals(q.get("mode"))) {
            hash = HexFormat.of().parseHex(q.get("hash"));
            sign = body;
        } else if ("file".equals(q.get("mode"))) {
            Map<String, byte[]> entries = new HashMap<>();
            TreeMap<Integer, String> coms = new TreeMap<>();
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(body))) {
                for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
                    String n = e.getName();
                    entries.put(n, zis.readAllBytes());
                    if (n.startsWith("com_") && n.endsWith("/sign")) {
                        coms.put(Integer.valueOf(n.substring(4, n.indexOf('_', 4))), n.substring(0, n.length() - 4));
                    }
                }
            }
            String file = q.get("name");
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(entries.get(file.substring(0, file.lastIndexOf('.')) + ".ciph"));
            for (String dir : coms.values()) {
                md.update(entries.get(dir + "anotation"));
            }
            hash = md.digest();
            sign = entries.get(coms.lastEntry().getValue() + "sign");
        } else {
            return null;
        }
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, parse(Files.readAllBytes(certFile.toPath())).getPublicKey());
        boolean ok;
        try {
            ok = MessageDigest.isEqual(hash, c.doFinal(sign));
        } catch (GeneralSecurityException e) {
            ok = false;
        }
        return text(String.valueOf(ok));
    }

    /** Guarda un archivo como único contenido de dir. */
    private static byte[] keep(File dir, String name, byte[] body) throws IOException {
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        Files.write(new File(dir, new File(name).getName()).toPath(), body);
        return text("true");
    }

    /** El único archivo de dir (su nombre en name[0]), o null. */
    private static byte[] readOnly(File dir, String[] name) throws IOException {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        name[0] = files[0].getName();
        return Files.readAllBytes(files[0].toPath());
    }

    private static byte[] read(File f) throws IOException {
        return f.exists() ? Files.readAllBytes(f.toPath()) : null;
    }

    private static X509Certificate parse(byte[] b) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b));
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
