package ilog.license;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.logging.Level;

/**
 * JELM LICENSE FILE STREAM LOADER.
 * <p>
 * Reads from the input stream and possibly decrypts the data on-the-fly. The
 * first byte is peeked and pushed back to decide whether the data is
 * enciphered. Knows how to discard # prefixed comment lines.
 */

final class LicenseStreamReader {
    /**
     * stream is replaced by its wrappers in setUpStream. On the reading path it ends as pushback,
     * then decipher, then tee.
     */
    private InputStream stream;
    private ByteArrayOutputStream capture;
    private boolean loaded;
    private BufferedReader reader;
    private boolean nonEmpty;

    /**
     * License data read from a URL. If the URL cannot be opened the failure
     * is logged and the reader is left not loaded.
     * 
     * @throws IOException
     */
    LicenseStreamReader(URL url, boolean capture, boolean decrypt)
            throws IOException {
        try {
            stream = openUrlStream(url);
        }
        catch (IOException fnf) {
            Jlm2.logger.log(Level.FINE, MessageFormat.format(JlmRegistry.rotateLetters("Kyv wzcv rk kyv LIC {0} ufvj efk vozjk."), url),
                    fnf);
            // loaded and nonEmpty stay false and reader stays null, so callers must check isLoaded
            // before reading.
            return; // WARNING do not setup the stream !!
        }
        catch (SecurityException se) {
            Jlm2.logger.log(Level.FINE, MessageFormat.format(JlmRegistry.rotateLetters("Kyv wzcv rk kyv LIC {0} ufvj efk vozjk."), url),
                    se);
            return; // WARNING do not setup the stream !!
        }
        loaded = true; // the stream is loaded and set by the method below
        setUpStream(capture, decrypt);
    }

    /**
     * In-memory license data.
     * 
     * @throws IOException
     */
    LicenseStreamReader(URL url, byte[] captured, boolean decrypt)
            throws IOException {
        stream = new ByteArrayInputStream(captured);
        loaded = true; // captured data is deemed always available
        // Replayed bytes are never captured again.
        setUpStream(false, decrypt);
    }

    /**
     * Configure the input stream.
     * 
     * @throws IOException
     */
    private void setUpStream(boolean capture, boolean decrypt)
            throws IOException {
        // A one-byte pushback lets the first byte be inspected without losing it; the default
        // pushback size of one is enough.
        stream = new PushbackInputStream(stream);
        int b = stream.read(); // read the first byte in order to guess the
                               // encryption method
        if (b < 0) {
            Jlm2.logger.log(Level.FINE, JlmRegistry.rotateLetters("bvpj wzcv zj vdgkp"));
        }
        else {
            ((PushbackInputStream) stream).unread(b); // push back the seen byte
                                                      // again
            Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("bvpj wzcv zj efevdgkp"));
            nonEmpty = true;
            if (decrypt) {
                // Text data is expected to start at 32 or above, so a first byte below 32 selects
                // deciphering.
                if (b < 32) { // a control character first means enciphered data
                    Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("bvpj wzcv rggvrij kf sv vetipgkvu"));
                    // The byte that was pushed back is read again by the decipher stream.
                    stream = JlmDeployEnigma.decipherStream(stream); // return the raw
                                                           // deciphered stream
                }
                else {
                    Jlm2.logger.log(Level.FINEST, JlmRegistry.rotateLetters("bvpj wzcv rggvrij kf sv levetipgkvu"));
                }
            }
        }
        // The tee sits after deciphering, so getCapturedBytes returns the deciphered bytes.
        if (capture) { // capture (after possible decryption)
            this.capture = new ByteArrayOutputStream();
            stream = new JlmTeeInputStream(stream, this.capture);
        }
        // No charset is given, so the platform default charset decodes the bytes.
        this.reader = new BufferedReader(
                new InputStreamReader(stream));
    }

    /**
     * Availability of the input stream.
     */
    final boolean isLoaded() {
        return loaded;
    }

    /**
     * Whether the input stream had at least one byte.
     */
    final boolean isNonEmpty() {
        return nonEmpty;
    }

    /**
     * Read all remaining data as a string.
     * 
     * @throws IOException
     */
    final String readAll() throws IOException {
        StringBuffer buffer = new StringBuffer();
        char[] cbuf = new char[1024];
        int numread;
        while ((numread = reader.read(cbuf)) > 0) {
            buffer.append(cbuf, 0, numread);
        }
        return buffer.toString();
    }

    /**
     * Returns the bytes captured so far.
     * 
     * @throws UnsupportedOperationException If the capture flag was not used.
     */
    final byte[] getCapturedBytes() {
        if (capture == null)
            throw new UnsupportedOperationException();
        return capture.toByteArray();
    }

    // EXPLICIT READ METHODS //////////////////////////////////////////////

    /**
     * Reads the next line from the input stream. The '\n' delimiter is
     * consumed but not stored in the returned string. Returns null when the
     * end of the stream is reached and nothing was read.
     * 
     * @throws IOException
     */
    private final String readRawLine() throws IOException {
        int c;
        StringBuffer line = new StringBuffer();
        // A '\r' before the '\n' stays in the line; readDataLine removes it with trim.
        while ((c = reader.read()) >= 0 && c != '\n') {
            line.append((char) c); // append all character but the newline
        }
        // A last line without a newline is still returned. Only an empty tail at end of stream
        // yields null.
        if (c < 0 && line.length() == 0) {
            return null; // nothing more
        }
        return line.toString();
    }

    /**
     * Returns the next trimmed line that is neither blank nor a '#' comment,
     * or null at the end of the stream.
     * 
     * @throws IOException
     */
    final String readDataLine() throws IOException {
        for (String line; (line = readRawLine()) != null;) {
            line = line.trim();
            // The '#' test runs after trim, so indented comment lines are skipped too.
            if (line.length() > 0 && line.charAt(0) != '#') {
                return line;
            }
        }
        return null; // end of stream
    }

    // TERMINATION METHOD /////////////////////////////////////////////////

    /**
     * Closes the reader and releases the stream and the capture buffer.
     * 
     * @throws IOException
     */
    final void close() throws IOException {
        // A second call does nothing.
        if (reader != null) {
            reader.close();
            reader = null;
            stream = null;
            capture = null;
        }
    }

    // LOCAL UTILS ////////////////////////////////////////////////////////

    /**
     * Open an InputStream from the specified URL.
     */
    private static InputStream openUrlStream(URL url) throws IOException {
        Jlm2.logger.log(Level.FINER, JlmRegistry.rotateLetters(">> kipzex kf rttvjj LIC {0}"), url);
        InputStream in = null;
        try {
            in = url.openStream();
            // A null stream is turned into FileNotFoundException, so the constructor treats it
            // like any failure to open.
            if (in == null) {
                throw new FileNotFoundException(url.toString());
            }
        }
        catch (IOException e) {
            Jlm2.logger.log(Level.FINER, JlmRegistry.rotateLetters("<< kipzex kf rttvjj LIC: wrzcvu -> "), e);
            // The exception is rethrown after logging so the constructor can leave the reader not
            // loaded.
            throw e;
        }
        Jlm2.logger.log(Level.FINER, JlmRegistry.rotateLetters("<< kipzex kf rttvjj LIC: jlttvjj -> {0}"), in);
        return in;
    }
}
