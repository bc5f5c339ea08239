/*
 * Passes reads through to the wrapped stream and writes each byte returned to the copy stream, so
 * the copy holds exactly what the caller has read.
 */
package ilog.license;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream that also writes every byte read to a copy stream.
 */
class JlmTeeInputStream extends FilterInputStream {
    private final OutputStream copy;

    JlmTeeInputStream(InputStream in, OutputStream copy) {
        super(in);
        this.copy = copy;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream (-1) is not written.
        if (b >= 0) {
            copy.write(b);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // Only the n bytes actually read are copied; zero and -1 write nothing.
        if (n > 0) {
            copy.write(b, off, n);
        }
        return n;
    }
}
