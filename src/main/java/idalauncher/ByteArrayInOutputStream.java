package idalauncher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream whose written bytes can be read back without copying them.
 */
public class ByteArrayInOutputStream extends ByteArrayOutputStream {

    public ByteArrayInOutputStream() {
        super();
    }

    public ByteArrayInOutputStream(int size) {
        super(size);
    }

    public ByteArrayInputStream getInputStream() {
        return new ByteArrayInputStream(buf, 0, count);
    }

    public void setBuffer(byte[] buffer) {
        buf = buffer;
        count = buffer.length;
    }
}
