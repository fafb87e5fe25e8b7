/*
 * Checks two Security_2 round trips: packing and unpacking a text file whose name holds a space,
 * and 70000 random bytes passed out through getOutpuStreamFromFile and back through
 * getInputStreamFromStream.
 */
package Security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class Security_2Test {

    @Test
    void packThenUnpackGivesTheFileBack() throws Exception {
        new File("Dispersal").mkdirs();
        // Removes a Dispersal/packme.txt left by an earlier run before pack me.txt is packed.
        new File("Dispersal/packme.txt").delete();
        File file = new File("pack me.txt");
        byte[] data = "contenido del archivo\n".repeat(500).getBytes();
        Files.write(file.toPath(), data);
        Security_2 sec = new Security_2();
        File packed = new File(sec.pack(file));
        // The source is deleted before unpacking, so the bytes compared can only come from the
        // packed file.
        file.delete();
        File unpacked = sec.unpack(packed, packed.getName());
        assertArrayEquals(data, Files.readAllBytes(unpacked.toPath()));
    }

    @Test
    void tarGzStreamRoundTrip() throws Exception {
        File file = new File("stream.bin");
        byte[] data = new byte[70000];
        new java.util.Random(3).nextBytes(data);
        Files.write(file.toPath(), data);
        Security_2 sec = new Security_2();
        byte[] back = sec.getInputStreamFromStream(sec.getOutpuStreamFromFile(file).getInputStream()).readAllBytes();
        assertArrayEquals(data, back);
    }
}
