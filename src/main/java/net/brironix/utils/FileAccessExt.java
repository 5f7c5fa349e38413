package net.brironix.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a file in pieces, from start on, for the chunked upload. */
public class FileAccessExt {
    private final RandomAccessFile file;
    private final long start;

    public FileAccessExt(String path, long start) throws IOException {
        this.file = new RandomAccessFile(path, "r");
        this.start = start;
    }

    public Long getFileLength() throws IOException {
        return file.length();
    }

    /** Up to length bytes at offset; Detail.length says how many were read. */
    public synchronized Detail getContent(long offset, int length) {
        Detail detail = new Detail();
        detail.data = new byte[length];
        try {
            file.seek(start + offset);
            int read = file.read(detail.data);
            detail.length = Math.max(read, 0);
        } catch (IOException e) {
            detail.length = 0;
        }
        return detail;
    }

    public static class Detail {
        public byte[] data;
        public int length;
    }
}
