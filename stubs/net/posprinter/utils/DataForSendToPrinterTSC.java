// Stand-in for the posprinter SDK's TSC command builder (vendor code, not served here): each
// method returns one TSPL command line, ending in \r\n, encoded in the charset setCharsetName set.
package net.posprinter.utils;

import java.nio.charset.Charset;

public class DataForSendToPrinterTSC {
    private static String charsetName = "gbk";

    public static void setCharsetName(String charsetName) {
        DataForSendToPrinterTSC.charsetName = charsetName;
    }

    /** SIZE m mm,n mm: the label's width and height. */
    public static byte[] sizeBymm(double width, double height) {
        return command("SIZE " + number(width) + " mm," + number(height) + " mm");
    }

    /** GAP m mm,n mm: the gap between labels and its offset. */
    public static byte[] gapBymm(double m, double n) {
        return command("GAP " + number(m) + " mm," + number(n) + " mm");
    }

    /** CLS: clears the image buffer. */
    public static byte[] cls() {
        return command("CLS");
    }

    public static byte[] text(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication, String content) {
        return command("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiplication + "," + yMultiplication + ",\"" + content + "\"");
    }

    public static byte[] bar(int x, int y, int width, int height) {
        return command("BAR " + x + "," + y + "," + width + "," + height);
    }

    public static byte[] barCode(int x, int y, String codeType, int height, int human, int rotation, int narrow, int wide, String content) {
        return command("BARCODE " + x + "," + y + ",\"" + codeType + "\"," + height + "," + human + "," + rotation + "," + narrow + "," + wide + ",\"" + content + "\"");
    }

    public static byte[] qrCode(int x, int y, String ecc, int cell, String mode, int rotation, String model, String mask, String content) {
        return command("QRCODE " + x + "," + y + "," + ecc + "," + cell + "," + mode + "," + rotation + "," + model + "," + mask + ",\"" + content + "\"");
    }

    /** PRINT m: prints m copies of the label in the buffer. */
    public static byte[] print(int m) {
        return command("PRINT " + m);
    }

    private static String number(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static byte[] command(String line) {
        return (line + "\r\n").getBytes(Charset.forName(charsetName));
    }
}
