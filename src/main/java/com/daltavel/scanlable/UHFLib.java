package com.daltavel.scanlable;

// Placeholder so the tree compiles; the RFID issue joins it to ReaderBase.
public class UHFLib {
    public UHFLib(int baud, String path) {
    }

    public int open_reader() { return -1; }
    public int close_reader() { return -1; }
    public int ReGetInfo() { return -1; }
    public int Get_band() { return 0; }
    public byte[] Get_dmaxfre() { return new byte[1]; }
    public byte[] Get_dminfre() { return new byte[1]; }
    public byte[] Get_powerdBm() { return new byte[1]; }
    public byte[] Get_ScanTime() { return new byte[1]; }
    public byte[] Get_Ant() { return new byte[1]; }
    public byte[] Get_BeepEn() { return new byte[1]; }
    public byte[] Get_TVersionInfo() { return new byte[2]; }
    public int SetReader_Region(byte max, byte min, byte band) { return -1; }
    public int SetReader_Power(byte power) { return -1; }
    public int SetReader_Beep(byte beep) { return -1; }
    public int EPCC1G2_ScanEPC(byte a, byte b, byte c, byte d, byte e, byte f, byte g) { return -1; }
    public int EPCC1G2_ScanEPC_Mask(byte memBank, int startAddr, int maskLen, byte[] maskData) { return -1; }
    public int EPCC1G2_Inventory_POUcharTagNum() { return 0; }
    public byte[] EPCC1G2_Inventory_pOUcharUIDList() { return new byte[0]; }
    public int ReadEPCC1G2(byte a, byte[] b, byte c, byte[] d, byte e, byte[] f) { return -1; }
    public byte[] ReadEPCC1G2_Data() { return new byte[0]; }
    public int EPCC1G2_WriteCard(byte a, byte b, byte[] c, byte d, byte[] e, byte[] f, byte[] g) { return -1; }
    public String lock6C(byte a, byte[] b, byte c, byte d, byte[] e) { return null; }
    public String kill6C(byte a, byte[] b, byte[] c) { return null; }
}
