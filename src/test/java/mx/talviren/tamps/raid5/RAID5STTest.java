/*
 * Splits seeded random bytes into parts with RAID5ST, then for each position from 0 to 4 drops
 * that one part and checks that rebuild returns the original bytes unchanged.
 */
package mx.talviren.tamps.raid5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class RAID5STTest {

    @Test
    void rebuildsAnyOneMissingPart() throws Exception {
        byte[] data = new byte[10007];
        new Random(5).nextBytes(data);
        RAID5ST raid = new RAID5ST(5);
        for (int lost = 0; lost < 5; lost++) {
            // A new list each round, so the null set in one round does not carry into the next.
            List<InputStream> parts = new ArrayList<>(raid.doPartition(new ByteArrayInputStream(data), data.length));
            parts.set(lost, null);
            assertArrayEquals(data, raid.rebuild(data.length, parts), "part " + lost);
        }
    }
}
