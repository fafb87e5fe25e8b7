package mx.talviren.tamps.crypto;

/**
 * Algoritmos que usa la biblioteca de cifrado.
 */
public class CrypAlg {

    /**
     * Algoritmos simétricos (AES en modo CBC).
     */
    public enum Symmetric {

        AES_128("AES/CBC/PKCS5Padding", 16), AES_256("AES/CBC/PKCS5Padding", 32);
        private final String algorithm;
        // Tamaño de la llave en bytes
        final int keySize;

        private Symmetric(String algorithm, int keySize) {
            this.algorithm = algorithm;
            this.keySize = keySize;
        }

        public static Symmetric getSymmetric(String name) {
            return Symmetric.valueOf(name);
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    /**
     * Funciones de resumen.
     */
    public enum Hash {

        SHA_512("SHA-512");
        final String algorithm;

        private Hash(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    /**
     * Algoritmos asimétricos.
     */
    public enum Asymmetric {

        RSA_1024("RSA/ECB/PKCS1Padding");
        final String algorithm;

        private Asymmetric(String algorithm) {
            this.algorithm = algorithm;
        }
    }
}
