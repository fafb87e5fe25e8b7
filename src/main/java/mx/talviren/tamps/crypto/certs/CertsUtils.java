/*
 * Reads X.509 certificates from a stream or a keystore and extracts the serial number or the
 * subject's common name. It parses with the JDK certificate factory and uses Bouncy Castle's
 * X500Name to split the subject into parts.
 */
package mx.talviren.tamps.crypto.certs;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Datos de certificados X.509.
 */
public class CertsUtils {

    private static X509Certificate readCert(InputStream in) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    public static int getSerialFromCert(InputStream cert) throws CertificateException {
        // BigInteger.intValue keeps only the low 32 bits, so a serial wider than an int comes back
        // truncated and possibly negative.
        return readCert(cert).getSerialNumber().intValue();
    }

    public static int getSerialFromKeyStore(InputStream keyStore, char[] passwd, String alias) throws GeneralSecurityException, IOException {
        // Uses the platform's default keystore type, and passwd unlocks the store; the certificate
        // stored under alias is the one read.
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(keyStore, passwd);
        return ((X509Certificate) ks.getCertificate(alias)).getSerialNumber().intValue();
    }

    /**
     * @return el CN del sujeto del certificado
     */
    public static String getCNFromCert(InputStream cert) throws CertificateException {
        X500Name name = X500Name.getInstance(readCert(cert).getSubjectX500Principal().getEncoded());
        // When the subject has several CN parts the first is taken; a subject with no CN gives an
        // empty array, so indexing it throws.
        return IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
    }
}
