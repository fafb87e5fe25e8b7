/*
 * Checks fragment storage and RAID-style partitions. Services uploads a file as seven fragments
 * under its location and must rebuild it with any one fragment deleted, but return null once three
 * are gone. Raid5 and Raid0 partitions are read back and checked byte by byte against the source
 * and against each other.
 */
package com.beltadex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelroro.Raid0;
import com.server.utilities.Binary;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class StorageTest {

    /**
     * Writes size random bytes seeded by size itself, so a given size always yields the same
     * content, and returns them for comparison.
     */
    private static byte[] randomFile(File file, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        java.nio.file.Files.write(file.toPath(), data);
        return data;
    }

    @Test
    void servicesRebuildAnySingleLostFragment() throws Exception {
        File dir = new File("services");
        dir.mkdirs();
        Services.location = dir.getPath() + File.separator;
        byte[] data = randomFile(new File("doc.txt"), 1003);
        Services.uploadFile(new File("doc.txt"));
        // Each pass uploads again to restore every fragment, then deletes only fragment lost, so
        // each index from 0 to 6 is tried alone.
        for (int lost = 0; lost < 7; lost++) {
            Services.uploadFile(new File("doc.txt"));
            new File(Services.location + Services.fragmentName + lost + "\\S" + lost + "doc.txt").delete();
            byte[] back = Services.downloadFile("doc.txt");
            // The download is cut to the 1003 original bytes before comparing, so bytes past that
            // length are not checked.
            assertArrayEquals(data, Arrays.copyOf(back, data.length), "fragment " + lost);
        }
        // Fragment 6 is still missing from the last pass, so deleting 0 and 4 leaves three of the
        // seven gone.
        new File(Services.location + Services.fragmentName + 0 + "\\S0doc.txt").delete();
        new File(Services.location + Services.fragmentName + 4 + "\\S4doc.txt").delete();
        assertNull(Services.downloadFile("doc.txt"));
        byte[] plain = randomFile(new File("doc"), 1004); // a name without extension
        Services.uploadFile(new File("doc"));
        assertArrayEquals(plain, Arrays.copyOf(Services.downloadFile("doc"), plain.length));
    }

    @Test
    void raidPartitionsHoldDataAndParityOrCopy() throws Exception {
        File file = new File("raid.bin");
        byte[] data = randomFile(file, 1001);
        new File("raid").mkdirs();
        // Raid5(4) must give three data parts then one parity part: the data parts joined in order
        // start with the file, and part 3 equals their XOR.
        List<File> parts = new Raid5(4).doPartition(file, "raid");
        byte[] joined = new byte[0];
        byte[] parity = new byte[0];
        for (int i = 0; i < 3; i++) {
            byte[] chunk = Files.fileToByteArray(parts.get(i));
            joined = Arrays.copyOf(joined, joined.length + chunk.length);
            System.arraycopy(chunk, 0, joined, joined.length - chunk.length, chunk.length);
            parity = Binary.Xor(parity, chunk);
        }
        assertArrayEquals(data, Arrays.copyOf(joined, data.length));
        assertArrayEquals(parity, Files.fileToByteArray(parts.get(3)));

        // Raid0(3) must give equal first and third partitions, and Raid0(2) must return null for
        // the same file.
        List<File> raid0 = new Raid0(3).doPartition(file, "raid");
        assertArrayEquals(Files.fileToByteArray(raid0.get(0)), Files.fileToByteArray(raid0.get(2)));
        assertNull(new Raid0(2).doPartition(file, "raid"));
    }
}
