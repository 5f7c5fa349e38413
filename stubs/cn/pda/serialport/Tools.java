// Placeholder so the tree compiles; the RFID issue fills it in.
package cn.pda.serialport;

public class Tools {
    public static byte[] intToByte(int value) {
        return null;
    }

    public static byte[] HexString2Bytes(String hex) {
        return null;
    }

    public static String Bytes2HexString(byte[] bytes, int length) {
        return null;
    }
}
