package com.daltavel.scanlable;

import com.milerio.uhf.ReaderBase;

import java.util.Arrays;

/**
 * The UHF reader on a serial port, driven through ReaderBase. 0 means success. ReaderBase keeps
 * one port for all its instances, so what is kept here is shared as well, and every command
 * holds one lock: the scan timer, the screens and a reopen never interleave their frames.
 */
public class UHFLib {
    private static final Object LOCK = new Object();
    private final ReaderBase reader = new ReaderBase();
    private final int baud;
    private final String path;
    /** 0xFF reaches any reader until GetReaderInformation gives its own address. */
    private static final byte[] adr = {(byte) 0xFF};
    private static final byte[] version = new byte[2], readerType = new byte[1], trType = new byte[1], band = new byte[1],
            dmaxfre = new byte[1], dminfre = new byte[1], powerdBm = new byte[1], scanTime = new byte[1], ant = new byte[1],
            beepEn = new byte[1], outputRep = new byte[1], checkAnt = new byte[1];
    private static int tagNum = 0;
    private static byte[] uidList = new byte[0];
    private static final byte[] readData = new byte[256];

    public UHFLib(int baud, String path) {
        this.baud = baud;
        this.path = path;
    }

    /** Opens the port and reads the reader's information. */
    public int open_reader() {
        synchronized (LOCK) {
            int ret = reader.OpenReader(path, baud, 0);
            return ret != 0 ? ret : ReGetInfo();
        }
    }

    public int close_reader() {
        synchronized (LOCK) {
            return reader.CloseReader();
        }
    }

    public int ReGetInfo() {
        synchronized (LOCK) {
            return reader.GetReaderInformation(adr, version, readerType, trType, band, dmaxfre, dminfre, powerdBm, scanTime,
                    ant, beepEn, outputRep, checkAnt);
        }
    }

    public int Get_band() { return band[0] & 0xFF; }
    public byte[] Get_dmaxfre() { return dmaxfre; }
    public byte[] Get_dminfre() { return dminfre; }
    public byte[] Get_powerdBm() { return powerdBm; }
    public byte[] Get_ScanTime() { return scanTime; }
    public byte[] Get_Ant() { return ant; }
    public byte[] Get_BeepEn() { return beepEn; }
    public byte[] Get_TVersionInfo() { return version; }

    public int SetReader_Region(byte max, byte min, byte band) {
        synchronized (LOCK) {
            return reader.SetRegion(adr[0], band, max, min);
        }
    }

    public int SetReader_Power(byte power) {
        synchronized (LOCK) {
            return reader.SetRfPower(adr[0], power);
        }
    }

    public int SetReader_Beep(byte beep) {
        synchronized (LOCK) {
            return reader.SetBeepNotification(adr[0], beep);
        }
    }

    /**
     * Inventory_G2 with QValue, Session, AdrTID, LenTID, Target, InAnt and Scantime. Keeps the
     * records (length byte, EPC, RSSI) and their count.
     */
    public int EPCC1G2_ScanEPC(byte qValue, byte session, byte adrTid, byte lenTid, byte target, byte inAnt, byte scanTime) {
        synchronized (LOCK) {
            byte[] list = new byte[20000];
            int[] num = new int[1], length = new int[1];
            int ret = reader.Inventory_G2(adr[0], qValue, session, adrTid, lenTid, target, inAnt, scanTime, list, num, length);
            uidList = Arrays.copyOf(list, length[0]);
            tagNum = num[0];
            return ret;
        }
    }

    public int EPCC1G2_ScanEPC_Mask(byte memBank, int startAddr, int maskLen, byte[] maskData) {
        synchronized (LOCK) {
            byte[] list = new byte[20000];
            int[] num = new int[1];
            int ret = reader.Inventory_Mask_G2(adr[0], memBank, maskLen, startAddr, maskData, list, num);
            tagNum = num[0];
            uidList = list;
            return ret;
        }
    }

    public int EPCC1G2_Inventory_POUcharTagNum() { return tagNum; }
    public byte[] EPCC1G2_Inventory_pOUcharUIDList() { return uidList; }

    /** Reads num words of bank mem from the word pointer's low byte on, of the tag with this EPC (eNum words). */
    public int ReadEPCC1G2(byte eNum, byte[] epc, byte mem, byte[] wordPtr, byte num, byte[] password) {
        synchronized (LOCK) {
            return reader.ReadData_G2(adr[0], eNum, epc, mem, wordPtr[wordPtr.length - 1], num, password, readData, new byte[1]);
        }
    }

    public byte[] ReadEPCC1G2_Data() { return readData; }

    /** Writes wNum words of data to bank mem from the word pointer's low byte on, on the tag with this EPC (eNum words). */
    public int EPCC1G2_WriteCard(byte wNum, byte eNum, byte[] epc, byte mem, byte[] wordPtr, byte[] data, byte[] password) {
        synchronized (LOCK) {
            return reader.WriteData_G2(adr[0], eNum, wNum, data, mem, wordPtr[wordPtr.length - 1], epc, password, new byte[1]);
        }
    }

    public String lock6C(byte membank, byte[] password, byte lockType, byte lockObject, byte[] epc) {
        synchronized (LOCK) {
            return String.valueOf(reader.Lock_G2(adr[0], (byte) (epc.length / 2), epc, lockObject, lockType, password, new byte[1]));
        }
    }

    public String kill6C(byte killFlag, byte[] password, byte[] epc) {
        synchronized (LOCK) {
            return String.valueOf(reader.Kill_G2(adr[0], (byte) (epc.length / 2), epc, password, new byte[1]));
        }
    }
}
