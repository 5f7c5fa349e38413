// Stand-in for the PDA vendor's serial-port library (cn.pda.serialport.SerialPort): one of the
// handheld's numbered serial ports and its power switches (3.3 V, 5 V, scanner, PSAM, RFID) and
// GPIO lines. A port keeps the bytes written to it; the switches and lines keep their state.
package cn.pda.serialport;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class SerialPort {
    public static boolean power3v3, power5v, scanerPower, psamPower, rfidPower;
    /** GPIO lines driven low. */
    public static final Set<Integer> lowGpios = new HashSet<>();

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    public SerialPort(int port, int baudrate, int flags) {
    }

    public OutputStream getOutputStream() {
        return written;
    }

    public void power3v3on() {
        power3v3 = true;
    }

    public void power3v3off() {
        power3v3 = false;
    }

    public void power_5Von() {
        power5v = true;
    }

    public void power_5Voff() {
        power5v = false;
    }

    public void scaner_poweron() {
        scanerPower = true;
    }

    public void scaner_poweroff() {
        scanerPower = false;
    }

    public void psam_poweron() {
        psamPower = true;
    }

    public void psam_poweroff() {
        psamPower = false;
    }

    public void rfid_poweron() {
        rfidPower = true;
    }

    public void rfid_poweroff() {
        rfidPower = false;
    }

    public void setGPIOlow(int num) {
        lowGpios.add(num);
    }

    public void close(int port) {
        // Nothing to release: what was written stays in memory.
    }
}
