package Security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import org.junit.jupiter.api.Test;

class ABEDIT {

    @Test
    void keysPrivateAbeKeyWithSpacesThenCryptAndDecrypt() throws Exception {
        new File("client/keys/zpublic").mkdirs();
        new File("client/out").mkdirs();
        Files.copy(new File(System.getProperty("build.dir"), "Client.jar").toPath(), new File("client/Client.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        ABED abed = new ABED();
        abed.keyGen("alice", "alicepw", "client/keys");
        abed.keyGen("bob", "bobpw123", "client/keys");
        abed.publicCert("client/keys/bob/bob.keyring", "bob", "bobpw123", "client/keys/zpublic/");
        abed.genPrivateKeys("client/keys/alice/alice.keyring", "\"name:bob stu:studen  grp:101\"",
                "client/keys/zpublic/bob.cer", "client/keys/bob/");
        abed.getPrivateABE("client/keys/bob/bob.keyring", "bobpw123", "client/keys/bob/alice.abe.priv.ciph");
        byte[] doc = new byte[5000];
        new Random(1).nextBytes(doc);
        Files.write(new File("client/doc.pdf").toPath(), doc);
        abed.encryptFile("client/doc.pdf", "\"grp:101 and name:bob\"", "client/keys/alice/alice.keyring", "alicepw", "client/out");
        abed.decryptFile("client/out/doc.pdf.zip", "client/keys/bob/alice.abe.priv", "client");
        assertArrayEquals(doc, Files.readAllBytes(new File("client/doc.pdf.ciph").toPath()));
    }
}
