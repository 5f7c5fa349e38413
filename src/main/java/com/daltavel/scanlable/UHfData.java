/*
 * Keeps a process-wide, static inventory of UHF tag reads, filled by the nested UHfGetData
 * wrapper, which powers a reader module over a serial port and passes commands to a UHFLib object.
 * OpenUHf must succeed first: it opens the port, switches on the configured supply, sends cmdAPP
 * and only then creates the reader object (uhf), which stays null until then. Inventory_6c and
 * Inventory_6c_Mask call the scan methods, which unpack the reader's length-prefixed result buffer
 * into uppercase hex strings. Each string is then merged into lsTagList, with dtIndexMap mapping
 * its EPC to the list position.
 */
package com.daltavel.scanlable;

import android.content.Context;
import android.util.Log;

import cn.pda.serialport.SerialPort;
import cn.pda.serialport.Tools;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Instances only carry an addr/num pair; all scanning and inventory state is static and shared by
 * every caller.
 */
public class UHfData {

    private static String TAG = UHfData.class.getSimpleName();

    private static String uhf_id;
    /**
     * Number of strings the last inventory call got back from the scan, or 0 when the scan
     * returned null.
     */
    private static int scaned_num;

    /**
     * Entries are only appended here, never removed, so the positions stored in dtIndexMap stay
     * valid as long as both are changed together.
     */
    public static List<InventoryTagMap> lsTagList = new ArrayList<>();  // 标签盘存的列表
    //盘存记录
    public static Map<String, Integer> dtIndexMap = new LinkedHashMap<String, Integer>();
    /**
     * Set to true only by Inventory_6c after a non-null scan, and never cleared in this class; the
     * mask variant leaves it alone.
     */
    public static boolean mIsNew = false;   // 是否是新发现标签

    // 连续未扫到标签的次数
    private static int noTagCount = 0;
    // 盘存的目标标志
    private static byte target = 0;

    private String addr;
    private String num;

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public UHfData() {
    }

    /**
     * The context argument is ignored.
     */
    public UHfData(Context context) {

    }



    public static String getuhf_id() {
        return uhf_id;
    }

    public static void setuhf_id(String uhf_id) {
        UHfData.uhf_id = uhf_id;
    }

    public static int getScanedNum() {
        return scaned_num;
    }

    /**
     * Passes type as the Scan6C target and tidFlag as its inv_s, with a fixed qcount of 128.
     * Exceptions are absorbed, so a bad string ends the merge but keeps the entries merged before
     * it.
     */
    public static void Inventory_6c(int type, int tidFlag) {
        try {
            String[] lable = UHfGetData.Scan6C(type, tidFlag, 128);
            // Null stands for a reader error, an empty scan or an exception inside Scan6C; the
            // list is left as it was.
            if (lable == null) {
                scaned_num = 0;
                return;
            } else{
                for(int i=0;i<lable.length;i++){
                    Log.i(TAG, "Inventory_6c >>>>> lable["+ i + "] = "+ lable[i]);
                }
            }
            scaned_num = lable.length;
            for (int i = 0; i < scaned_num; i++) {
                // Every string ends with one byte taken as RSSI: "E2001234AB" gives EPC "E2001234"
                // and RSSI "AB". A string shorter than two characters throws here.
                String strEPC = lable[i].substring(0, lable[i].length()-2);
                String strRSSI = lable[i].substring( lable[i].length() - 2);
                // A two-character string yields an empty EPC, which stops the loop and skips
                // setting mIsNew.
                if (strEPC == null || strEPC.equals("")) return;

                Integer nIndex = dtIndexMap.get(strEPC);  // 获取列表中已存在的数据节点
                if (nIndex == null) { // 说明以前没有
                    InventoryTagMap m = new InventoryTagMap();
                    m.strEPC = strEPC;
                    m.strRSSI = strRSSI;
                    m.nReadCount = 1;
                    m.btAntId = 1;
                    lsTagList.add(m);

                    // Index of the element just appended, valid because the list only grows.
                    nIndex = lsTagList.size() - 1;
                    dtIndexMap.put(strEPC, nIndex);
                } else {
                    InventoryTagMap m = lsTagList.get(nIndex);
                    m.strRSSI = strRSSI;
                    // New entries start at 1, so OR-ing bit 0 keeps the antenna mask at 1 for
                    // reads made through this path.
                    m.btAntId = (byte) (m.btAntId | 0x01);
                    m.nReadCount = m.nReadCount + 1;
                }
            }
            // Set after any non-null scan, whether or not any EPC in it was new.
            mIsNew = true;
        } catch (Exception ex) {
            ex.toString();
        }
    }

