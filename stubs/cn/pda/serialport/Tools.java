// Stand-in for the PDA vendor's serial-port library helper (cn.pda.serialport.Tools): conversions
// between ints, bytes and hex strings.
package cn.pda.serialport;

import java.util.Locale;

public class Tools {
    /** The int as 4 bytes, high byte first: 1 gives {0, 0, 0, 1}. */
    public static byte[] intToByte(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** "FF0A" gives {0xFF, 0x0A}; upper or lower case. */
    public static byte[] HexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** The first length bytes as upper-case hex, two digits a byte. */
    public static String Bytes2HexString(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format(Locale.ENGLISH, "%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
