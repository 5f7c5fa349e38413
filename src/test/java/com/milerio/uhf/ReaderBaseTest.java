/*
 * Tests ReaderBase as UHFLib drives it, against UhfReaderModule, which receives what is written to
 * the serial port on /dev/ttyMT1 and queues its answers for reading. The private CRC helpers are
 * reached by reflection. The other tests open the reader and check that replies, including ones
 * split across small reads through SerialPort.readSize, are joined and parsed. The static settings
 * on the port and module are put back after each test.
 */
package com.milerio.uhf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltavel.scanlable.UHFLib;
import com.milerio.serialport.SerialPort;
import com.milerio.serialport.UhfReaderModule;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ReaderBase as UHFLib drives it, against the reader's stand-in on /dev/ttyMT1. */
@RunWith(RobolectricTestRunner.class)
public class ReaderBaseTest {
    /**
     * /dev/ttyMT1 is the only path whose writes the port hands to UhfReaderModule; writes to other
     * paths get no answer.
     */
    private final UHFLib uhf = new UHFLib(57600, "/dev/ttyMT1");

    @After
    public void tearDown() {
        // Both settings are static and shared by every test, so small reads or multi-tag frames
        // would otherwise leak into the next test.
        SerialPort.readSize = Integer.MAX_VALUE;
        UhfReaderModule.tagsPerFrame = 1;
    }

    @Test
    public void crcIsAppendedLowByteFirstAndChecksWholeFrames() throws Exception {
        Method crc = ReaderBase.class.getDeclaredMethod("getCRC", byte[].class, int.class);
        Method check = ReaderBase.class.getDeclaredMethod("CheckCRC", byte[].class, int.class);
        crc.setAccessible(true);
        check.setAccessible(true);
        byte[] frame = {4, (byte) 0xFF, 0x21, 0, 0};
        // getCRC covers the first 3 bytes and writes the 16-bit CRC into the next two, low byte
        // first: 0x19, then 0x95.
        crc.invoke(new ReaderBase(), frame, 3);
        assertArrayEquals(new byte[]{4, (byte) 0xFF, 0x21, 0x19, (byte) 0x95}, frame);
        // CheckCRC takes the whole 5-byte frame, CRC included.
        assertTrue((Boolean) check.invoke(new ReaderBase(), frame, 5));
        // Changing the command byte from 0x21 to 0x22 leaves the stored CRC stale, so the check
        // must fail.
        frame[2] = 0x22;
        assertFalse((Boolean) check.invoke(new ReaderBase(), frame, 5));
    }

    @Test
    public void replyInPiecesIsJoinedAndReadIntoFields() {
        UhfReaderModule.reset();
        // Each read now hands over at most 3 bytes, so every reply has to be gathered across
        // several reads.
        SerialPort.readSize = 3;
        assertEquals(0, uhf.open_reader());
        assertEquals(30, uhf.Get_powerdBm()[0]);
        assertEquals(0x13, uhf.Get_dmaxfre()[0]);
        assertEquals(1, uhf.Get_band());
        assertEquals(0, uhf.SetReader_Power((byte) 25));
        // The new power is checked on the module's side, not just through the 0 return code.
        assertEquals(25, UhfReaderModule.power());
    }

    @Test
    public void inventoryGathersEveryFrameEvenInPieces() {
        UhfReaderModule.reset();
        assertEquals(0, uhf.open_reader());
        // With no tags present the scan returns 1 rather than 0, and the count stays 0.
        assertEquals(1, uhf.EPCC1G2_ScanEPC((byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0x80, (byte) 0x14));
        assertEquals(0, uhf.EPCC1G2_Inventory_POUcharTagNum());
        UhfReaderModule.addTag("11223344");
        UhfReaderModule.addTag("E28011700000020A1B2C3D4E");
        SerialPort.readSize = 5;
        assertEquals(0, uhf.EPCC1G2_ScanEPC((byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0x80, (byte) 0x14));
        assertEquals(2, uhf.EPCC1G2_Inventory_POUcharTagNum());
        // Each tag is its length byte, its EPC and one more byte: 04, 11223344 and 4e, then 0c,
        // the 12-byte EPC and 4e, 20 bytes in all.
        assertEquals("04112233444e0ce28011700000020a1b2c3d4e4e", ReaderBase.bytesToHexString(uhf.EPCC1G2_Inventory_pOUcharUIDList(), 0, 20));

        UhfReaderModule.addTag("55667788");
        UhfReaderModule.tagsPerFrame = 2; // frames of several tags count each of them
        assertEquals(0, uhf.EPCC1G2_ScanEPC((byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0x80, (byte) 0x14));
        // The three tags now come packed two to a frame, so the count must add up the tags in each
        // frame rather than count frames.
        assertEquals(3, uhf.EPCC1G2_Inventory_POUcharTagNum());
    }

    @Test
    public void readTidBidSendsQSessionTargetAntennaAndScanTimeInTheirPlaces() {
        UhfReaderModule.reset();
        assertEquals(0, uhf.open_reader());
        new ReaderBase().Read_TIDBID((byte) 0xFF, (byte) 1, (byte) 0x80, (byte) 0x14, (byte) 4, 0, (byte) 0, new byte[2], (byte) 0,
                new byte[0], new byte[256], new int[1], new int[1]);
        // Bytes 3 to 7 of the last inventory command the module received must hold 4, 10, 1, 0x80
        // and 0x14, in that order.
        assertArrayEquals(new byte[]{4, 10, 1, (byte) 0x80, 0x14}, Arrays.copyOfRange(UhfReaderModule.lastInventory(), 3, 8));
    }
}
