// Stand-in for the serial-port library that com.milerio.uhf.ReaderBase opens: a port on a device
// file. As with the real port, the file must be there, readable and writable; no device I/O
// happens. /dev/ttyMT1 is wired in-process to the UHF reader module's stand-in (UhfReaderModule):
// what is written goes to the reader and its answers wait on the input. Other paths have nothing
// on the far side. Reads return at once with what waits, 0 bytes (or -1 from read()) when nothing
// does, as a port opened for polling does.
package com.milerio.serialport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SerialPort {
    /** The most bytes one read hands over; a small value makes a slow line that gives a reply in pieces. */
    public static int readSize = Integer.MAX_VALUE;

    private final boolean reader;
    private byte[] waiting = new byte[0];

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("cannot open " + device);
        }
        reader = device.getPath().equals("/dev/ttyMT1");
    }

    private final InputStream in = new InputStream() {
        @Override
        public int read() {
            byte[] one = new byte[1];
            return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            synchronized (SerialPort.this) {
                int n = Math.min(Math.min(len, readSize), waiting.length);
                System.arraycopy(waiting, 0, b, off, n);
                waiting = Arrays.copyOfRange(waiting, n, waiting.length);
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (SerialPort.this) {
                return waiting.length;
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            if (!reader) {
                return;
            }
            byte[] answer = UhfReaderModule.receive(Arrays.copyOfRange(b, off, off + len));
            synchronized (SerialPort.this) {
                byte[] all = Arrays.copyOf(waiting, waiting.length + answer.length);
                System.arraycopy(answer, 0, all, waiting.length, answer.length);
                waiting = all;
            }
        }
    };

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close() {
        synchronized (this) {
            waiting = new byte[0];
        }
    }
}