    // 盘存标签号，带掩码 mask
    public static void Inventory_6c_Mask(byte membank, int address, int len, byte[] maskData) {
        // Same merge as Inventory_6c, but the tags come from a mask-filtered scan and mIsNew is
        // not touched.
        try {
            String[] lable = UHfGetData.Scan6C_Mask(membank, address, len, maskData);
            if (lable == null) {
                scaned_num = 0;
                return;
            } else{
                for(int i=0;i<lable.length;i++){
                    Log.i(TAG, "Inventory_6c >>>>> lable["+ i + "] = "+ lable[i]);
                }
            }
            scaned_num = lable.length;
            for (int i = 0; i < scaned_num; i++) {
                String strEPC = lable[i].substring(0, lable[i].length()-2);
                String strRSSI = lable[i].substring( lable[i].length() - 2);
                if (strEPC == null || strEPC.equals("")) return;

                Integer nIndex = dtIndexMap.get(strEPC);  // 获取列表中已存在的数据节点
                if (nIndex == null) { // 说明以前没有
                    InventoryTagMap m = new InventoryTagMap();
                    m.strEPC = strEPC;
                    m.strRSSI = strRSSI;
                    m.nReadCount = 1;
                    m.btAntId = 1;
                    lsTagList.add(m);

                    nIndex = lsTagList.size() - 1;
                    dtIndexMap.put(strEPC, nIndex);
                } else {
                    InventoryTagMap m = lsTagList.get(nIndex);
                    m.strRSSI = strRSSI;
                    m.btAntId = (byte) (m.btAntId | 0x01);
                    m.nReadCount = m.nReadCount + 1;
                }
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }

    /**
     * One entry per distinct EPC: strRSSI holds the two hex characters from the latest read, and
     * nReadCount counts reads across all inventory calls.
     */
    public static class InventoryTagMap {
        public String strEPC;
        public String strRSSI;
        public byte btAntId;
        public int nReadCount;
    }

    /**
     * Static wrapper around the serial port and the reader object; the shared state means only one
     * module is handled at a time.
     */
    public static class UHfGetData {

        /**
         * Comma-separated supply names matched in open() and close(); names not listed there are
         * ignored.
         */
        private static String mPowers = "5V";
        private static SerialPort mSerialPort;
        private static OutputStream os;
        /**
         * Port number and baud rate for the SerialPort opened in open(), separate from the
         * baudrate handed to UHFLib in OpenUHf.
         */
        private static int port = 13;
        static UHFLib uhf;

        /**
         * Written once to the port, after power-up and the delay in open().
         */
        private static byte[] cmdAPP = Tools.HexString2Bytes("FF00041D0B");

        private static int buad = 57600;
        /**
         * Replaced by the reader's buffer on each Read6C, so this 256-byte array only lasts until
         * the first read.
         */
        private static byte[] Read6Cdata = new byte[256];

        /**
         * Returns the array itself, not a copy.
         */
        public static byte[] getRead6Cdata() {
            return Read6Cdata;
        }

        /**
         * These getters dereference uhf and need a successful OpenUHf first.
         */
        public static byte[] getUhfBeepEn() {
            return uhf.Get_BeepEn();
        }

        public static byte[] getUhfAnt() {
            return uhf.Get_Ant();
        }

        public static byte[] getUhfVersion() {
            return uhf.Get_TVersionInfo();
        }

        public static int getUhfBand() {
            return uhf.Get_band();
        }

        public static byte[] getUhfMaxFre() {
            return uhf.Get_dmaxfre();
        }

        public static byte[] getUhfMinFre() {
            return uhf.Get_dminfre();
        }

        public static byte[] getUhfdBm() {
            return uhf.Get_powerdBm();
        }

        public static byte[] getUhfTime() {
            return uhf.Get_ScanTime();
        }

        /**
         * -1 until the first scan, set to 0 when each scan starts, then to the tag count after a
         * successful one.
         */
        private static int Scan6CNum = -1;
        private static byte[] Scan6CData = new byte[20000];

        public static int getScanNum_6c() {
            return Scan6CNum;
        }

        public static byte[] getScanUID_6c() {
            return Scan6CData;
        }

        public static UHFLib getUhf() {
            return uhf;
        }

        //打开超高频模块 需要硬件支持
        public static int OpenUHf(String devPath, int baudrate) {
            try {
                // Power is switched on and cmdAPP is sent before the device file is checked. A
                // later exception here switches the power off and closes the port again.
                int ret = open();
                if (ret == -1) return -1;

                // If the device file isn't readable and writable, a root shell runs chmod 666 on
                // it; a non-zero exit or unchanged permissions throw, which the catch turns into
                // close() and -1.
                File driver = new File(devPath);
                if (!driver.canRead() || !driver.canWrite()) {
                    Process su = Runtime.getRuntime().exec("/system/bin/su");
                    String cmd = "chmod 666 " + driver.getAbsolutePath()
                            + "\n" + "exit\n";
                    su.getOutputStream().write(cmd.getBytes());
                    su.getOutputStream().flush();
                    if ((su.waitFor() != 0) || !driver.canRead() || !driver.canWrite()) {
                        throw new SecurityException();
                    }
                }

                // Returns open_reader's result unchanged.
                uhf = new UHFLib(baudrate, devPath);
                return uhf.open_reader();
            } catch (Exception e) {
                close();
                return -1;
            }
        }

        //关闭超高频模块
        public static int CloseUHf() {
            // When close() fails the reader is left open and -1 is returned.
            int ret = close();
            if (ret == -1) return -1;
            return uhf.close_reader();
        }

        //获取模块相关信息
        public static int GetUhfInfo() {
            try {
                // Only this method turns a reader exception into -1; the setters below let it
                // propagate.
                return uhf.ReGetInfo();
            } catch (Exception e) {
                return -1;
            }
        }

        //设置区域 频率范围
        public static int SetRegion(byte max, byte min, byte band) {
            return uhf.SetReader_Region(max, min, band);
        }

        //设置功率 发射功率
        public static int SetRfPower(byte ant) {
            return uhf.SetReader_Power(ant);
        }

        //设置信息 保存模块配置
        public static int SetUhfInfo(byte max, byte min, byte band, byte ant) {
            // Fixes the beep argument to 0.
            return SetUhfInfo(max, min, band, ant, (byte) 0x00, (byte) 0x00, (byte) 0x01);
        }

        /*常用命令设置*/
        //设置区域功率等信息
        private static int SetUhfInfo(byte max, byte min, byte band, byte ant, byte imane, byte uhfBeep, byte temp) {
            // All three setters run even when an earlier one fails; ReGetInfo runs only when all
            // return 0, and its result is ignored.
            int ret = uhf.SetReader_Region(max, min, band); //设置频率点
            int ret2 = uhf.SetReader_Power(ant);//设置功率
            int ret3 = uhf.SetReader_Beep(uhfBeep);
            if (ret == 0 && ret2 == 0 && ret3 == 0) {
                uhf.ReGetInfo();//获取信息
                return 0;
            } else
                return -1;
        }

        /**
         * Bytes are not zero-padded, so the length varies: {0x0A, 0x10} gives "a10".
         */
        public static String byteToString(byte[] byte1) {
            StringBuffer sb = new StringBuffer("");

            for (int i = 0; i < byte1.length; i++) {
                int intVal = byte1[i] & 0xFF;
                sb.append(Integer.toHexString(intVal));
            }
            return sb.toString();
        }

        /**
         * Each character is parsed as a decimal digit, "123" gives {1, 2, 3}; any other character
         * throws NumberFormatException.
         */
        public static byte[] stringToByte(String string) {
            byte[] byte1 = new byte[string.length()];

            for (int i = 0; i < string.length(); i++) {
                byte1[i] = Byte.valueOf(string.substring(i, i + 1));
            }

            return byte1;
        }

        /**
         * Converts the first s bytes only; s above the array length throws.
         */
        public static String byteToString(byte[] byte1, int s) {
            StringBuffer sb = new StringBuffer("");

            for (int i = 0; i < s; i++) {
                int intVal = byte1[i] & 0xFF;
                sb.append(Integer.toHexString(intVal));
            }
            return sb.toString();
        }

        //盘点6c标签
        public static String[] Scan6C(int target, int inv_s, int qcount) {
            // Target 0xFF forces inv_s, and so inv_t, to 0.
            if (target == 0xFF) {
                inv_s = 0;
            }
            byte inv_t;
            if (inv_s == 0)
                inv_t = 0;
            else
                inv_t = (byte) 0x06;
            try {
                // Targets 0 and 1 reset the shared session flag before each scan; targets 2 and 3
                // keep it, and the no-tag branch may flip it.
                if (target == 0 || target == 1)//只扫来一次
                    UHfData.target = 0;
                Scan6CNum = 0;
                // qcount is cut to a byte, so the 128 used by Inventory_6c is sent as (byte) -128.
                int ret = uhf.EPCC1G2_ScanEPC((byte) 0x04, (byte) target, (byte) 0x00, inv_t, UHfData.target, (byte) qcount, (byte) 0x14);

                if (ret == 0) {
                    Scan6CNum = uhf.EPCC1G2_Inventory_POUcharTagNum();
                    noTagCount = 0;
                    // Each record is a length byte L followed by (L & 0x7F) + 1 data bytes. For
                    // example, L = 0x0D gives 14 bytes (28 hex characters), and the next record
                    // starts at index 15.
                    Scan6CData = uhf.EPCC1G2_Inventory_pOUcharUIDList();
                    String mUId[] = new String[Scan6CNum];

                    Log.i("yl", "num = " + Scan6CNum + ">>>>>>len = " + Scan6CData.length);

                    int i = 0, index = 0;
                    for (; i < Scan6CNum; i++) {
                        StringBuffer sb = new StringBuffer("");

                        Log.i("yl", "length = " + Scan6CData[index]);
                        byte[] byte1 = new byte[(Scan6CData[index] & 0x7F) + 1 & 0xff];
                        int k = 0;
                        for (; k < ((Scan6CData[index] & 0x7F) + 1 & 0xff); k++) {
                            int intVal = Scan6CData[index + k + 1] & 0xFF;
                            String strAdd = Integer.toHexString(intVal);
                            // Padding gives every byte exactly two characters, which keeps the
                            // two-character RSSI split in Inventory_6c on one byte.
                            if (strAdd.length() == 1) sb.append("0");//补零
                            sb.append(strAdd);
                            byte1[k] = Scan6CData[index + k + 1];
                        }
                        mUId[i] = sb.toString().toUpperCase(Locale.ENGLISH);
                        index = index + k + 1;
                    }
                    return mUId;
                } else if (ret == 0x01) {
                    // Counts consecutive empty scans; any successful scan resets the count.
                    noTagCount++;

                    if (target == 0x02 || target == 0x03) {//在循环状态才有用
                        // After the 15th consecutive empty scan in mode 2 or 3, the flag toggles
                        // between 0 and 1 and counting restarts.
                        if (noTagCount > 14) {
                            UHfData.target = (byte) (1 - UHfData.target);//改变标志为
                            noTagCount = 0;
                        }
                    }
                }
            } catch (Exception ex) {

            }
            // Reached on any non-zero result other than success, or on an exception; Scan6CNum is
            // then left at 0 or at a partial value.
            return null;
        }

        //掩码扫描
        public static String[] Scan6C_Mask(byte memBank, int startAddr, int maskLen, byte[] maskData) {
            try {
                Scan6CNum = 0;
                // Uses the same record decoding as Scan6C; a failed mask scan does not change
                // noTagCount.
                int ret = uhf.EPCC1G2_ScanEPC_Mask(memBank, startAddr, maskLen, maskData);
                if (ret == 0) {
                    Scan6CNum = uhf.EPCC1G2_Inventory_POUcharTagNum();
                    noTagCount = 0;
                    Scan6CData = uhf.EPCC1G2_Inventory_pOUcharUIDList();
                    String mUId[] = new String[Scan6CNum];

                    Log.i("yl", "num = " + Scan6CNum + ">>>>>>len = " + Scan6CData.length);

                    int i = 0, index = 0;
                    for (; i < Scan6CNum; i++) {
                        StringBuffer sb = new StringBuffer("");

                        Log.i("yl", "length = " + Scan6CData[index]);
                        byte[] byte1 = new byte[(Scan6CData[index] & 0x7F) + 1 & 0xff];
                        int k = 0;
                        for (; k < ((Scan6CData[index] & 0x7F) + 1 & 0xff); k++) {
                            int intVal = Scan6CData[index + k + 1] & 0xFF;
                            String strAdd = Integer.toHexString(intVal);
                            if (strAdd.length() == 1) sb.append("0");//补零
                            sb.append(strAdd);
                            byte1[k] = Scan6CData[index + k + 1];
                        }
                        mUId[i] = sb.toString().toUpperCase(Locale.ENGLISH);
                        index = index + k + 1;
                    }
                    return mUId;
                }
            } catch (Exception ex) {

            }
            return null;
        }

        //读取6c信息
        public static int Read6C(byte eNum, byte[] epc, byte memBank, byte[] wordPtr, byte wordCnt, byte[] pwd) {
            // Read6Cdata is replaced even when the read fails; any non-zero result becomes -1.
            int iRet = uhf.ReadEPCC1G2(eNum, epc, memBank, wordPtr, wordCnt, pwd);
            Read6Cdata = uhf.ReadEPCC1G2_Data();
            if (iRet == 0) return 0;
            return -1;
        }

        //写6c
        public static int Write6c(byte wordCnt, byte eNum, byte epc[], byte membank, byte[] wordPtr, byte[] writedata, byte pwd[]) {
            return uhf.EPCC1G2_WriteCard(wordCnt, eNum, epc, membank, wordPtr, writedata, pwd);
        }

        /**
         * Writes a two-byte prefix followed by the new EPC into bank 1, starting from the word
         * that Tools.intToByte(1) gives. A 12-byte EPC gives 24 hex chars, 6 words, a prefix first
         * byte of 48, and a word count of 7. The epc must be non-empty, because bytesToHexString
         * returns null for it and length() then throws.
         */
        public static int WriteEPC(byte length, byte[] pwd, byte[] oldEpc, byte[] epc) {
            String strData = bytesToHexString(epc);
            int nCountLen = strData.length() / 4;
            byte mLen[] = new byte[2];
            mLen[0] = (byte) (epc.length * 4);
            String strLen = Tools.Bytes2HexString(mLen, 2);
            byte[] bWord = Tools.intToByte(1);
            strLen += strData;
            byte[] uii = hexStringToBytes(strLen);

            return uhf.EPCC1G2_WriteCard((byte) (nCountLen + 1), length, oldEpc, (byte) 0x01, bWord, uii, pwd);
        }

        /**
         * Null or empty input gives null; each byte becomes two lowercase hex characters.
         */
        public static String bytesToHexString(byte[] src) {
            StringBuilder stringBuilder = new StringBuilder("");
            if (src == null || src.length <= 0) {
                return null;
            }
            for (int i = 0; i < src.length; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }

        /**
         * start is inclusive and end exclusive; the emptiness check looks at the whole array, not
         * the range.
         */
        public static String bytesToHexString(byte[] src, int start, int end) {
            StringBuilder stringBuilder = new StringBuilder("");
            if (src == null || src.length <= 0) {
                return null;
            }
            for (int i = start; i < end; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            return stringBuilder.toString();
        }

        /**
         * An odd-length input drops its last character: "0A1" gives {0x0A}.
         */
        public static byte[] hexStringToBytes(String hexString) {
            if (hexString == null || hexString.equals("")) {
                return null;
            }
            hexString = hexString.toUpperCase(Locale.ENGLISH);
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            byte[] d = new byte[length];
            for (int i = 0; i < length; i++) {
                int pos = i * 2;
                d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
            }
            return d;
        }

        /**
         * Returns the position in the uppercase digit string, or -1 for any other character.
         */
        private static byte charToByte(char c) {
            return (byte) "0123456789ABCDEF".indexOf(c);
        }

        /**
         * The int arguments are cut to bytes and the reader's string is returned as is.
         */
        public static String lock6C(int membank, byte[] pwd, int lockType, int lockObj, byte[] uii) {
            return uhf.lock6C((byte) membank, pwd, (byte) lockType, (byte) lockObj, uii);
        }

        public static String kill6C(int killflag, byte[] pwd, byte[] uii) {
            return uhf.kill6C((byte) killflag, pwd, uii);
        }

        /**
         * Returns -1 if the port cannot be opened or the write fails, and 1 otherwise.
         */
        private static int open() {
            try {
                mSerialPort = new SerialPort(port, buad, 0);
            } catch (Exception ex) {
                return -1;
            }
            os = mSerialPort.getOutputStream();

            //打开电源
            if (mPowers != null && mPowers.length() > 0) {
                String[] power = mPowers.split(",");
                for (String mPower : power) {
                    if ("3.3V".equals(mPower)) {
                        mSerialPort.power3v3on();
                    } else if ("5V".equals(mPower)) {
                        mSerialPort.power_5Von();
                    } else if ("scan power".equals(mPower)) {
                        mSerialPort.scaner_poweron();
                    } else if ("psam power".equals(mPower)) {
                        mSerialPort.psam_poweron();
                    } else if ("rfid power".equals(mPower)) {
                        mSerialPort.rfid_poweron();
                    }
                }
            }

            try {
                // Waits 500 ms between switching power on and writing cmdAPP; an interrupt returns
                // -1 with the power left on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }

            try {
                os.write(cmdAPP);
                return 1;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        }

        // 关电源，关串口
        private static int close() {
            // Drives GPIO 89 low, then switches off the same supplies open() switched on, and
            // closes the stream before the port. Called before any successful open(), mSerialPort
            // is null and the catch returns -1.
            try {
                mSerialPort.setGPIOlow(89);

                if (mPowers != null && mPowers.length() > 0) {
                    String[] power = mPowers.split(",");
                    for (String mPower : power) {
                        if ("3.3V".equals(mPower)) {
                            mSerialPort.power3v3off();
                        } else if ("5V".equals(mPower)) {
                            mSerialPort.power_5Voff();
                        } else if ("scan power".equals(mPower)) {
                            mSerialPort.scaner_poweroff();
                        } else if ("psam power".equals(mPower)) {
                            mSerialPort.psam_poweroff();
                        } else if ("rfid power".equals(mPower)) {
                            mSerialPort.rfid_poweroff();
                        }
                    }
                }

                try {
                    // If closing the stream fails, -1 is returned and the port itself is not
                    // closed.
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
                mSerialPort.close(port);
                return 1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }
    }
}
