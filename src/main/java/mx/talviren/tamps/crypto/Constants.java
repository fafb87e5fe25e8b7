package mx.talviren.tamps.crypto;

/**
 * Algoritmos por defecto del cliente.
 */
public class Constants {

    public static final CrypAlg.Symmetric symAlg = CrypAlg.Symmetric.AES_128;
    public static final CrypAlg.Asymmetric asymAlg = CrypAlg.Asymmetric.RSA_1024;
}
