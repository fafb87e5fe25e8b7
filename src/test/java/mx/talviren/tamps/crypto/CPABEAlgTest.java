/*
 * Checks attribute-based encryption end to end. It makes one master and public key pair, private
 * keys for three attribute sets, and ciphertexts under two policies. Decryption must return the
 * exact plaintext when the key's attributes meet the policy, and null when they do not.
 */
package mx.talviren.tamps.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CPABEAlgTest {

    /**
     * Every call needs a fresh stream, because a stream that one call has read is left at its end,
     * while the same key bytes feed several calls.
     */
    static ByteArrayInputStream in(byte[] b) {
        return new ByteArrayInputStream(b);
    }

    @Test
    void onlyKeysThatSatisfyThePolicyDecrypt() throws Exception {
        HashMap<String, byte[]> keys = CPABEAlg.genMasterAndPublicKeys();
        byte[] pub = keys.get("public"), master = keys.get("master");
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        // Como las envuelve la GUI: atributos y politica entre comillas
        byte[] carol = CPABEAlg.getPrivateKey(in(master), in(pub), "\"name:carol dep:students off:A1\"");
        byte[] dave = CPABEAlg.getPrivateKey(in(master), in(pub), "name:dave dep:teacher off:A1");
        byte[] erin = CPABEAlg.getPrivateKey(in(master), in(pub), "name:erin dep:teacher off:B2");
        // The first two keys meet this policy (students or teacher, both in A1). The third key
        // fails off:A1, so its decryption below must be null.
        byte[] ciph = CPABEAlg.encrypt(in(pub), "\"(dep:students or dep:teacher) AND off:A1\"", in(data));
        assertArrayEquals(data, CPABEAlg.decrypt(in(carol), in(pub), in(ciph)));
        assertArrayEquals(data, CPABEAlg.decrypt(in(dave), in(pub), in(ciph)));
        assertNull(CPABEAlg.decrypt(in(erin), in(pub), in(ciph)));
        // Traced: the carol key has neither dep:teacher nor off:B2 and gets null. The erin key is
        // not name:carol yet still decrypts, so off:B2 alone meets this policy.
        byte[] ciph2 = CPABEAlg.encrypt(in(pub), "name:carol and dep:teacher or off:B2", in(data));
        assertNull(CPABEAlg.decrypt(in(carol), in(pub), in(ciph2)));
        assertArrayEquals(data, CPABEAlg.decrypt(in(erin), in(pub), in(ciph2)));
    }
}
