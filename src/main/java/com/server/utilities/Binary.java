package com.server.utilities;

public class Binary {

    /**
     * Byte-wise xor; the result is as long as the longer array, the shorter one read as zeros.
     */
    public static byte[] Xor(byte[] a, byte[] b) {
        byte[] res = new byte[Math.max(a.length, b.length)];
        for (int i = 0; i < res.length; i++) {
            res[i] = (byte) ((i < a.length ? a[i] : 0) ^ (i < b.length ? b[i] : 0));
        }
        return res;
    }
}
