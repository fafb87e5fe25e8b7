/*
 * Command-line client that manages a user's key material and builds, annotates, decrypts, checks
 * and exchanges encrypted document packages. parseArgs picks one command and its flag values from
 * the argument array, then hands them to a single handler. Keys live in a zip keyring named after
 * the user's alias, holding that alias's Java keystore and CP-ABE master and public keys; most
 * handlers open it, take the entry they need and close it before doing the real work. A package is
 * a zip holding the AES-encrypted document, the symmetric key encrypted under a CP-ABE policy, the
 * ABE public key, metadata, and one directory per comment with an encrypted annotation, a
 * signature and the signer's certificate. Handlers that talk to a server build a Connection from
 * the keystore bytes and password, and the crypt variants append timing lines to a caller-supplied
 * list.
 */
package mx.talviren.tamps.client;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import mx.talviren.tamps.crypto.AsymmetricAlg;
import mx.talviren.tamps.crypto.CPABEAlg;
import mx.talviren.tamps.crypto.Constants;
import mx.talviren.tamps.crypto.CrypAlg;
import mx.talviren.tamps.crypto.DigestAlg;
import mx.talviren.tamps.crypto.SignsAlg;
import mx.talviren.tamps.crypto.SymmetricAlg;
import mx.talviren.tamps.crypto.Utils;
import mx.talviren.tamps.crypto.certs.CertsUtils;
import mx.talviren.tamps.crypto.certs.KeyTool;
import mx.talviren.tamps.crypto.connection.Connection;
import mx.talviren.tamps.zip.ZipFile2;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Creating an instance is what registers the BouncyCastle provider; the static handlers never
 * register it themselves, so code that calls them directly must ensure it is installed.
 */
public class TClientComments {

    // Enum con comandos válidos
    private enum Command {

        KEYGEN("-keygen"), CRYPT("-crypt"), DECRYPT("-decrypt"),
        SIGN("-sign"), IMPORTCERT("-importcert"), PRIVABE("-privabe"),
        EXPORTCERT("-pubcert"), GETPRIVABE("-getprivabe"), CHECKFILE("-checkfile"),
        ADDANNOTATION("-addannotation"), UPLOAD("-upload"), DOWNLOAD("-download"),
        CHECKCERT("-checkcert"), SIGNSERVER("-sign2"), GETPUBLICCERT("-getpubliccert"),
        GETUSERLIST("-getuserlist"), UPLOADABE("-uploadabe"), DOWNLOADABE("-getabe"),
        PRUEBA("-test");
        private final String string;

        private Command(String str) {
            this.string = str;
        }

        private String getString() {
            return string;
        }

        public static Command getCommand(String string) {
            switch (string) {
                case "-keygen":
                    return KEYGEN;
                case "-crypt":
                    return CRYPT;
                case "-decrypt":
                    return DECRYPT;
                case "-sign":
                    return SIGN;
            }
            return null;
        }
    };
    /**
     * Shared by parseArgs and the server-side doCheckFile to compare flags and mode names.
     * setStrength receives the constant 0, which is also the value of Collator.PRIMARY, so strings
     * that differ only in letter case or accents compare equal: "-KEYGEN" selects KEYGEN and a
     * mode of "HASH" is treated as "hash".
     */
    private static final Collator collator;

    static {
        collator = Collator.getInstance();
        collator.setStrength(Collator.NO_DECOMPOSITION);
    }

