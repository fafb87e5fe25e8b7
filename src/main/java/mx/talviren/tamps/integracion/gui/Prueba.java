/*
 * Runs operations of Client.jar as separate java processes. Each public method builds an argument
 * array of alternating flags and values and passes it to execCliente. execCliente starts the
 * child, echoes its merged output and waits for it to end. Every method except importCert first
 * prints the command, showing any password value as ****.
 */
package mx.talviren.tamps.integracion.gui;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import mx.talviren.tamps.client.TClient;

/**
 * 
 * This class runs the java client as a separate process for its operations.
 * 
 * <br/>
 * <br/>
 * 
 */
public class Prueba {
	/**
	 * The path is relative, so the child resolves it against the working directory it inherits
	 * from this process.
	 */
	private static final String RUTACLIENTE = "Client.jar";

	public static void main(String... args) throws Exception {
		new Prueba();
		new TClient();
	}

	public void sign(String fppca, Integer validez, String alias, String pass, String fcsr, String dname, String dout) {
		// Each value has its own array element, so a value containing spaces reaches the child as
		// a single argument. A null validez becomes the text "null".
		String[] process = { "java", "-jar", RUTACLIENTE, "-sign", "-keystore", fppca, "-validity",
				String.valueOf(validez), "-alias", alias, "-passwd", pass, "-request", fcsr, "-dname", dname, "-out",
				dout };
		// The replace matches " -passwd " followed by the password in the joined text. For
		// example, pass "abc" turns "-passwd abc -request" into "-passwd **** -request".
		System.out.println(String.join(" ", process).replace(" -passwd " + pass, " -passwd ****"));
		execCliente(process);
	}

	public void importCert(String alias, String keypath, String pass, String cacert, String usercert) {
		String[] process = { "java", "-jar", RUTACLIENTE, "-importcert", "-alias", alias, "-keyspath", keypath,
				"-passwd", pass, "-cacert", cacert, "-usercert", usercert };
		execCliente(process);
	}

	public void publicCert(String fkeyring, String alias, String pass, String dzpublic) {
		String[] process = { "java", "-jar", RUTACLIENTE, "-pubcert", "-keyring", fkeyring, "-alias", alias,
				"-passwd", pass, "-out", dzpublic };
		System.out.println(String.join(" ", process).replace(" -passwd " + pass, " -passwd ****"));
		execCliente(process);
	}

	public void keyGen(String us, String pa, String kdir) {
		String[] process = { "java", "-jar", RUTACLIENTE, "-keygen", "-alias", us, "-passwd", pa, "-path", kdir };
		System.out.println(String.join(" ", process).replace(" -passwd " + pa, " -passwd ****"));
		execCliente(process);
	}

	private void execCliente(String cmd) {
		// Splitting on runs of whitespace breaks any argument that contains spaces into pieces;
		// the array overload keeps each argument whole.
		execCliente(cmd.trim().split("\\s+"));
	}

	/**
	 * Standard and error output are read together, line by line, until the child closes them,
	 * and the child is waited for; exceptions are printed and callers get no result.
	 */
	private void execCliente(String[] cmd) {
		Process p = null;
		try {
			// Merging the error stream into standard output lets a single read loop drain both
			// streams, so the child cannot stall on an unread error pipe.
			p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				System.out.println(line);
			}
			in.close();
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void decryptFile(String file, String fabekey, String dout) {
		String[] process = { "java", "-jar", RUTACLIENTE, "-decrypt", "-file", file, "-abekey", fabekey, "-out",
				dout };
		System.out.println(String.join(" ", process));
		execCliente(process);
	}

	public void encryptFile(String file, String policies, String fkeyring, String pass, String dout) {
		String[] process = { "java", "-jar", RUTACLIENTE, "-crypt", "-file", file, "-policy", policies, "-keyring",
				fkeyring, "-passwd", pass, "-out", dout };
		System.out.println(String.join(" ", process).replace(" -passwd " + pass, " -passwd ****"));
		execCliente(process);
	}

	public void genPrivateKeys(String fkeyring, String attributes, String fzcer, String dout) {
		String[] process = { "java", "-jar", RUTACLIENTE, "-privabe", "-keyring", fkeyring, "-atributes", attributes,
				"-cert", fzcer, "-out", dout };
		System.out.println(String.join(" ", process));
		execCliente(process);
	}

	public void getPrivateABE(String fkeyring, String pass, String fabekey) {
		String[] process = { "java", "-jar", RUTACLIENTE, "-getprivabe", "-keyring", fkeyring, "-passwd", pass,
				"-abekey", fabekey };
		System.out.println(String.join(" ", process).replace(" -passwd " + pass, " -passwd ****"));
		execCliente(process);
	}
}
