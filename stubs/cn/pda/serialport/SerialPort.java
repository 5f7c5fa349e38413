// Placeholder so the tree compiles; the RFID issue fills it in.
package cn.pda.serialport;

import java.io.OutputStream;

public class SerialPort {
    public SerialPort(int port, int baudrate, int flags) {
    }

    public OutputStream getOutputStream() {
        return null;
    }

    public void power3v3on() {
    }

    public void power3v3off() {
    }

    public void power_5Von() {
    }

    public void power_5Voff() {
    }

    public void scaner_poweron() {
    }

    public void scaner_poweroff() {
    }

    public void psam_poweron() {
    }

    public void psam_poweroff() {
    }

    public void rfid_poweron() {
    }

    public void rfid_poweroff() {
    }

    public void setGPIOlow(int num) {
    }

    public void close(int port) {
    }
}
