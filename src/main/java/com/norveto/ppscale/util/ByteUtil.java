package com.norveto.ppscale.util;

/**
 * Hex helpers for advertisement and frame strings (uppercase hex, two characters a byte).
 */
public class ByteUtil {

    /**
     * "5A" gives 90; an empty or null string gives 0.
     */
    public static int hexToTen(String hex) {
        if (hex == null || hex.isEmpty()) return 0;
        return Integer.parseInt(hex, 16);
    }

    /**
     * True when the XOR of the bytes of payloadHex equals the byte checksumHex.
     */
    public static boolean isXorValue(String payloadHex, String checksumHex) {
        int xor = 0;
        for (int i = 0; i + 2 <= payloadHex.length(); i += 2) {
            xor ^= hexToTen(payloadHex.substring(i, i + 2));
        }
        return xor == hexToTen(checksumHex);
    }
}
