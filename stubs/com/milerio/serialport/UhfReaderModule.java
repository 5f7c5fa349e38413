// Stand-in for the UHF RFID reader module on the handheld's serial port /dev/ttyMT1 (SerialPort
// wires it there). It answers the reader's frames: a length byte (the bytes after it), the
// address, the command, the data and a CRC-16 (reflected polynomial 0x8408, start 0xFFFF, low
// byte first), for 0x21 information, 0x01 inventory, 0x02 read, 0x03 write, 0x2F power, 0x22
// region and 0x40 beep; other commands get status 0xFE, frames with a bad CRC no answer. It holds
// the tags a run gives it (addTag), each with its EPC memory: CRC word, PC word (the EPC length
// in its top 5 bits) and the EPC, 8 words at least; it keeps what is written there and the power,
// region and beep that are set. An inventory answer carries tagsPerFrame tags a frame, and the
// last inventory frame received is kept (lastInventory).
package com.milerio.serialport;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UhfReaderModule {
    private static final byte RSSI = 0x4E;
    private static final List<byte[]> tags = new ArrayList<>();
    private static int power = 30;
    private static byte maxfre = 0x13, minfre = 0x40, beep = 1;
    private static byte[] input = new byte[0];
    /** How many tags one inventory answer frame carries. */
    public static int tagsPerFrame = 1;
    private static byte[] lastInventory;

    /** Puts a tag with this EPC (hex, whole words) in the reader's field. */
    public static synchronized void addTag(String epcHex) {
        int words = epcHex.length() / 4;
        byte[] memory = new byte[Math.max(16, 4 + words * 2)];
        memory[2] = (byte) (words << 3);
        for (int i = 0; i < words * 2; i++) {
            memory[4 + i] = (byte) Integer.parseInt(epcHex.substring(i * 2, i * 2 + 2), 16);
        }
        tags.add(memory);
    }

    /** Takes the tags away and sets the power, region and beep back. */
    public static synchronized void reset() {
        tags.clear();
        power = 30;
        maxfre = 0x13;
        minfre = 0x40;
        beep = 1;
        tagsPerFrame = 1;
    }

    /** The last inventory frame (0x01) the reader got. */
    public static synchronized byte[] lastInventory() {
        return lastInventory;
    }

    public static synchronized int power() {
        return power;
    }

    /** The power and each tag's EPC memory in hex. */
    public static synchronized String state() {
        StringBuilder sb = new StringBuilder("power " + power + ", tags");
        for (byte[] memory : tags) {
            sb.append(' ').append(hex(memory));
        }
        return sb.toString();
    }

    /** Bytes from the port; returns the answers to the frames they complete. */
    static synchronized byte[] receive(byte[] bytes) {
        input = Arrays.copyOf(input, input.length + bytes.length);
        System.arraycopy(bytes, 0, input, input.length - bytes.length, bytes.length);
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        while (input.length > 0 && input.length > (input[0] & 0xFF)) {
            byte[] frame = Arrays.copyOf(input, (input[0] & 0xFF) + 1);
            input = Arrays.copyOfRange(input, frame.length, input.length);
            if (frame.length >= 5 && crc(frame, frame.length) == 0 && (frame[1] == 0 || frame[1] == (byte) 0xFF)) {
                byte[] answer = answer(frame);
                answers.write(answer, 0, answer.length);
            }
        }
        return answers.toByteArray();
    }

    private static byte[] answer(byte[] f) {
        int cmd = f[2] & 0xFF;
        switch (cmd) {
            case 0x21:
                return frame(cmd, 0, 0x03, 0x01, 0x0F, 0x01, maxfre, minfre, power, 10, 0x01, beep, 0, 0);
            case 0x2F:
                power = f[3];
                return frame(cmd, 0);
            case 0x22:
                maxfre = f[3];
                minfre = f[4];
                return frame(cmd, 0);
            case 0x40:
                beep = f[3];
                return frame(cmd, 0);
            case 0x01: {
                lastInventory = f;
                if (tags.isEmpty()) {
                    return frame(cmd, 0x01, 0x01, 0);
                }
                // tagsPerFrame tags a frame (antenna, count, then length, EPC and RSSI a tag):
                // status 0x03 while more follow, 0x01 on the last.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < tags.size(); i += tagsPerFrame) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    data.write(0x01);
                    data.write(Math.min(tagsPerFrame, tags.size() - i));
                    for (int j = i; j < Math.min(i + tagsPerFrame, tags.size()); j++) {
                        byte[] epc = epc(tags.get(j));
                        data.write(epc.length);
                        data.write(epc, 0, epc.length);
                        data.write(RSSI);
                    }
                    byte[] frame = frame(cmd, i + tagsPerFrame >= tags.size() ? 0x01 : 0x03, data.toByteArray());
                    out.write(frame, 0, frame.length);
                }
                return out.toByteArray();
            }
            case 0x02:
            case 0x03: {
                // Read: ENum, EPC, Mem, WordPtr, Num, password. Write: ENum, WNum, data, Mem,
                // WordPtr, EPC, password.
                int eNum = f[3] & 0xFF, wNum = cmd == 0x03 ? f[4] & 0xFF : 0;
                int at = cmd == 0x02 ? 4 + eNum * 2 : 5 + wNum * 2;
                byte[] epc = Arrays.copyOfRange(f, cmd == 0x02 ? 4 : at + 2, (cmd == 0x02 ? 4 : at + 2) + eNum * 2);
                byte[] memory = null;
                for (byte[] tag : tags) {
                    if (Arrays.equals(epc(tag), epc)) {
                        memory = tag;
                    }
                }
                if (memory == null) {
                    return frame(cmd, 0xFB);
                }
                int start = (f[at + 1] & 0xFF) * 2, length = cmd == 0x02 ? (f[at + 2] & 0xFF) * 2 : wNum * 2;
                if (f[at] != 1 || start + length > memory.length) {
                    return frame(cmd, 0xFC, 0x03);
                }
                if (cmd == 0x03) {
                    System.arraycopy(f, 5, memory, start, length);
                    return frame(cmd, 0);
                }
                return frame(cmd, 0, Arrays.copyOfRange(memory, start, start + length));
            }
            default:
                return frame(cmd, 0xFE);
        }
    }

    /** The EPC that the PC word's length says. */
    private static byte[] epc(byte[] memory) {
        return Arrays.copyOfRange(memory, 4, 4 + ((memory[2] & 0xFF) >> 3) * 2);
    }

    private static byte[] frame(int cmd, int status, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        return frame(cmd, status, bytes);
    }

    private static byte[] frame(int cmd, int status, byte[] data) {
        byte[] frame = new byte[data.length + 6];
        frame[0] = (byte) (data.length + 5);
        frame[2] = (byte) cmd;
        frame[3] = (byte) status;
        System.arraycopy(data, 0, frame, 4, data.length);
        int crc = crc(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    /** Over a whole frame, its CRC included, this gives 0 when the CRC is right. */
    private static int crc(byte[] bytes, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return crc;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
