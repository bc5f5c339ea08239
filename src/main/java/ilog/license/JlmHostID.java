package ilog.license;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * JELM HOST IDENTIFICATION.
 * <p>
 * Identifies the local host, as NODE keys name it.
 */
final class JlmHostID {
    /**
     * The address of the local host as lowercase hex digits, two a byte.
     * 
     * @return The host id, or <code>null</code> if the local host is unknown.
     */
    static String getLocalHostID() {
        try {
            StringBuilder id = new StringBuilder();
            // An IPv6 address gives 32 digits.
            for (byte b : InetAddress.getLocalHost().getAddress()) {
                id.append(String.format("%02x", b & 0xFF));
            }
            return id.toString();
        }
        catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * The name of the local host, or <code>null</code> if it is unknown.
     */
    static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            return null;
        }
    }
}
