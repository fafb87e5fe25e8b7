/*
 * Stand-in for the dispersal tools that can't be had: multipipeline/binarios/displus and recplus,
 * sida/dis and sida/rec, and writer (the scripts of the same names in stubs/ run this class with the
 * tool's name first). Rabin IDA over GF(2^8): the data is cut into rows of 3 bytes and fragment i
 * holds row . (1, x, x^2) with x = i + 1, so any 3 fragments rebuild it. A fragment starts with its
 * index (1 byte) and the original length (8 bytes). Streams use StandarIO's framing: the decimal
 * length, '\n', then the bytes. Each tool exits 0 on success only.
 */
package standin.dispersal;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Ida {

    static final int M = 3;
    static final int[] EXP = new int[512], LOG = new int[256];

    static {
        for (int i = 0, x = 1; i < 255; i++, x = (x << 1) ^ ((x & 0x80) != 0 ? 0x11d : 0)) {
            EXP[i] = EXP[i + 255] = x;
            LOG[x] = i;
        }
    }

    static int mul(int a, int b) {
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }

    public static void main(String[] args) throws Exception {
        List<String> in = new ArrayList<>(), out = new ArrayList<>();
        for (int i = 1; i + 1 < args.length && args[i].startsWith("-"); i += 2) {
            (args[i].equals("-i") ? in : out).add(args[i + 1]);
        }
        boolean ok = true;
        switch (args[0]) {
        case "displus":
            List<byte[]> parts = disperse(readFramed(System.in), out.size());
            for (int i = 0; i < out.size(); i++) {
                ok &= post(out.get(i), parts.get(i));
            }
            break;
        case "recplus":
            List<byte[]> got = new ArrayList<>();
            for (String url : in) {
                byte[] part = got.size() < M ? get(url) : null;
                if (part != null) {
                    got.add(part);
                }
            }
            ok = got.size() == M;
            if (ok) {
                byte[] data = rebuild(got);
                System.out.write((data.length + "\n").getBytes(StandardCharsets.US_ASCII));
                System.out.write(data);
                System.out.flush();
            }
            break;
        case "dis":
            byte[] data = Files.readAllBytes(new File(args[1]).toPath());
            parts = disperse(data, args.length - 2);
            for (int i = 2; i < args.length; i++) {
                Files.write(new File(args[i]).toPath(), parts.get(i - 2));
            }
            break;
        case "rec":
            got = new ArrayList<>();
            for (int i = 1; i < args.length - 1; i++) {
                got.add(Files.readAllBytes(new File(args[i]).toPath()));
            }
            Files.write(new File(args[args.length - 1]).toPath(), rebuild(got));
            break;
        case "writer":
            Files.write(new File(args[1]).toPath(), readFramed(System.in));
            break;
        default:
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }

    static byte[] readFramed(InputStream in) throws IOException {
        StringBuilder size = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("no length line");
            }
            size.append((char) c);
        }
        int length = Integer.parseInt(size.toString().trim());
        byte[] data = in.readNBytes(length);
        if (data.length != length) {
            throw new IOException("short stream");
        }
        return data;
    }

    static List<byte[]> disperse(byte[] data, int n) {
        int rows = (data.length + M - 1) / M;
        List<byte[]> parts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            byte[] part = ByteBuffer.allocate(9 + rows).put((byte) i).putLong(data.length).array();
            int[][] t = tables(new int[] { 1, i + 1, mul(i + 1, i + 1) });
            for (int j = 0; j < data.length; j++) {
                part[9 + j / M] ^= t[j % M][data[j] & 0xff];
            }
            parts.add(part);
        }
        return parts;
    }

    static byte[] rebuild(List<byte[]> parts) throws IOException {
        int[][] a = new int[M][2 * M];
        long length = 0;
        for (int l = 0; l < M; l++) {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(parts.get(l)));
            int x = din.readUnsignedByte() + 1;
            length = din.readLong();
            a[l] = new int[] { 1, x, mul(x, x), l == 0 ? 1 : 0, l == 1 ? 1 : 0, l == 2 ? 1 : 0 };
        }
        // Gauss-Jordan over GF(2^8): the right half becomes the inverse of the fragments' rows.
        for (int c = 0; c < M; c++) {
            int p = c;
            while (a[p][c] == 0) {
                p++;
            }
            int[] tmp = a[p];
            a[p] = a[c];
            a[c] = tmp;
            int inv = EXP[255 - LOG[a[c][c]]];
            for (int j = 0; j < 2 * M; j++) {
                a[c][j] = mul(a[c][j], inv);
            }
            for (int r = 0; r < M; r++) {
                int f = a[r][c];
                for (int j = 0; r != c && j < 2 * M; j++) {
                    a[r][j] ^= mul(f, a[c][j]);
                }
            }
        }
        byte[] data = new byte[(int) length];
        for (int k = 0; k < M; k++) {
            int[][] t = tables(new int[] { a[k][M], a[k][M + 1], a[k][M + 2] });
            for (int r = 0; r * M + k < data.length; r++) {
                data[r * M + k] = (byte) (t[0][parts.get(0)[9 + r] & 0xff] ^ t[1][parts.get(1)[9 + r] & 0xff]
                        ^ t[2][parts.get(2)[9 + r] & 0xff]);
            }
        }
        return data;
    }

    /** t[k][v] = coef[k] * v, so a row is three table look-ups. */
    static int[][] tables(int[] coef) {
        int[][] t = new int[M][256];
        for (int k = 0; k < M; k++) {
            for (int v = 0; v < 256; v++) {
                t[k][v] = mul(coef[k], v);
            }
        }
        return t;
    }

    static boolean post(String url, byte[] body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url.startsWith("http://") ? url : "http://" + url).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
            String answer = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return con.getResponseCode() == 200 && answer.contains("OK");
        } catch (IOException e) {
            System.err.println("displus: " + url + ": " + e);
            return false;
        }
    }

    static byte[] get(String url) {
        try (InputStream in = new URL(url.startsWith("http://") ? url : "http://" + url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            System.err.println("recplus: " + url + ": " + e);
            return null;
        }
    }
}
