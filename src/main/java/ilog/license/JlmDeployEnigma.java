package ilog.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * JELM DEPLOYED DATA DECIPHERING.
 * <p>
 * Enciphered license data is one control byte followed by the text with its
 * letters rotated, as the strings of this package are.
 */
final class JlmDeployEnigma {
    /**
     * Drops the control byte and returns the deciphered rest of the stream.
     * 
     * @throws IOException
     */
    static InputStream decipherStream(InputStream in) throws IOException {
        // The byte is dropped unchecked. An empty stream gives -1 here and then an empty result.
        in.read(); // the control byte
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // The whole stream is held in memory before deciphering.
        for (int n; (n = in.read(buffer)) > 0;) {
            text.write(buffer, 0, n);
        }
        return new ByteArrayInputStream(new ByteTransform(text.toByteArray()).getData());
    }
}
