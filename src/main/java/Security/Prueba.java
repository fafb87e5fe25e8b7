package Security;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Prueba {

    private static final String RUTACLIENTE = "Client.jar";

    public static void main(String... args) {
        Prueba abe = new Prueba();

        abe.genPrivateKeys("alice.keyring", "\"name:bob stu:studen  grp:101\"", "bob.cer", "./");
    }

    /**
     * @param fcsr Fichero con la petición de certificado (csr) generado de la
     * llamada al (NewCSR)
     * @param dname Se debe introducir el nombre de forma completa y correcta,
     * ya que se firmará sin revisión previa.
     */
    public void sign(String fppca, Integer validez, String alias,
            String pass, String fcsr, String dname, String dout) {
        String[] process = {"java", "-jar", RUTACLIENTE,
                "-sign", "-keystore", fppca, "-validity", String.valueOf(validez),
                "-alias", alias, "-passwd", pass, "-request", fcsr,
                "-dname", dname, "-out", dout};
        System.out.println(String.join(" ", process).replace(" -passwd " + pass, " -passwd ****"));
        execCliente(process);
    }

    /**
     * Importa el certificado firmado en .pem al almacen de certificados en un
     * session interactiva con el agente.
     *
     * @param keypath almacén de certificados.
     */
    public void importCert(String alias, String keypath, String pass,
            String cacert, String usercert) {
        String[] process = {"java", "-jar", RUTACLIENTE, "-importcert",
                "-alias", alias, "-keyspath", keypath,
                "-passwd", pass, "-cacert", cacert,
                "-usercert", usercert};
        execCliente(process);
    }

    /**
     * Funcion que exporta el certificado en formato .CER y obtiene la clave
     * publica del almacen de certificados de un agente dado un alias,
     * contraseña
     *
     * @param alias El alias que identifica el certificado unicamente en el
     * almacén de certificados
     */
    public void publicCert(String fkeyring, String alias, String pass,
            String dzpublic) {
        String[] process = {"java", "-jar", RUTACLIENTE, "-pubcert", "-keyring", fkeyring,
                "-alias", alias, "-passwd", pass, "-out",
                dzpublic};
        System.out.println(String.join(" ", process).replace(" -passwd " + pass, " -passwd ****"));
        execCliente(process);
    }

    /**
     * Funcion que genera las 2 claves de un usuario, la privada y la pública;
     * los parametros son el nombre dado por el usuario y la contraseña.
     *
     * @param us El nombre de usuario dado
     * @param pa La contraseña
     * @param kdir Path de los ficheros de claves
     */
    public void keyGen(String us, String pa, String kdir) {

        String[] process = {"java", "-jar", RUTACLIENTE,
                "-keygen", "-alias", us,
                "-passwd", pa,
                "-path", kdir};
        System.out.println(String.join(" ", process).replace(" -passwd " + pa, " -passwd ****"));
        execCliente(process);
    }

    /**
     * Funcion privada encargada de ejecutar el jar cliente en una session
     * interactiva , uno por uno los procesos.
     */
    private void execCliente(String... cmd) {
        Process p = null;
        try {
            // an argument list: a quoted argument (attributes with spaces) stays in one piece
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = null;
                while ((line = in.readLine()) != null) {
                    System.out.println(line);
                }
            }
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Desencripta mediante el uso de la clave privada abe.
     *
     * @param fabekey clave privada en abe
     */
    public void decryptFile(String file, String fabekey, String dout) {
        String[] process = {"java", "-jar", RUTACLIENTE,
                "-decrypt", "-file", file,
                "-abekey", fabekey,
                "-out", dout};
        System.out.println(String.join(" ", process));
        execCliente(process);
    }

    /**
     * Funcion que dado un fichero genera el fichero encriptado.
     */
    public void encryptFile(String file, String policies, String fkeyring,
            String pass, String dout) {
        String[] process = {"java", "-jar", RUTACLIENTE,
                "-crypt", "-file", file,
                "-policy", policies,
                "-keyring", fkeyring,
                "-passwd", pass,
                "-out", dout};
        System.out.println(String.join(" ", process).replace(" -passwd " + pass, " -passwd ****"));
        execCliente(process);
    }

    /**
     * Genera las claves privadas de abe un usuario dados unos atributos y un
     * certificado publico.
     */
    public void genPrivateKeys(String fkeyring, String attributes, String fzcer, String dout) {
        String[] process = {"java", "-jar", RUTACLIENTE,
                "-privabe", "-keyring", fkeyring, "-atributes", attributes,
                "-cert", fzcer, "-out", dout};
        System.out.println(String.join(" ", process));
        execCliente(process);
    }

    public void getPrivateABE(String fkeyring, String pass, String fabekey) {
        String[] process = {"java", "-jar", RUTACLIENTE, "-getprivabe", "-keyring", fkeyring,
                "-passwd", pass, "-abekey", fabekey};
        System.out.println(String.join(" ", process).replace(" -passwd " + pass, " -passwd ****"));
        execCliente(process);
    }
}