    /**
     * Metodo que parsea los argumentos con los que se ejecuto el programa.
     *
     * @param args args pasada a la función main. Argumentos del programa.
     * @param out Lugar donde se imprimen las salidas del sistema.
     * @throws Exception
     */
    void parseArgs(String args[], PrintStream out) throws Exception {
        // Declared outside the loop because its final value tells the code after the loop whether
        // every argument was consumed.
        int i;
        // Opcioens del programa
        Command opcion = null;
        String alias = null;
        char[] passwd = null;
        String outPath = null;
        String requestPath = null;
        String CAFile = null;
        // Default subject name passed to keytool by KEYGEN and parsed by GETUSERLIST when no
        // -dname flag is given; with this value GETUSERLIST sends only a name field.
        String dname = "CN=Temporal until Certification";
        String filePath = null;
        String certFile = null;
        // Validity in days, kept as a string because it is only forwarded as an argument to
        // keytool or to the server.
        String validity = "365";
        String policy = null;
        String keyRingPath = null;
        String abeKeyPath = null;
        String metadata = null;
        String anotations = null;
        String server = null;
        String mode = null;
        // Comprueba si los primeros argumentos son una opción válida
        for (i = 0; i < args.length && args[i].startsWith("-"); i++) {
            String flags = args[i];
            boolean isCommand = false;
            // Every dash argument is tested as a command first, so a later command flag replaces
            // an earlier one and the flags after it are read for the new command.
            for (Command c : Command.values()) {
                if (TClientComments.collator.compare(flags, c.getString()) == 0) {
                    opcion = c;
                    isCommand = true;
                    break;
                }
            }
            // When the first dash argument is not a command there is nothing to attach flags to,
            // so the loop stops and the length check below reports that argument.
            if (opcion == null) {
                break;
            }
            if (isCommand) {
                continue;
            }
            // Under KEYGEN, SIGN and SIGNSERVER an unknown flag ends the loop and is reported as
            // illegal. A known flag given as the last argument makes args[++i] run past the array
            // and throw ArrayIndexOutOfBoundsException.
            if (opcion == Command.KEYGEN) {
                if (TClientComments.collator.compare(flags, "-alias") == 0) {
                    alias = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-path") == 0) {
                    outPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-dname") == 0) {
                    dname = args[++i];
                } else {
                    break;
                }
            } else if (opcion == Command.SIGN) {
                if (TClientComments.collator.compare(flags, "-alias") == 0) {
                    alias = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-out") == 0) {
                    outPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-dname") == 0) {
                    dname = args[++i];
                } else if (TClientComments.collator.compare(flags, "-request") == 0) {
                    requestPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keystore") == 0) {
                    CAFile = args[++i];
                } else if (TClientComments.collator.compare(flags, "-validity") == 0) {
                    validity = args[++i];
                } else {
                    break;
                }
            } else if (opcion == Command.SIGNSERVER) {
                if (TClientComments.collator.compare(flags, "-alias") == 0) {
                    alias = args[++i];
                } else if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-out") == 0) {
                    outPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keystore") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-dname") == 0) {
                    dname = args[++i];
                } else if (TClientComments.collator.compare(flags, "-request") == 0) {
                    requestPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-validity") == 0) {
                    validity = args[++i];
                } else {
                    break;
                }
            } else if (opcion == Command.IMPORTCERT) {
                if (TClientComments.collator.compare(flags, "-alias") == 0) {
                    alias = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyspath") == 0) {
                    filePath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-cacert") == 0) {
                    CAFile = args[++i];
                } else if (TClientComments.collator.compare(flags, "-usercert") == 0) {
                    certFile = args[++i];
                }
            } else if (opcion == Command.PRIVABE) {
                if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-atributes") == 0) {
                    policy = args[++i];
                } else if (TClientComments.collator.compare(flags, "-out") == 0) {
                    outPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-cert") == 0) {
                    certFile = args[++i];
                }
            } else if (opcion == Command.CRYPT) {
                if (TClientComments.collator.compare(flags, "-file") == 0) {
                    filePath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-policy") == 0) {
                    policy = args[++i];
                } else if (TClientComments.collator.compare(flags, "-out") == 0) {
                    outPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-meta") == 0) {
                    metadata = args[++i];
                } else if (TClientComments.collator.compare(flags, "-anot") == 0) {
                    anotations = args[++i];
                }
            } else if (opcion == Command.DECRYPT) {
                if (TClientComments.collator.compare(flags, "-file") == 0) {
                    filePath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-abekey") == 0) {
                    abeKeyPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-out") == 0) {
                    outPath = args[++i];
                }
            } else if (opcion == Command.EXPORTCERT) {
                if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-alias") == 0) {
                    alias = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-out") == 0) {
                    outPath = args[++i];
                }
            } else if (opcion == Command.GETPRIVABE) {
                if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-alias") == 0) {
                    alias = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-abekey") == 0) {
                    abeKeyPath = args[++i];
                }
            } else if (opcion == Command.CHECKFILE) {
                if (TClientComments.collator.compare(flags, "-file") == 0) {
                    filePath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-mode") == 0) {
                    mode = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                }
            } else if (opcion == Command.ADDANNOTATION) {
                if (TClientComments.collator.compare(flags, "-file") == 0) {
                    filePath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-anot") == 0) {
                    anotations = args[++i];
                } else if (TClientComments.collator.compare(flags, "-abekey") == 0) {
                    abeKeyPath = args[++i];
                }
            } else if (opcion == Command.UPLOAD) {
                if (TClientComments.collator.compare(flags, "-file") == 0) {
                    filePath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                }
            } else if (opcion == Command.DOWNLOAD) {
                // The document identifier given with -idd is carried in filePath and handed to
                // doDownloadFile as its id.
                if (TClientComments.collator.compare(flags, "-idd") == 0) {
                    filePath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-out") == 0) {
                    outPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                }
            } else if (opcion == Command.CHECKCERT) {
                if (TClientComments.collator.compare(flags, "-file") == 0) {
                    filePath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                }
            } else if (opcion == Command.GETPUBLICCERT) {
                if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-serial") == 0) {
                    alias = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keystore") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-out") == 0) {
                    outPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                }
            } else if (opcion == Command.GETUSERLIST) {
                if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-dname") == 0) {
                    dname = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                }
            } else if (opcion == Command.PRUEBA) {
                if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                }
            } else if (opcion == Command.UPLOADABE) {
                if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-abekey") == 0) {
                    abeKeyPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-certu") == 0) {
                    certFile = args[++i];
                }
            } else if (opcion == Command.DOWNLOADABE) {
                if (TClientComments.collator.compare(flags, "-server") == 0) {
                    server = args[++i];
                } else if (TClientComments.collator.compare(flags, "-keyring") == 0) {
                    keyRingPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-passwd") == 0) {
                    passwd = args[++i].toCharArray();
                } else if (TClientComments.collator.compare(flags, "-out") == 0) {
                    outPath = args[++i];
                } else if (TClientComments.collator.compare(flags, "-certdo") == 0) {
                    certFile = args[++i];
                }
            } else {
                break;
            }
        }
        // i is below the length only when the loop stopped early: on a non-dash argument, an
        // unknown first flag, or a flag rejected by a command branch; the argument printed is the
        // one where parsing stopped.
        if (i < args.length) {
            System.err.println("Illegal.option." + args[i]);
            throw new Exception("Wrong Arguments");
        }
        // Covers an empty argument array, where the loop never runs and no command is chosen.
        if (opcion == null) {
            throw new Exception("Wrong Arguments");
        }

        // Dispatch does not check that required values were given; a missing path reaches the
        // handler as null and fails there.
        if (opcion == Command.KEYGEN) {
            TClientComments.doKeyGen(alias, passwd, outPath, dname, out);
        } else if (opcion == Command.SIGN) {
            doSign(CAFile, alias, passwd, requestPath, dname, validity, outPath, out);
        } else if (opcion == Command.SIGNSERVER) {
            doSignServer(server, alias, requestPath, keyRingPath, passwd, dname, validity, outPath, out);
        } else if (opcion == Command.IMPORTCERT) {
            TClientComments.doImportCert(filePath, alias, passwd, CAFile, certFile, out);
        } else if (opcion == Command.PRIVABE) {
            TClientComments.doGenPrivAbe(keyRingPath, policy, certFile, outPath, out);
        } else if (opcion == Command.CRYPT) {
            byte[] isMetadata;
            byte[] isAnotation;
            // For CRYPT, an absent -meta or -anot is replaced before the file test below, which
            // would otherwise be handed null.
            if (metadata == null) {
                metadata = "";
            }
            if (anotations == null) {
                anotations = "";
            }

            // A metadata value that names an existing file is read as raw bytes; any other value
            // is stored as its own UTF-8 text, so -meta notes.txt and -meta "some text" both work.
            if (new File(metadata).exists()) {
                isMetadata = Utils.readBytesFromFile(metadata);
            } else {
                isMetadata = metadata.getBytes("UTF-8");
            }
            if (new File(anotations).exists()) {
                isAnotation = Utils.readBytesFromFile(anotations);
            } else {
                isAnotation = anotations.getBytes("UTF-8");
            }
            // Passes 0 and a fresh list; the timing lines doCrypt appends to that list are dropped
            // here.
            TClientComments.doCrypt(filePath, keyRingPath, passwd, policy, isMetadata, isAnotation, outPath, out, 0, new ArrayList<String>());
        } else if (opcion == Command.ADDANNOTATION) {
            byte[] isAnotation;
            // Same file-or-text rule as for CRYPT, but here -anot must be given because the value
            // is used without a null check.
            if (new File(anotations).exists()) {
                isAnotation = Utils.readBytesFromFile(anotations);
            } else {
                isAnotation = anotations.getBytes("UTF-8");
            }
            TClientComments.doAddAnotation(filePath, keyRingPath, passwd, abeKeyPath, isAnotation);
        } else if (opcion == Command.DECRYPT) {
            doDecrypt(filePath, abeKeyPath, outPath, out);
        } else if (opcion == Command.EXPORTCERT) {
            doExportPublicCert(keyRingPath, alias, passwd, outPath);
        } else if (opcion == Command.GETPRIVABE) {
            TClientComments.doGetPrivateABE(keyRingPath, alias, passwd, abeKeyPath);
        } else if (opcion == Command.CHECKFILE) {
            // Without -server the package is checked locally against its embedded signature; with
            // it, the check goes to the server in the mode chosen by -mode.
            if (server == null) {
                TClientComments.doCheckFile(filePath, out);
            } else {
                TClientComments.doCheckFile(filePath, server, keyRingPath, passwd, mode, out);
            }
        } else if (opcion == Command.UPLOAD) {
            TClientComments.doUploadFile(filePath, server, keyRingPath, passwd, out);
        } else if (opcion == Command.DOWNLOAD) {
            TClientComments.doDownloadFile(filePath, server, keyRingPath, passwd, outPath, out);
        } else if (opcion == Command.CHECKCERT) {
            doCheckCert(filePath, server, keyRingPath, passwd, out);
        } else if (opcion == Command.GETPUBLICCERT) {
            TClientComments.doGetPublicCert(alias, server, keyRingPath, passwd, outPath, out);
        } else if (opcion == Command.GETUSERLIST) {
            doGetUserList(server, keyRingPath, passwd, dname, out);
        } else if (opcion == Command.UPLOADABE) {
            TClientComments.doUploadABEKey(server, keyRingPath, passwd, abeKeyPath, certFile, out);
        } else if (opcion == Command.DOWNLOADABE) {
            TClientComments.doDownloadABEKey(server, keyRingPath, passwd, outPath, certFile, out);
        } else if (opcion == Command.PRUEBA) {
            doPrueba(server, keyRingPath, passwd, out);
        }
    }

    /**
     * Uploads a CP-ABE private key meant for another user. The connection is built from this
     * user's keystore, the recipient's serial comes from the given certificate file and the
     * owner's serial from this user's keystore entry.
     */
    public static void doUploadABEKey(String server, String keyRingPath, char[] passwd, String abeKeyPath, String certFile, PrintStream out) throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        // The alias is the keyring file name up to its last dot, so "/keys/ana.keyring" gives
        // "ana" and the entry "ana.jks"; a name without a dot makes substring(0, -1) throw.
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        // Only the keystore is needed, and the keyring is closed before any network work starts.
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        Connection con = new Connection(server, 8443, jks, passwd);
        File abe = new File(abeKeyPath);
        byte[] userCert = Utils.readBytesFromFile(certFile);
        // Owner and user serials reach uploadABE in that order; the certificate bytes are read
        // fully first so the stream can be rebuilt from the array.
        int userSerial = CertsUtils.getSerialFromCert(Utils.byteArrayToInputStream(userCert));
        int ownerSerial = CertsUtils.getSerialFromKeyStore(Utils.byteArrayToInputStream(jks), passwd, alias);
        String res = con.uploadABE(abe, ownerSerial, userSerial);
        // The local ABE key file is deleted only when the reply text contains "true" anywhere;
        // otherwise it is kept and the reply is just printed.
        if (res.contains("true")) {
            abe.delete();
        }
        out.print(res);
    }

    /**
     * Counterpart of doUploadABEKey with the roles swapped: the certificate file belongs to the
     * key's owner, while this user's keystore gives the requesting user's serial. Returns the
     * written file, or null when the server sent no data.
     */
    public static File doDownloadABEKey(String server, String keyRingPath, char[] passwd, String outPath, String certFile, PrintStream out) throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        byte[] ownerCert = Utils.readBytesFromFile(certFile);
        int ownerSerial = CertsUtils.getSerialFromCert(Utils.byteArrayToInputStream(ownerCert));
        int userSerial = CertsUtils.getSerialFromKeyStore(Utils.byteArrayToInputStream(jks), passwd, alias);
        Connection con = new Connection(server, 8443, jks, passwd);
        // The reply map carries the key bytes under "data" and a file name under "name".
        HashMap<String, Object> res = con.downloadABEKey(ownerSerial, userSerial);
        byte[] buff = (byte[]) res.get("data");
        String name = (String) res.get("name");
        File fileOut = null;
        if (buff != null) {
            // The server-chosen name goes through resolveOutputFile, which throws instead of
            // writing when the name would land outside outPath.
            fileOut = resolveOutputFile(outPath, name);
            try (FileOutputStream fout = new FileOutputStream(fileOut)) {
                fout.write(buff);
            }
        } else {
            out.println("error");
        }
        return fileOut;
    }

    /**
     * Opens a connection with the keyring's keystore and prints whatever Prueba returns.
     */
    private void doPrueba(String server, String keyRingPath, char[] passwd, PrintStream out) throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        Connection con = new Connection(server, 8443, jks, passwd);
        String res = con.Prueba();
        out.print(res);
    }

    /**
     * Splits a subject name into up to six fields and asks the server for matching users; fields
     * not present in the name are sent as null.
     */
    private void doGetUserList(String server, String keyRingPath, char[] passwd, String dname, PrintStream out) throws Exception {
        String nombre = null;
        String unidad = null;
        String dependencia = null;
        String ciudad = null;
        String estado = null;
        String pais = null;
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        // Example: "CN=Ana, OU=TI, O=Dep, L=Cd, ST=Tm, C=MX" yields nombre "Ana", unidad "TI",
        // dependencia "Dep", ciudad "Cd", estado "Tm" and pais "MX", each value trimmed.
        String[] tmp = dname.split(",");
        for (String cad : tmp) {
            String[] tmp2 = cad.split("=");
            // Each comma-separated part needs exactly one '=', so "CN=a=b" or a bare "CN" throws
            // "Malformed dname"; a value that itself contains a comma is split apart too.
            if (tmp2.length != 2) {
                throw new Exception("Malformed dname");
            }
            // Keys are matched by substring in this order, so OU must be tested before O and CN
            // before C; a key that contains none of these letters throws.
            if (tmp2[0].contains("CN") || tmp2[0].contains("cn")) {
                nombre = tmp2[1].trim();
            } else if (tmp2[0].contains("OU") || tmp2[0].contains("ou")) {
                unidad = tmp2[1].trim();
            } else if (tmp2[0].contains("O") || tmp2[0].contains("o")) {
                dependencia = tmp2[1].trim();
            } else if (tmp2[0].contains("L") || tmp2[0].contains("l")) {
                ciudad = tmp2[1].trim();
            } else if (tmp2[0].contains("ST") || tmp2[0].contains("st")) {
                estado = tmp2[1].trim();
            } else if (tmp2[0].contains("C") || tmp2[0].contains("c")) {
                pais = tmp2[1].trim();
            } else {
                throw new Exception("Malformed dname");
            }
        }
        // The connection is opened only after the name parses, so a malformed name fails without
        // contacting the server.
        Connection con = new Connection(server, 8443, jks, passwd);
        String res = con.getUserList(nombre, unidad, dependencia, ciudad, estado, pais);
        out.print(res);
    }

    /**
     * Downloads a certificate by alias and saves it as outPath/alias.cer; the client credentials
     * come either from a zip keyring or from a bare .jks file.
     */
    public static void doGetPublicCert(String aliasCert, String server, String keyRingPath, char[] passwd, String outPath, PrintStream out) throws IOException, Exception {
        File keyringFile = new File(keyRingPath);
        byte[] jks;
        // Only the extension decides the format: ".keyring" is opened as a zip, ".jks" is read
        // whole, and any other path throws IOException.
        if (keyRingPath.endsWith(".keyring")) {
            String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
            ZipFile2 zipKeys = new ZipFile2(keyringFile);
            jks = zipKeys.getEntryByteArray(alias + ".jks");
            zipKeys.close();
        } else if (keyRingPath.endsWith(".jks")) {
            jks = Utils.readBytesFromFile(keyringFile.getAbsolutePath());
        } else {
            throw new IOException("Invalid Keyring or Keystore " + keyRingPath);
        }
        Connection con = new Connection(server, 8443, jks, passwd);
        // With no alias, the certificate requested is the one stored under "CA".
        if (aliasCert == null) {
            aliasCert = "CA";
        }
        byte[] buff = con.getPublicCert(aliasCert);
        if (buff != null) {
            // The file name is built from the requested alias, not from anything the server
            // returns; outPath is used as the parent directory.
            File fileOut = new File(outPath, aliasCert + ".cer");
            try (FileOutputStream fout = new FileOutputStream(fileOut)) {
                fout.write(buff);
            }
        } else {
            out.println("error");
        }
    }

    /**
     * Sends the given file to the server's certificate check and prints the reply as text.
     */
    private void doCheckCert(String filePath, String server, String keyRingPath, char[] passwd, PrintStream out) throws Exception {
        File file = new File(filePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        Connection con = new Connection(server, 8443, jks, passwd);
        String res = con.checkCert(file);
        out.println(res);
    }

    /**
     * Uploads an encrypted package together with its access policy. The policy is taken out of the
     * package's "permissions" entry, and that entry is removed from the package before upload.
     */
    public static void doUploadFile(String filePath, String server, String keyRingPath, char[] pass, PrintStream out) throws Exception {
        File file = new File(filePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        ZipFile2 zipFile = null;
        String policy = "";
        // If opening or reading the package throws IOException, the exception is dropped and the
        // upload still runs with the policy left at its initial value.
        try {
            zipFile = new ZipFile2(file);
            policy = Utils.byteToString(zipFile.getEntryByteArray("permissions"));
            zipFile.removeEntry("permissions");
            zipFile.close();
        } catch (IOException e) {
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
        // The connection is created only after the package has been handled, so the file uploaded
        // is the one without the permissions entry.
        Connection con = new Connection(server, 8443, jks, pass);
        String res = con.uploadFile(file, policy);
        out.print(res);
    }

    /**
     * Fetches a package by id and writes it under outPath with the name the server supplies;
     * prints "error" when no data comes back.
     */
    public static void doDownloadFile(String idd, String server, String keyRingPath, char[] passwd, String outPath, PrintStream out) throws Exception {
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        Connection con = new Connection(server, 8443, jks, passwd);
        HashMap<String, Object> res = con.downloadFile(idd);
        byte[] buff = (byte[]) res.get("data");
        String name = (String) res.get("name");
        if (buff != null) {
            File fileOut = resolveOutputFile(outPath, name);
            try (FileOutputStream fout = new FileOutputStream(fileOut)) {
                fout.write(buff);
            }
        } else {
            out.println("error");
        }
    }

    /**
     * Agrega una anotación cifrada y firmada al documento cifrado.
     *
     * @param ciphFilePath Ruta del archivo cifrado
     * @param keyRingPath Ruta del keyring con la llave privada de clave
     * asimétrica
     * @param passwd Contraseña del keystore y de entrada dentro del keystore
     * @param privABEKeyPath Ruta de la llave privada bajo esquema ABE
     * @param anotation Anotación
     * @throws IOException Mal manejo de archivos o ficheros corrompidos.
     * @throws Exception Contraseña mala o argumentos mal pasados
     */
    public static void doAddAnotation(String ciphFilePath, String keyRingPath, char[] passwd, String privABEKeyPath, byte[] anotation) throws IOException, Exception {
        ZipFile2 zipKeys;
        Key priKey;
        File file = new File(ciphFilePath);
        File keyringFile = new File(keyRingPath);
        // The package name without its last extension names the main entry: "report.pdf.zip" gives
        // "report.pdf" and the entry "report.pdf.ciph".
        String mainFileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipDoc = new ZipFile2(file);
        // Cargar keyring
        zipKeys = new ZipFile2(keyringFile);
        // Leer llave privada ABE
        byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
        byte[] pubKeyABE = zipDoc.getEntryByteArray("pub.key.abe");
        byte[] symKeyArray = zipDoc.getEntryByteArray("sym.key.abe");
        // The ABE private key opens the CP-ABE wrapped key stored in the package; the recovered
        // array holds both the AES key and the IV, which are restored from it separately.
        symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));
        SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
        byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
        // Encrypt mode with the document's own key and IV, so anyone able to read the document can
        // also read this annotation.
        Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, true);
        byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(anotation));
        // Cargar llave privada del keyring
        priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(zipKeys.getEntryStream(alias + ".jks"), passwd, alias);
        // Carga el certificado
        byte[] cert = AsymmetricAlg.getPublicCertificate(zipKeys.getEntryStream(alias + ".jks"), passwd, alias);
        // Firma los datos
        ArrayList<String> dirs = zipDoc.getDir("/", true);
        ArrayList<InputStream> is = new ArrayList<>();
        is.add(zipDoc.getEntryStream(mainFileName + ".ciph"));
        // Agregar las anotaciones
        for (String name : dirs) {
            is.add(zipDoc.getEntryStream(name + "anotation"));
        }
        is.add(Utils.byteArrayToInputStream(ciphAnotation));
        InputStream full = new SequenceInputStream(Collections.enumeration(is));
        // Signing goes through a Cipher set up with the user's private key, which
        // SignsAlg.signStream applies to the concatenated stream.
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        byte[] sign = SignsAlg.signStream(full, asymCipher);
        // Comment directories are numbered from the current count: a package holding only
        // /com_1_ana/ gives dirs.size() 1, so user bob's annotation goes to /com_2_bob/.
        String zipPath = "/com_" + (dirs.size() + 1) + "_" + alias + "/";
        zipDoc.addFile(Utils.byteArrayToInputStream(ciphAnotation), "anotation", zipPath);
        zipDoc.addFile(Utils.byteArrayToInputStream(sign), "sign", zipPath);
        zipDoc.addFile(Utils.byteArrayToInputStream(cert), "cert", zipPath);
        // The package is closed after all three entries are added; the keyring was only read, and
        // is closed last.
        zipDoc.close();
        zipKeys.close();
    }

    /**
     * Decrypts the main document of a package with a CP-ABE private key and writes it into
     * outPath. Failures are logged and not rethrown, so the caller gets no signal that nothing was
     * written.
     */
    private void doDecrypt(String ciphFilePath, String privABEKeyPath, String outPath, PrintStream out) {
        try {
            ZipFile2 in;
            in = new ZipFile2(new File(ciphFilePath));
            byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
            byte[] pubKeyABE = in.getEntryByteArray("pub.key.abe");
            byte[] symKeyArray = in.getEntryByteArray("sym.key.abe");
            symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));
            SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, false);
            File f = new File(ciphFilePath);
            // The output keeps the entry name: for "a.pdf.zip" the decrypted bytes go to
            // outPath/a.pdf.ciph.
            String mainFileName = f.getName().substring(0, f.getName().lastIndexOf("."));
            // Appends a separator when outPath lacks one, because the output path is built by
            // plain concatenation.
            if (!(outPath.endsWith("/") || outPath.endsWith("\\"))) {
                outPath += File.separator;
            }
            InputStream mainFileStream = in.getEntryStream(mainFileName + ".ciph");
            SymmetricAlg.decrypt(symCipher, mainFileStream, outPath + mainFileName + ".ciph");
            mainFileStream.close();
            in.close();
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void doDecrypt2(String ciphFilePath, String privABEKeyPath, String outPath, PrintStream out) {
        try {
            File f = new File(ciphFilePath);
            String mainFileName = f.getName().substring(0, f.getName().lastIndexOf("."));
            FileInputStream fis = new FileInputStream(f);
            byte[] buffer = new byte[(int) f.length()];
            fis.read(buffer);
            fis.close();
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
            byte[] pubKeyABE = null;
            byte[] symKeyArray = null;
            byte[] mainf = null;
            ZipInputStream zis = new ZipInputStream(bais);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                byte[] buf = new byte[(int) ze.getSize()];
                zis.read(buf);
                if (ze.getName().equals("pub.key.abe")) {
                    pubKeyABE = buf;
                } else if (ze.getName().equals("sym.key.abe")) {
                    symKeyArray = buf;
                } else if (ze.getName().equals(mainFileName + ".ciph")) {
                    mainf = buf;
                }
            }
            InputStream mainFileStream = new ByteArrayInputStream(mainf);
            symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));
            SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, false);
            if (!(outPath.endsWith("/") || outPath.endsWith("\\"))) {
                outPath += File.separator;
            }
            SymmetricAlg.decrypt(symCipher, mainFileStream, outPath + mainFileName + ".ciph");
            mainFileStream.close();
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Realiza el cifrado del documento.
     *
     * @param inputFilePath Archivo que se desea cifrar.
     * @param keyRingPath Ruta donde se encuentra el keystore con la llave
     * privada de clave asimétrica
     * @param passwd Contraseña del keystore y de entrada dentro del keystore
     * @param policy Politica
     * @param metadata Metadatos
     * @param anotations Anotaciones
     * @param outPath Ruta de salida
     * @param out Salida
     * @param salida DEBUG - Reporta los resultados en un lugar distinto a out.
     */
    public static void doCrypt(String inputFilePath, String keyRingPath, char[] passwd,
            String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out,
            int i, ArrayList<String> salida) {
        ZipFile2 keys;
        File file = new File(inputFilePath);
        File keyringFile = new File(keyRingPath);
        // The keyring's alias also names the first comment directory, com_1_alias, under which the
        // author's signature is stored.
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        // Cargar keyring
        byte[] abePublic;
        Key priKey;
        byte[] cert;
        // The ABE public key, the private key and the certificate all come from the keyring, with
        // a separate keystore stream taken for each read.
        try {
            keys = new ZipFile2(keyringFile);
            abePublic = keys.getEntryByteArray(alias + ".abe.pub");
            // Cargar llave privada del keyring
            priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
            // Carga el certificado
            cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
        } catch (Exception ex) {
            // Any failure while loading keys is logged and ends the method without creating a
            // package.
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        long t1, t2;
        // Algoritmo de cifrado
        SecretKey key;
        // KEY_GENERATION times key creation together with building the symmetric cipher, the
        // signing cipher and the signer.
        t1 = System.currentTimeMillis();
        try {
            key = SymmetricAlg.generateSymmKey(CrypAlg.Symmetric.AES_128);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        Cipher symCipher = SymmetricAlg.initCipher(key, CrypAlg.Symmetric.AES_128, new SecureRandom(), null, true);
        // Firmador
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        SignsAlg signsAlg;
        try {
            signsAlg = new SignsAlg(asymCipher);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        t2 = System.currentTimeMillis();
        salida.add("CRYPT,KEY_GENERATION," + (t2 - t1));
        ZipFile2 outZip = null;
        try {
            // The package is written as outPath/<input name>.zip, e.g. "/out/a.pdf.zip" with main
            // entry "a.pdf.ciph", which matches the name doDecrypt and doCheckFile derive from the
            // package name.
            File outa = new File(outPath, file.getName() + ".zip");
            outZip = new ZipFile2(outa);
            FileChannel fch = outZip.addFile2(file.getName() + ".ciph", "/");
            // Filled by SymmetricAlg.encrypt; as reported below, index 0 is cipher time, 1 signing
            // time, 2 read time and 3 write time, all in milliseconds.
            long[] times = new long[4];
            // Cifra mediante cifrador simetrico, cifrador asimetrico y firmador
            if (!SymmetricAlg.encrypt(symCipher, file, fch, signsAlg, times)) {
                return;
            }
            t1 = System.currentTimeMillis();
            // The annotation uses the same cipher and key as the document, so the single CP-ABE
            // protected key opens both.
            byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(anotations));
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,READ," + times[2]);
            salida.add("CRYPT,CIPHER," + (t2 - t1 + times[0]));
            salida.add("CRYPT,WRITE," + times[3]);
            // Firma la anotación
            byte[] sign;
            try {
                t1 = System.currentTimeMillis();
                // The signer already received data from encrypt; updating it with the encrypted
                // annotation makes one signature cover the main entry's material followed by that
                // annotation.
                signsAlg.update(Utils.byteArrayToInputStream(ciphAnotation));
                sign = signsAlg.getSign();
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,SIGN," + (t2 - t1 + times[1]));
            } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            } catch (IOException | NoSuchAlgorithmException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            // Cifra la llave con las politicas
            byte[] ciphKey;
            try {
                t1 = System.currentTimeMillis();
                // The array from getSecretKeyArray, built from the key and the cipher, is what
                // CP-ABE protects under the policy; readers restore both the key and the IV from
                // it after decryption.
                ciphKey = CPABEAlg.encrypt(Utils.byteArrayToInputStream(abePublic), policy, Utils.byteArrayToInputStream(SymmetricAlg.getSecretKeyArray(key, symCipher)));
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,CPABE-CRYPT," + (t2 - t1));
            } catch (Exception ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            // Agrega los archivos al zip
            t1 = System.currentTimeMillis();
            // Readers look these entries up by exactly these names, so changing one requires
            // matching changes in doDecrypt, doAddAnotation and getMainDocument.
            outZip.addFile(Utils.byteArrayToInputStream(ciphKey), "sym.key.abe", "/");
            outZip.addFile(Utils.byteArrayToInputStream(abePublic), "pub.key.abe", "/");
            outZip.addFile(Utils.byteArrayToInputStream(metadata), "metadata", "/");
            // The author's comment always becomes directory 1; doAddAnotation numbers later
            // comments from the directory count.
            outZip.addFile(Utils.byteArrayToInputStream(ciphAnotation), "anotation", "/com_1_" + alias + "/");
            outZip.addFile(Utils.byteArrayToInputStream(sign), "sign", "/com_1_" + alias + "/");
            outZip.addFile(Utils.byteArrayToInputStream(cert), "cert", "/com_1_" + alias + "/");
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,ADD_PACKAGE," + (t2 - t1));
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            t1 = System.currentTimeMillis();
            if (outZip != null) {
                outZip.close();
            }
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,WRITE_DISK," + (t2 - t1));
            keys.close();
        }
        // t1 and t2 are unchanged since the finally block, so PACKAGE repeats the WRITE_DISK
        // interval.
        salida.add("CRYPT,PACKAGE," + (t2 - t1));
    }

    /**
     * Cifra el archivo escribiendo el resultado en el zip mediante un
     * OutputStream.
     *
     * @param inputFilePath Archivo que se desea cifrar.
     * @param keyRingPath Ruta donde se encuentra el keystore con la llave
     * privada de clave asimétrica
     * @param passwd Contraseña del keystore y de entrada dentro del keystore
     * @param policy Politica
     * @param metadata Metadatos
     * @param anotations Anotaciones
     * @param outPath Ruta de salida
     * @param out Salida
     * @param salida DEBUG - Reporta los resultados en un lugar distinto a out.
     */
    public static void doCrypt2(String inputFilePath, String keyRingPath, char[] passwd,
            String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out,
            int i, ArrayList<String> salida) {
        ZipFile2 keys;
        File file = new File(inputFilePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        // Cargar keyring
        byte[] abePublic;
        Key priKey;
        byte[] cert;
        try {
            keys = new ZipFile2(keyringFile);
            abePublic = keys.getEntryByteArray(alias + ".abe.pub");
            // Cargar llave privada del keyring
            priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
            // Carga el certificado
            cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        long t1, t2;
        // Algoritmo de cifrado
        SecretKey key;
        t1 = System.currentTimeMillis();
        try {
            key = SymmetricAlg.generateSymmKey(CrypAlg.Symmetric.AES_128);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        Cipher symCipher = SymmetricAlg.initCipher(key, CrypAlg.Symmetric.AES_128, new SecureRandom(), null, true);
        // Firmador
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        SignsAlg signsAlg;
        try {
            signsAlg = new SignsAlg(asymCipher);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        t2 = System.currentTimeMillis();
        salida.add("CRYPT,KEY_GENERATION," + (t2 - t1));
        ZipFile2 outZip = null;
        try {
            File outa = new File(outPath, file.getName() + ".zip");
            outZip = new ZipFile2(outa);
            // Differs from doCrypt in writing through an OutputStream returned by addFile rather
            // than a FileChannel.
            OutputStream fch = outZip.addFile(file.getName() + ".ciph", "/");
            long[] times = new long[4];
            // Cifra mediante cifrador simetrico, cifrador asimetrico y firmador
            if (SymmetricAlg.encrypt(symCipher, file, fch, signsAlg, times) < 0) {
                return;
            }
            t1 = System.currentTimeMillis();
            byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(anotations));
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,READ," + times[2]);
            salida.add("CRYPT,CIPHER," + (t2 - t1 + times[0]));
            salida.add("CRYPT,WRITE," + times[3]);
            // Firma la anotación
            byte[] sign;
            try {
                t1 = System.currentTimeMillis();
                signsAlg.update(Utils.byteArrayToInputStream(ciphAnotation));
                sign = signsAlg.getSign();
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,SIGN," + (t2 - t1 + times[1]));
            } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            } catch (IOException | NoSuchAlgorithmException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            // Cifra la llave con las politicas
            byte[] ciphKey;
            try {
                t1 = System.currentTimeMillis();
                ciphKey = CPABEAlg.encrypt(Utils.byteArrayToInputStream(abePublic), policy, Utils.byteArrayToInputStream(SymmetricAlg.getSecretKeyArray(key, symCipher)));
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,CPABE-CRYPT," + (t2 - t1));
            } catch (Exception ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
            // Agrega los archivos al zip
            t1 = System.currentTimeMillis();
            outZip.addFile(Utils.byteArrayToInputStream(ciphKey), "sym.key.abe", "/");
            outZip.addFile(Utils.byteArrayToInputStream(abePublic), "pub.key.abe", "/");
            outZip.addFile(Utils.byteArrayToInputStream(metadata), "metadata", "/");
            outZip.addFile(Utils.byteArrayToInputStream(ciphAnotation), "anotation", "/com_1_" + alias + "/");
            outZip.addFile(Utils.byteArrayToInputStream(sign), "sign", "/com_1_" + alias + "/");
            outZip.addFile(Utils.byteArrayToInputStream(cert), "cert", "/com_1_" + alias + "/");
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,ADD_PACKAGE," + (t2 - t1));
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            // Unlike doCrypt, an IOException ends the method here, and no PACKAGE line is added.
            return;
        } finally {
            t1 = System.currentTimeMillis();
            if (outZip != null) {
                outZip.close();
            }
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,WRITE_DISK," + (t2 - t1));
            keys.close();
        }
    }

    /**
     * Cifra el archivo y construye el paquete zip en memoria, sin compresión.
     *
     * @param inputFilePath Archivo que se desea cifrar.
     * @param keyRingPath Ruta donde se encuentra el keystore con la llave
     * privada de clave asimétrica
     * @param passwd Contraseña del keystore y de entrada dentro del keystore
     * @param policy Politica
     * @param metadata Metadatos
     * @param anotations Anotaciones
     * @param outPath Ruta de salida
     * @param out Salida
     * @param salida DEBUG - Reporta los resultados en un lugar distinto a out.
     * @return Retorna un ByteArrayOutputStream, o null si ocurre un error
     */
    public static ByteArrayOutputStream doCrypt3(String inputFilePath, String keyRingPath, char[] passwd,
            String policy, byte[] metadata, byte[] anotations, String outPath, PrintStream out,
            ArrayList<String> salida) {
        ZipFile2 keys;
        File file = new File(inputFilePath);
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        byte[] abePublic;
        Key priKey;
        byte[] cert;
        try {
            keys = new ZipFile2(keyringFile);
            abePublic = keys.getEntryByteArray(alias + ".abe.pub");
            // Cargar llave privada del keyring
            priKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
            // Carga el certificado
            cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        long t1, t2;
        // Algoritmo de cifrado
        SecretKey key;
        t1 = System.currentTimeMillis();
        try {
            key = SymmetricAlg.generateSymmKey(CrypAlg.Symmetric.AES_128);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        Cipher symCipher = SymmetricAlg.initCipher(key, CrypAlg.Symmetric.AES_128, new SecureRandom(), null, true);
        // Firmador
        Cipher asymCipher = AsymmetricAlg.initCryptCipher(priKey, Constants.asymAlg, new SecureRandom());
        SignsAlg signsAlg;
        try {
            signsAlg = new SignsAlg(asymCipher);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        t2 = System.currentTimeMillis();
        salida.add("CRYPT,KEY_GENERATION," + (t2 - t1));
        try {
            // Initial capacity is the input size plus 2%, so a 1,000,000-byte file starts with
            // 1,020,000 bytes; the stream still grows past that if needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) (file.length() * 1.02));

            // Level 0 makes the deflater store entries without compressing them, which spares the
            // CPU time compression would cost on ciphertext.
            ZipOutputStream zos = new ZipOutputStream(baos);
            zos.setLevel(0);
            // Entry names here carry no leading "/", the form getMainDocument matches when it
            // reads a package with ZipInputStream.
            zos.putNextEntry(new ZipEntry(file.getName() + ".ciph"));
            long[] times = new long[4];
            // Cifra mediante cifrador simetrico, cifrador asimetrico y firmador
            if (SymmetricAlg.encrypt(symCipher, file, zos, signsAlg, times) < 0) {
                return null;
            }
            // Each entry must be closed before the next putNextEntry, and the signer already holds
            // the main entry's material for the final signature.
            zos.closeEntry();
            System.gc();
            t1 = System.currentTimeMillis();
            byte[] ciphAnotation = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(anotations));
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,READ," + times[2]);
            salida.add("CRYPT,CIPHER," + (t2 - t1 + times[0]));
            salida.add("CRYPT,WRITE," + times[3]);
            // Firma la anotación
            byte[] sign;
            try {
                t1 = System.currentTimeMillis();
                signsAlg.update(Utils.byteArrayToInputStream(ciphAnotation));
                sign = signsAlg.getSign();
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,SIGN," + (t2 - t1 + times[1]));
            } catch (FileNotFoundException | UnsupportedEncodingException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (IOException | NoSuchAlgorithmException ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            // Cifra la llave con las politicas
            byte[] ciphKey;
            try {
                t1 = System.currentTimeMillis();
                ciphKey = CPABEAlg.encrypt(Utils.byteArrayToInputStream(abePublic), policy, Utils.byteArrayToInputStream(SymmetricAlg.getSecretKeyArray(key, symCipher)));
                t2 = System.currentTimeMillis();
                salida.add("CRYPT,CPABE-CRYPT," + (t2 - t1));
            } catch (Exception ex) {
                Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
            // Agrega los archivos al zip
            t1 = System.currentTimeMillis();
            zos.putNextEntry(new ZipEntry("sym.key.abe"));
            zos.write(ciphKey);
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("pub.key.abe"));
            zos.write(abePublic);
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("metadata"));
            zos.write(metadata);
            zos.closeEntry();

            // The directory is encoded in the entry name, "com_1_alias/anotation", which
            // getMainDocument splits at the first "/".
            zos.putNextEntry(new ZipEntry("com_1_" + alias + "/" + "anotation"));
            zos.write(ciphAnotation);
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("com_1_" + alias + "/" + "sign"));
            zos.write(sign);
            zos.closeEntry();

            zos.putNextEntry(new ZipEntry("com_1_" + alias + "/" + "cert"));
            zos.write(cert);
            zos.closeEntry();

            // Closing writes the zip's central directory into baos; the bytes are a complete
            // archive only after this call.
            zos.close();
            t2 = System.currentTimeMillis();
            salida.add("CRYPT,ADD_PACKAGE," + (t2 - t1));
            // The caller receives the whole package in memory and decides where to write it.
            return baos;
        } catch (IOException ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            // Runs on every path after the keyring was opened, including the early null returns.
            keys.close();
        }
    }

    /**
     * Unwraps an ABE private key file that doGenPrivAbe encrypted for this user, writes the plain
     * key next to it and deletes the encrypted file. With a null alias, the keyring file name up
     * to its last dot is used.
     */
    public static File doGetPrivateABE(String keyringPath, String alias, char[] passwd, String abeKeyPath) throws IOException, Exception {
        File keyringFile = new File(keyringPath);
        if (alias == null) {
            alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        }
        ZipFile2 keys;
        keys = new ZipFile2(keyringFile);
        // The RSA private key is read first and the keyring closed before the key file is touched.
        Key privKey = AsymmetricAlg.readPrivateKeyFromKeyStore(keys.getEntryStream(alias + ".jks"), passwd, alias);
        keys.close();
        byte[] readed = Utils.readBytesFromFile(abeKeyPath);
        ByteArrayInputStream is = new ByteArrayInputStream(readed);
        DataInputStream dis = new DataInputStream(is);
        // Layout of the encrypted file: an int length N read by readInt as big-endian, N bytes of
        // the wrapped symmetric key, then the symmetric ciphertext of the ABE key up to the end.
        int size = dis.readInt();
        byte[] secKeyBuff = new byte[size];
        dis.read(secKeyBuff);
        // Unwrapping with the private key gives one array from which both the AES key and the IV
        // are restored.
        Cipher asym = AsymmetricAlg.initDecryptCipher(privKey, Constants.asymAlg);
        secKeyBuff = AsymmetricAlg.decrypt(asym, secKeyBuff);
        SecretKey secKey = SymmetricAlg.restoreSecretKey(secKeyBuff, Constants.symAlg);
        byte[] iv = SymmetricAlg.restoreIVArray(secKeyBuff, Constants.symAlg);
        Cipher sym = SymmetricAlg.initCipher(secKey, Constants.symAlg, null, iv, false);
        // The remainder of the same DataInputStream is decrypted, so the length field and wrapped
        // key must already have been read.
        byte[] abeKey = SymmetricAlg.decrypt(sym, dis);
        // Drops the last five characters, ".ciph": "ana.abe.priv.ciph" becomes "ana.abe.priv".
        File fout = new File(abeKeyPath.substring(0, abeKeyPath.length() - 5));
        Utils.writeArryToFile(fout.getAbsolutePath(), abeKey);
        new File(abeKeyPath).delete();
        return fout;
    }

    /**
     * Issues a CP-ABE private key for an attribute set from the keyring's master and public keys.
     * With a readable certificate the key is wrapped for that certificate's owner; otherwise it is
     * written in plain form.
     */
    public static void doGenPrivAbe(String keyringPath, String attributes, String certFile, String outPath, PrintStream out) throws Exception {
        File keyringFile = new File(keyringPath);
        // The output file is named after the keyring's own alias, not after the certificate's
        // owner.
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        PublicKey key = null;
        // A missing path or a nonexistent file both leave key null, which selects the unwrapped
        // output.
        if (certFile != null) {
            File f = new File(certFile);
            if (f.exists()) {
                key = AsymmetricAlg.readPublicKeyFromCert(new FileInputStream(f));
            }
        }
        ZipFile2 keys;
        keys = new ZipFile2(keyringFile);
        byte[] pubAbe = keys.getEntryByteArray(alias + ".abe.pub");
        byte[] mastAbe = keys.getEntryByteArray(alias + ".abe.master");
        // The master and public ABE keys together produce a private key for the given attributes.
        byte[] privKeyABE = CPABEAlg.getPrivateKey(Utils.byteArrayToInputStream(mastAbe), Utils.byteArrayToInputStream(pubAbe), attributes);
        if (key != null) {
            // Hybrid wrap: a fresh AES key encrypts the ABE key, and the recipient's public key
            // encrypts the AES key and IV array produced by getSecretKeyArray.
            SecretKey keySym = SymmetricAlg.generateSymmKey(Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(keySym, Constants.symAlg, new SecureRandom(), null, true);
            privKeyABE = SymmetricAlg.encrypt(symCipher, Utils.byteArrayToInputStream(privKeyABE));
            Cipher ciph = AsymmetricAlg.initCryptCipher(key, Constants.asymAlg, new SecureRandom());
            byte[] privKey2 = AsymmetricAlg.encryp(ciph, SymmetricAlg.getSecretKeyArray(keySym, symCipher));
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // A length field comes first so doGetPrivateABE knows where the wrapped key ends and
            // the ciphertext begins.
            dos.write(Utils.intToBytes(privKey2.length));
            dos.write(privKey2);
            dos.write(privKeyABE);
            // outPath is joined by plain concatenation, so it needs a trailing separator: "keys/"
            // with alias "ana" gives "keys/ana.abe.priv.ciph".
            Utils.writeArryToFile(outPath + alias + ".abe.priv.ciph", os.toByteArray());
        } else {
            Utils.writeArryToFile(outPath + alias + ".abe.priv", privKeyABE);
        }
        keys.close();
    }

    /**
     * Genera el keystore con la clave privada de entrada con alias alias.
     *
     * @param alias Alias de la entrada
     * @param passwd Contraseña del keystore y de entrada dentro de keystore
     * @param outPath Ruta donde se creara el keystore
     * @param dname Distinguished Name a ser utilizado en el certificado.
     * @param out Salida.
     * @throws IOException Mal manejo de archivos
     * @throws Exception
     */
    public static void doKeyGen(String alias, char[] passwd, String outPath, String dname, PrintStream out) throws Exception {
        // An existing directory is used in canonical form, an existing file is replaced by its
        // parent, and any other path is used as written.
        File f = new File(outPath);
        if (f.exists() && f.isDirectory()) {
            outPath = f.getCanonicalPath();
        } else if (f.exists() && f.isFile()) {
            outPath = f.getParent();
        }
        // Example: outPath "/tmp" and alias "ana" give the base "/tmp/ana", from which ana.jks,
        // ana.csr, ana.abe.master, ana.abe.pub and ana.keyring are derived.
        outPath += File.separator + alias;
        // Each option and its value is a separate array element, so Runtime.exec passes a subject
        // name containing spaces to keytool as one argument.
        ArrayList<String> com = new ArrayList<>();
        com.add("keytool");
        com.add("-genkey");
        com.add("-alias");
        com.add(alias);
        com.add("-keyalg");
        com.add("RSA");
        com.add("-keysize");
        com.add("2048");
        com.add("-sigalg");
        com.add("SHA512WithRSA");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        com.add("-keystore");
        com.add(outPath + ".jks");
        com.add("-dname");
        com.add(dname);
        // A non-zero exit copies keytool's standard output and then its error output to out and
        // stops, so later steps never see a half-built keystore.
        Process p = Runtime.getRuntime().exec(com.toArray(new String[0]));
        if (p.waitFor() != 0) {
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            is = p.getErrorStream();
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            return;
        }
        /**
         * Generar CSR *
         */
        com.clear();
        com.add("keytool");
        com.add("-certreq");
        com.add("-alias");
        com.add(alias);
        com.add("-file");
        com.add(outPath + ".csr");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        com.add("-keystore");
        com.add(outPath + ".jks");
        p = Runtime.getRuntime().exec(com.toArray(new String[0]));
        if (p.waitFor() != 0) {
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            is = p.getErrorStream();
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            return;
        }
        // Generar las llaves de abe
        CPABEAlg.genMasterAndPublicKeys(outPath + ".abe.master", outPath + ".abe.pub");
        File keystore = new File(outPath + ".jks");
        File abeMaster = new File(outPath + ".abe.master");
        File abePublic = new File(outPath + ".abe.pub");
        try {
            // The keyring is base.keyring, holding the keystore and both ABE keys at its root,
            // which the other handlers read by alias.
            ZipFile2 zip2 = new ZipFile2(outPath + ".keyring");
            zip2.addFile(keystore, "/");
            zip2.addFile(abeMaster, "/");
            zip2.addFile(abePublic, "/");
            zip2.close();
        } catch (IOException ex) {
        }
        // The loose copies are removed once packed; only the CSR stays behind.
        keystore.delete();
        abeMaster.delete();
        abePublic.delete();
    }

    /**
     * Asks the server to sign a certificate request and saves the result as outPath/<request
     * name>.cer. The credentials file is read whole as the keystore bytes, so here it must be a
     * bare keystore rather than a zip keyring.
     */
    private void doSignServer(String server, String aliasCA, String requestPath, String keyRingPath, char[] passwd,
            String dname, String validity, String outPath, PrintStream out) throws IOException, Exception {
        File file = new File(requestPath);
        File keyringFile = new File(keyRingPath);
        // The request file name up to its last dot names the output: "ana.csr" gives "ana.cer".
        String alias = file.getName().substring(0, file.getName().lastIndexOf("."));
        byte[] jks = Utils.readBytesFromFile(keyringFile.getAbsolutePath());
        Connection con = new Connection(server, 8443, jks, passwd);
        byte[] certBytes = con.signCert(file, aliasCA, passwd, dname, validity);
        if (certBytes != null) {
            // The output path is joined by plain concatenation, so outPath needs a trailing
            // separator.
            Utils.writeArryToFile(outPath + alias + ".cer", certBytes);
            // The request file is deleted only after a certificate was returned and written.
            file.delete();
        } else {
            out.println("error");
        }
    }

    /**
     * Firma la solicitud de certificado con la PKI, la cual debe estar en el
     * keystore.
     *
     * @param CACertPath Ruta del keystore de la autoridad de certificación.
     * @param alias Alias de la entrada en el keystore
     * @param passwd Contraseña del keystore y de entrada dentro del keystore
     * @param userRequestPath Ruta del archivo CSR con la solicitud de
     * certificado
     * @param dname Distinguished Name a ser utilizado en el certificado.
     * @param validity Validez del certificado en días.
     * @param outPath Ruta donde se guardará el certificado generado.
     * @param out Salida.
     * @throws IOException Mal manejo de archivos
     * @throws Exception
     */
    public void doSign(String CACertPath, String alias, char[] passwd, String userRequestPath, String dname,
            String validity, String outPath, PrintStream out) throws Exception {
        // Same path rules as doKeyGen, after which a separator is always appended.
        File f2 = new File(outPath);
        if (f2.exists() && f2.isDirectory()) {
            outPath = f2.getCanonicalPath();
        } else if (f2.exists() && f2.isFile()) {
            outPath = f2.getParent();
        }
        outPath += File.separator;
        // Obtener el alias del usuario
        File f = new File(userRequestPath);
        // Every ".csr" in the file name is removed: "ana.csr" gives "ana".
        String userAlias = f.getName().replace(".csr", "");
        ArrayList<String> com = new ArrayList<>();
        /**
         * Generar certificado con KeyTool *
         */
        com.add("-gencert");
        com.add("-sigalg");
        com.add("SHA512WithRSA");
        com.add("-keystore");
        com.add(CACertPath);
        com.add("-alias");
        com.add(alias);
        com.add("-infile");
        com.add(userRequestPath);
        com.add("-outfile");
        com.add(outPath + userAlias + ".cer");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        com.add("-validity");
        com.add(validity);
        com.add("-dname");
        com.add(dname);
        com.add("-serial");
        // nextInt(Integer.MAX_VALUE - 1) gives 0 to 2147483645, so the serial is 1 to 2147483646
        // and fits a positive int, written in hex: 255 becomes "ff".
        com.add(Integer.toHexString(1 + new SecureRandom().nextInt(Integer.MAX_VALUE - 1)));
        KeyTool.main(com.toArray(new String[0]));
        // Exportar el certificado de la CA
        com.clear();
        com.add("-export");
        com.add("-keystore");
        com.add(CACertPath);
        com.add("-alias");
        com.add(alias);
        com.add("-file");
        com.add(outPath + "CA.cer");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        KeyTool.main(com.toArray(new String[0]));
        // The request file is removed after both keytool runs.
        f.delete();
    }

    /**
     * Importa el certificado cacert y usercert al keystore.
     *
     * @param keysPath Ruta donde se encuentra el keystore
     * @param alias Alias de la entrada en el keystore
     * @param passwd Contraseña del keystore y de entrada dentro del keystore
     * @param CACertPath Ruta del archivo de certificado de la autoridad de
     * certificación.
     * @param userCertPath Ruta del archivo de certificado de usuario.
     * @param out Salida.
     * @throws IOException Mal manejo de archivos o ficheros corrompidos.
     * @throws Exception Contraseña mala o argumentos mal pasados
     */
    public static void doImportCert(String keysPath, String alias, char[] passwd, String CACertPath,
            String userCertPath, PrintStream out) throws Exception {
        // Same path rules as doKeyGen; the keyring is then expected at keysPath/alias.keyring.
        File f = new File(keysPath);
        if (f.exists() && f.isDirectory()) {
            keysPath = f.getCanonicalPath();
        } else if (f.exists() && f.isFile()) {
            keysPath = f.getParent();
        }
        keysPath += File.separator;
        // cargar keyring desde zip
        ZipFile2 zip = new ZipFile2(keysPath + alias + ".keyring");
        // abrir el keystore
        byte[] jks = zip.getEntryByteArray(alias + ".jks");
        zip.close();
        // keytool works on files, so the keystore is copied out of the keyring to
        // keysPath/alias.jks for the two imports.
        Utils.writeArryToFile(keysPath + alias + ".jks", jks);
        ArrayList<String> com = new ArrayList<>();
        // Importar certificado CA root
        com.add("keytool");
        com.add("-importcert");
        com.add("-noprompt");
        com.add("-keystore");
        com.add(keysPath + alias + ".jks");
        com.add("-file");
        com.add(CACertPath);
        com.add("-alias");
        // The CA certificate is stored under the fixed alias "CAroot"; a failure here is printed
        // but the user import still runs.
        com.add("CAroot");
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        Process p = Runtime.getRuntime().exec(com.toArray(new String[0]));
        if (p.waitFor() != 0) {
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            is = p.getErrorStream();
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
        }
        // Importar certificado del cliente
        com.clear();
        com.add("keytool");
        com.add("-importcert");
        com.add("-noprompt");
        com.add("-keystore");
        com.add(keysPath + alias + ".jks");
        com.add("-file");
        com.add(userCertPath);
        com.add("-alias");
        com.add(alias);
        com.add("-keypass");
        com.add(new String(passwd));
        com.add("-storepass");
        com.add(new String(passwd));
        // Importing under the key's own alias attaches the signed certificate to the existing key
        // entry; on failure the output is printed and the temporary keystore removed with the
        // keyring unchanged.
        p = Runtime.getRuntime().exec(com.toArray(new String[0]));
        if (p.waitFor() != 0) {
            InputStream is = p.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            is = p.getErrorStream();
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                out.println(line);
            }
            new File(keysPath + alias + ".jks").delete();
            return;
        }
        // guardar llave en el zip
        File keystore = new File(keysPath + alias + ".jks");
        File clienCert = new File(userCertPath);
        File CAcert = new File(CACertPath);
        File clienRquest = new File(keysPath + alias + ".csr");
        // On success the updated keystore replaces the entry in the keyring, and the temporary
        // keystore, both certificate files and the CSR are deleted.
        ZipFile2 zip2 = new ZipFile2(keysPath + alias + ".keyring");
        zip2.replaceEntry(new FileInputStream(keystore), alias + ".jks", "/");
        zip2.close();
        keystore.delete();
        clienCert.delete();
        CAcert.delete();
        clienRquest.delete();
    }

    /**
     * Exporta el certificado contenido en el keystore o Keyring.
     *
     * @param keyringPath Ruta donde se encuentra el keystore
     * @param alias Alias de la entrada en el keystore
     * @param passwd Contraseña del keystore y de entrada dentro del keystore
     * @param outPath Ruta donde se guardará el certificado
     */
    public void doExportPublicCert(String keyringPath, String alias, char[] passwd, String outPath) {
        // Writes the certificate stored under alias to outPath + alias + ".cer" by plain
        // concatenation; with a null alias the keyring name up to its last dot is used, and
        // failures are only logged.
        File keyringFile = new File(keyringPath);
        if (alias == null) {
            alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        }
        ZipFile2 keys;
        try {
            keys = new ZipFile2(keyringFile);
            byte[] cert = AsymmetricAlg.getPublicCertificate(keys.getEntryStream(alias + ".jks"), passwd, alias);
            Utils.writeArryToFile(outPath + alias + ".cer", cert);
        } catch (Exception ex) {
            Logger.getLogger(TClientComments.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Revisa la integridad de archivos cifrados.
     *
     * @param filePath Ruta del archivo cifrado que se desea revisar
     * @param out Salida.
     * @return true si la firma coincide con el contenido
     * @throws IOException Mal manejo de archivos o ficheros corrompidos.
     * @throws Exception Contraseña mala o argumentos mal pasados
     */
    public static boolean doCheckFile(String filePath, PrintStream out) throws IOException, NoSuchAlgorithmException, Exception {
        File file = new File(filePath);
        ZipFile2 in = new ZipFile2(file);
        String mainFileName = file.getName().substring(0, file.getName().lastIndexOf("."));
        // The main entry comes first, then every comment's annotation in listing order, which is
        // the order doAddAnotation signs in.
        ArrayList<String> dirs = in.getDir("/", true);
        ArrayList<InputStream> is = new ArrayList<>();
        is.add(in.getEntryStream(mainFileName + ".ciph"));
        for (String name : dirs) {
            is.add(in.getEntryStream(name + "anotation"));
        }
        InputStream full = new SequenceInputStream(Collections.enumeration(is));
        // A SHA-512 digest is computed over the whole concatenated stream.
        byte[] hash = DigestAlg.getSHA(CrypAlg.Hash.SHA_512, full);
        // Only the last directory of the listing is checked: its certificate supplies the public
        // key and its sign entry the signature.
        Key pubKey = AsymmetricAlg.readPublicKeyFromCert(in.getEntryStream(dirs.get(dirs.size() - 1) + "cert"));
        // Decrypting the signature with the signer's public key recovers the digest that was
        // signed, which must equal the one just computed.
        Cipher asymCipher = AsymmetricAlg.initDecryptCipher(pubKey, CrypAlg.Asymmetric.RSA_1024);
        byte[] sha2 = AsymmetricAlg.decrypt(asymCipher, in.getEntryByteArray(dirs.get(dirs.size() - 1) + "sign"));
        // The result is both printed and returned, so callers can use it without parsing the
        // output.
        boolean eq = DigestAlg.isEqual(hash, sha2);
        out.print(eq);
        in.close();
        return eq;
    }

    public static void doCheckFile(String filePath, String server, String keyRingPath, char[] passwd, String mode, PrintStream out) throws Exception {
        // With no mode the check runs as "hash"; mode names are compared through the collator, so
        // letter case does not matter.
        if (mode == null) {
            mode = "hash";
        }
        File keyringFile = new File(keyRingPath);
        String alias = keyringFile.getName().substring(0, keyringFile.getName().lastIndexOf("."));
        ZipFile2 zipKeys = new ZipFile2(keyringFile);
        byte[] jks = zipKeys.getEntryByteArray(alias + ".jks");
        zipKeys.close();
        File file = new File(filePath);
        ZipFile2 in = new ZipFile2(file);
        // The serial comes from the first directory in the listing's certificate.
        // BigInteger.intValue keeps only the low 32 bits, which preserves serials issued by doSign
        // since they fit an int.
        ArrayList<String> dirs = in.getDir("/", true);
        InputStream ownerCert = in.getEntryStream(dirs.get(0) + "cert");
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) cf.generateCertificate(ownerCert);
        int serial = cert.getSerialNumber().intValue();
        in.close();
        // hash mode computes the same digest as the local check and sends it, so the server gets
        // the digest along with the file.
        if (TClientComments.collator.compare(mode, "hash") == 0) {
            in = new ZipFile2(file);
            String mainFileName = file.getName().substring(0, file.getName().lastIndexOf("."));
            ArrayList<InputStream> is = new ArrayList<>();
            is.add(in.getEntryStream(mainFileName + ".ciph"));
            for (String name : dirs) {
                is.add(in.getEntryStream(name + "anotation"));
            }
            InputStream full = new SequenceInputStream(Collections.enumeration(is));
            byte[] hash = DigestAlg.getSHA(CrypAlg.Hash.SHA_512, full);
            Connection con = new Connection(server, 8443, jks, passwd);
            String res = con.checkSign(file, hash, mode, serial);
            in.close();
            out.println(res);
        } else if (TClientComments.collator.compare(mode, "file") == 0) {
            Connection con = new Connection(server, 8443, jks, passwd);
            String res = con.checkSign(file, null, mode, serial);
            out.println(res);
        } else {
            throw new Exception("Unknow mode");
        }
    }

    /**
     * Descifra los datos del documento y devuelve una lista de los usuarios y
     * sus comentarios/anotaciones asociados.
     *
     * @param ciphFilePath Ruta del archivo cifrado
     * @param privABEKeyPath Ruta de la llave privada bajo esquema ABE
     * @return Lista con los usuarios/anotaciones.
     * @throws IOException Mal manejo de archivos o ficheros corrompidos.
     * @throws Exception Contraseña mala o argumentos mal pasados
     */
    public static ArrayList<Item> getMainDocument(String ciphFilePath, String privABEKeyPath) throws IOException, Exception {
        ArrayList<Item> data = new ArrayList<>();
        HashMap<String, byte[]> certs = new HashMap<>();
        HashMap<String, byte[]> ciphAnnotations = new HashMap<>();
        File f = new File(ciphFilePath);
        String mainFileName = f.getName().substring(0, f.getName().lastIndexOf("."));
        // The whole package is loaded as bytes so ZipInputStream can read it in a single pass.
        FileInputStream fis = new FileInputStream(f);
        byte[] buffer = new byte[(int) f.length()];
        fis.read(buffer);
        fis.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        byte[] privKeyABE = Utils.readBytesFromFile(privABEKeyPath);
        byte[] pubKeyABE = null;
        byte[] symKeyArray = null;
        byte[] metadata = null;
        InputStream mainFileStream = null;
        byte[] buff;
        ZipInputStream zis = new ZipInputStream(bais);
        ZipEntry ze;
        // Entries are matched by exact names for the key and metadata entries and by path
        // fragments for comments, so entry order in the zip does not matter.
        while ((ze = zis.getNextEntry()) != null) {
            if (ze.getName().equals("pub.key.abe")) {
                pubKeyABE = getEntry(zis);
            } else if (ze.getName().equals("sym.key.abe")) {
                symKeyArray = getEntry(zis);
            } else if (ze.getName().equals("metadata")) {
                metadata = getEntry(zis);
            } else if (ze.getName().equals(mainFileName + ".ciph")) {
                // The buffer is sized from the bytes still unread in the whole archive, and the
                // entry is copied one byte at a time; pos then holds the true length for the
                // stream below.
                byte[] mainf = new byte[bais.available()];
                buff = new byte[1];
                int pos = 0;
                while (zis.read(buff) > 0) {
                    mainf[pos++] = buff[0];
                }
                mainFileStream = new ByteArrayInputStream(mainf, 0, pos);
            } else if (ze.getName().contains("/cert")) {
                certs.put(ze.getName().substring(0, ze.getName().indexOf("/")), getEntry(zis));
            } else if (ze.getName().contains("/anotation")) {
                ciphAnnotations.put(ze.getName().substring(0, ze.getName().indexOf("/")), getEntry(zis));
            }
        }
        // The document, both ABE entries, the metadata and at least one certificate must all be
        // present; otherwise the method throws "Error" before decrypting anything.
        if (!(mainFileStream == null || pubKeyABE == null || symKeyArray == null
                || metadata == null || certs.isEmpty())) {
            symKeyArray = CPABEAlg.decrypt(Utils.byteArrayToInputStream(privKeyABE), Utils.byteArrayToInputStream(pubKeyABE), Utils.byteArrayToInputStream(symKeyArray));
            SecretKey symKey = SymmetricAlg.restoreSecretKey(symKeyArray, Constants.symAlg);
            byte[] iv = SymmetricAlg.restoreIVArray(symKeyArray, Constants.symAlg);
            Cipher symCipher = SymmetricAlg.initCipher(symKey, Constants.symAlg, iv, false);
            // The list holds the decrypted "document" first, then "metadata", then one item per
            // comment.
            data.add(new Item("document", Utils.byteArrayToInputStream(SymmetricAlg.decrypt(symCipher, mainFileStream))));
            mainFileStream.close();
            data.add(new Item("metadata", Utils.byteArrayToInputStream(metadata)));
            // Comments come in HashMap order, not in their directory numbering, and each is
            // labelled with the common name of its certificate.
            for (String keys : certs.keySet()) {
                String key = CertsUtils.getCNFromCert(Utils.byteArrayToInputStream(certs.get(keys)));
                // Each certificate's annotation is looked up under the same directory key, so a
                // comment directory with a certificate but no annotation has nothing to decrypt.
                byte[] anotation = SymmetricAlg.decrypt(symCipher, Utils.byteArrayToInputStream(ciphAnnotations.get(keys)));
                data.add(new Item(key, Utils.byteArrayToInputStream(anotation)));
            }
        } else {
            throw new Exception("Error");
        }
        return data;
    }

    /**
     * Obtiene una entrada del stream zip del documento.
     *
     * @param zip Stream zip
     * @return Retorna un array de bytes con la entrada.
     * @throws IOException Mal manejo de archivo o ficheros corrompidos.
     */
    private static byte[] getEntry(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        byte[] buf = new byte[8192];
        int cant;
        while ((cant = zip.read(buf)) > 0) {
            out.write(buf, 0, cant);
        }
        return out.toByteArray();
    }

    /**
     * Construye el archivo de salida dentro del directorio indicado.
     *
     * @param outPath Directorio de salida
     * @param name Nombre del archivo
     * @return Archivo dentro de outPath
     * @throws IOException Si el nombre apunta fuera de outPath
     */
    private static File resolveOutputFile(String outPath, String name) throws IOException {
        // Both paths are made canonical, so ".." parts and links are resolved before comparing:
        // with outPath "/dl", the name "../x" resolves to "/x" and throws.
        File fileOut = new File(outPath, name);
        String basePath = new File(outPath, "").getCanonicalPath();
        // The trailing separator keeps a sibling such as "/dlx/a" from passing as inside "/dl".
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!fileOut.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name " + name);
        }
        return fileOut;
    }

    /**
     * Constructor default.
     */
    public TClientComments() {
        // Security.addProvider returns -1 and changes nothing when the provider is already
        // installed, so building several instances is harmless.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Any exception from parsing or from a handler leaves main uncaught, after the message
     * "Illegal.option." has been printed for a bad argument.
     */
    public static void main(String[] args) throws Exception {
        TClientComments client = new TClientComments();
        client.run(args, System.out);
    }

    /**
     * Runs the command with the given output stream, so tests can capture results in place of
     * standard output.
     */
    private void run(String[] args, PrintStream out) throws Exception {
        parseArgs(args, out);
    }
}
