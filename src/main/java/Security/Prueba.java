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
        String process = String.format("java -jar %s  "
                + "-sign -keystore %s -validity %d "
                + "-alias %s -passwd %s -request %s "
                + "-dname %s -out %s", RUTACLIENTE,
                fppca, validez, alias, pass, fcsr,
                dname, dout);
        System.out.println(process.replace(" -passwd " + pass, " -passwd ****"));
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
        String process = String.format("java -jar %s -importcert "
                + "-alias %s -keyspath %s "
                + "-passwd %s -cacert %s "
                + " -usercert %s", RUTACLIENTE,
                alias, keypath, pass,
                cacert, usercert);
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
        String process = String.format("java -jar %s -pubcert -keyring %s "
                + "-alias %s -passwd %s -out %s", RUTACLIENTE,
                fkeyring, alias, pass,
                dzpublic);
        System.out.println(process.replace(" -passwd " + pass, " -passwd ****"));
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

        String process = "java -jar " + RUTACLIENTE
                + " -keygen -alias " + us
                + " -passwd " + pa
                + " -path " + kdir;
        System.out.println(process.replace(" -passwd " + pa, " -passwd ****"));
        execCliente(process);
    }

    /**
     * Funcion privada encargada de ejecutar el jar cliente en una session
     * interactiva , uno por uno los procesos.
     */
    private void execCliente(String cmd) {
        Process p = null;
        try {
            // the shell keeps a quoted argument (attributes with spaces) in one piece
            p = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd});
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
            }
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
        String process = "java -jar " + RUTACLIENTE
                + " -decrypt -file " + file
                + " -abekey " + fabekey
                + " -out " + dout;
        System.out.println(process);
        execCliente(process);
    }

    /**
     * Funcion que dado un fichero genera el fichero encriptado.
     */
    public void encryptFile(String file, String policies, String fkeyring,
            String pass, String dout) {
        String process = "java -jar " + RUTACLIENTE
                + " -crypt -file " + file
                + " -policy " + policies
                + " -keyring " + fkeyring
                + " -passwd " + pass
                + " -out " + dout;
        System.out.println(process.replace(" -passwd " + pass, " -passwd ****"));
        execCliente(process);
    }

    /**
     * Genera las claves privadas de abe un usuario dados unos atributos y un
     * certificado publico.
     */
    public void genPrivateKeys(String fkeyring, String attributes, String fzcer, String dout) {
        String temp = String.format("java -jar %s"
                + " -privabe -keyring %s -atributes %s "
                + " -cert %s -out %s ", RUTACLIENTE,
                fkeyring, attributes, fzcer, dout);
        System.out.println(temp);
        execCliente(temp);
    }

    public void getPrivateABE(String fkeyring, String pass, String fabekey) {
        String process = String.format("java -jar %s -getprivabe -keyring %s "
                + "-passwd %s -abekey %s", RUTACLIENTE,
                fkeyring, pass, fabekey);
        System.out.println(process.replace(" -passwd " + pass, " -passwd ****"));
        execCliente(process);
    }
}
