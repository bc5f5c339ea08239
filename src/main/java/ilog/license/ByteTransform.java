package ilog.license;

/**
 * JELM TRANSFORMS.
 * <p>
 * Rotates the ASCII letters of a byte array by nine places, keeping their
 * case; all other bytes are kept unchanged.
 */
class ByteTransform extends AbstractTransform {
    private byte[] data;

    ByteTransform(byte[] in) {
        int l = in.length;
        data = new byte[l]; // transformed array
        for (int i = 0; i < l; i++) {
            byte b = in[i];
            int caseBit = b & 0x20; // set on lowercase letters
            // Bytes outside the letter range, including negative ones, end up unchanged, because k
            // | caseBit rebuilds the original byte.
            int k = b & ~caseBit; // the byte with the case bit cleared
            if (k >= 'A' && k <= 'Z')
                k = (k - 65 + 9) % 26 + 65; // rotate the letter
            data[i] = (byte) (k | caseBit); // merge the case bit back
        }
    }

    /**
     * Returns the transformed bytes.
     * 
     * @return The processed array.
     */
    byte[] getData() {
        return data;
    }
}
