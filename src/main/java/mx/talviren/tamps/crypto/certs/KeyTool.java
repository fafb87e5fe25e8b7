/*
 * A command-line tool that loads a keystore and does one of two things. It can issue a certificate
 * for a PEM PKCS#10 request, signed with a keystore entry's private key. It can also export that
 * entry's certificate. args[0] is the command and the rest are option-value pairs. The entry under
 * -alias is the issuer for -gencert and the exported certificate for -export, and each output file
 * holds DER bytes.
 */
package mx.talviren.tamps.crypto.certs;

import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Comandos al estilo de keytool: -gencert (que además acepta -serial) y
 * -export. Los certificados se escriben en DER.
 */
public class KeyTool {

    public static void main(String[] args) throws Exception {
        HashMap<String, String> opts = new HashMap<>();
        // Pairs are read from index 1: a final option with no value is dropped, and a repeated
        // option keeps its last value.
        for (int i = 1; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        String alias = opts.get("-alias");
        char[] storePass = opts.get("-storepass").toCharArray();
        // Without -keypass, the store password also unlocks the private key.
        char[] keyPass = opts.getOrDefault("-keypass", opts.get("-storepass")).toCharArray();
        // This overload detects the keystore type from the file's contents and loads it with
        // storePass.
        KeyStore ks = KeyStore.getInstance(new File(opts.get("-keystore")), storePass);
        X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
        if (args[0].equals("-gencert")) {
            PKCS10CertificationRequest csr;
            try (PEMParser parser = new PEMParser(new FileReader(opts.get("-infile")))) {
                // The -infile must hold a PEM certification request; any other PEM object fails
                // the cast.
                csr = (PKCS10CertificationRequest) parser.readObject();
            }
            X500Name subject = csr.getSubject();
            if (opts.containsKey("-dname")) {
                // The -dname value is parsed as an RFC 2253 distinguished name and replaces the
                // subject that the request carried.
                subject = X500Name.getInstance(new X500Principal(opts.get("-dname")).getEncoded());
            }
            long now = System.currentTimeMillis();
            // Without -serial, the serial is the current time in milliseconds; a -serial value is
            // read as hexadecimal, so 1A gives 26.
            BigInteger serial = BigInteger.valueOf(now);
            if (opts.containsKey("-serial")) {
                serial = new BigInteger(opts.get("-serial"), 16);
            }
            // Validity is in days and defaults to 90; one day is 86400000 ms, so 90 days end
            // 7776000000 ms after notBefore, which is now.
            long days = Long.parseLong(opts.getOrDefault("-validity", "90"));
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                    X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()), serial,
                    new Date(now), new Date(now + days * 86400000L), subject, csr.getSubjectPublicKeyInfo());
            PrivateKey caKey = (PrivateKey) ks.getKey(alias, keyPass);
            String sigAlg = opts.getOrDefault("-sigalg", "SHA256withRSA");
            // The signature algorithm must match the issuer's key type, SHA256withRSA by default
            // for an RSA key.
            byte[] signed = builder.build(new JcaContentSignerBuilder(sigAlg).build(caKey)).getEncoded();
            Files.write(Paths.get(opts.get("-outfile")), signed);
        } else if (args[0].equals("-export")) {
            Files.write(Paths.get(opts.get("-file")), cert.getEncoded());
        } else {
            throw new Exception("Unknown command " + args[0]);
        }
    }
}
