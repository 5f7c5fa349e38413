// Placeholder so the tree compiles; the printer issue fills it in.
package net.posprinter.utils;

public class DataForSendToPrinterTSC {
    public static void setCharsetName(String charsetName) {
    }

    public static byte[] sizeBymm(double width, double height) {
        return null;
    }

    public static byte[] gapBymm(double m, double n) {
        return null;
    }

    public static byte[] cls() {
        return null;
    }

    public static byte[] text(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication, String content) {
        return null;
    }

    public static byte[] bar(int x, int y, int width, int height) {
        return null;
    }

    public static byte[] barCode(int x, int y, String codeType, int height, int human, int rotation, int narrow, int wide, String content) {
        return null;
    }

    public static byte[] qrCode(int x, int y, String ecc, int cell, String mode, int rotation, String model, String mask, String content) {
        return null;
    }

    public static byte[] print(int m) {
        return null;
    }
}
