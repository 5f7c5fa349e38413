// Placeholder so the tree compiles; the RFID issue fills it in.
package com.milerio.serialport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    public SerialPort(File device, int baudrate, int flags) throws IOException {
    }

    public InputStream getInputStream() {
        return null;
    }

    public OutputStream getOutputStream() {
        return null;
    }

    public void close() {
    }
}
