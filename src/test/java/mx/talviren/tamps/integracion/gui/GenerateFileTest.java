/*
 * Checks that GenerateFile.write produces a file of the expected length whose bytes are all values
 * 0 through 9.
 */
package mx.talviren.tamps.integracion.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class GenerateFileTest {

    @Test
    void writesTwoToThePowerBytesOfDigits() throws Exception {
        String name = GenerateFile.write("generated", 12, 0.5f);
        byte[] data = Files.readAllBytes(new File(name).toPath());
        // 2 to the 12th power is 4096, and the expected 2048 is half of it, matching the 0.5
        // argument.
        assertEquals(2048, data.length);
        for (byte b : data) {
            assertTrue(b >= 0 && b <= 9);
        }
    }
}
