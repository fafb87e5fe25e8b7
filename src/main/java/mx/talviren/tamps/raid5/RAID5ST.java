/*
 * Splits a stream of known size into disks - 1 data parts plus an xor parity part, all held in
 * memory, and reassembles the original bytes from them. The part length is size divided by the
 * number of data parts, rounded up. Bytes past the end of the input stay zero, and rebuild trims
 * them away using size. rebuild can recover one absent part as the xor of the others.
 */
package mx.talviren.tamps.raid5;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * RAID 5 over streams: disks - 1 equal data parts, zero-padded, and one xor parity part last.
 */
public class RAID5ST {

    private final int disks;

    public RAID5ST(int disks) {
        this.disks = disks;
    }

    public List<InputStream> doPartition(InputStream in, long size) throws IOException {
        int data = disks - 1;
        // Example: size 17 with 5 disks gives 4 data parts of (17 + 3) / 4 = 5 bytes, 20 bytes in
        // all, the last 3 of them zero.
        int part = (int) ((size + data - 1) / data);
        byte[] parity = new byte[part];
        List<InputStream> parts = new ArrayList<>();
        for (int d = 0; d < data; d++) {
            byte[] chunk = new byte[part];
            // readNBytes leaves the unread tail of the chunk zero when the stream ends early, and
            // those zeros also enter the parity.
            in.readNBytes(chunk, 0, part);
            for (int i = 0; i < part; i++) {
                parity[i] ^= chunk[i];
            }
            parts.add(new ByteArrayInputStream(chunk));
        }
        parts.add(new ByteArrayInputStream(parity));
        return parts;
    }

    /**
     * One part may be null (lost); it is the xor of the others.
     */
    public byte[] rebuild(long size, List<InputStream> parts) throws IOException {
        List<byte[]> chunks = new ArrayList<>();
        int missing = -1;
        int part = 0;
        for (int d = 0; d < parts.size(); d++) {
            InputStream in = parts.get(d);
            byte[] chunk = in == null ? null : in.readAllBytes();
            if (chunk == null) {
                missing = d;
            } else {
                // Every present part has the same length, so the last one read sets the length of
                // the rebuilt part.
                part = chunk.length;
            }
            chunks.add(chunk);
        }
        if (missing >= 0) {
            byte[] rebuilt = new byte[part];
            for (byte[] chunk : chunks) {
                if (chunk != null) {
                    for (int i = 0; i < part; i++) {
                        // Each parity byte is the xor of the same byte in every data part, so
                        // xoring all surviving parts yields the missing one, whether it was data
                        // or parity.
                        rebuilt[i] ^= chunk[i];
                    }
                }
            }
            chunks.set(missing, rebuilt);
        }
        byte[] out = new byte[(int) size];
        int pos = 0;
        // The parity part, which is last, is never copied. With size 17 and 5-byte parts, the
        // copies take 5, 5, 5 and then 2 bytes.
        for (int d = 0; d < chunks.size() - 1 && pos < size; d++) {
            int n = (int) Math.min(part, size - pos);
            System.arraycopy(chunks.get(d), 0, out, pos, n);
            pos += n;
        }
        return out;
    }
}
