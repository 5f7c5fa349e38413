/*
 * Robolectric test of UHfData's inventory against a reader module whose tag list the test
 * controls. Two rounds, first with one tag and then with two, must leave two merged entries with
 * read counts kept per EPC. A later empty round must report zero scanned while keeping the
 * accumulated list.
 */
package com.daltavel.scanlable;

import static org.junit.Assert.assertEquals;

import com.milerio.serialport.UhfReaderModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UHfDataTest {

    @Test
    public void inventoryMergesTagsByEpcAndCountsTheirReads() {
        // The lists are static, so they are cleared to stop entries from earlier tests leaking
        // into this one.
        UHfData.lsTagList.clear();
        UHfData.dtIndexMap.clear();
        UHfData.UHfGetData.uhf = new UHFLib(57600, "/dev/ttyMT1");
        assertEquals(0, UHfData.UHfGetData.uhf.open_reader());
        UhfReaderModule.reset();
        UhfReaderModule.addTag("11223344");
        UHfData.Inventory_6c(0, 0);
        // There is no reset before this round, so it sees both tags, and the first tag's count
        // reaches 2.
        UhfReaderModule.addTag("55667788");
        UHfData.Inventory_6c(0, 0);
        assertEquals(2, UHfData.getScanedNum());
        assertEquals(2, UHfData.lsTagList.size());
        assertEquals(2, UHfData.lsTagList.get(0).nReadCount);
        assertEquals(1, UHfData.lsTagList.get(1).nReadCount);
        assertEquals("4E", UHfData.lsTagList.get(1).strRSSI);
        // dtIndexMap maps each EPC to its position in lsTagList.
        assertEquals(Integer.valueOf(1), UHfData.dtIndexMap.get("55667788"));
        UhfReaderModule.reset();
        UHfData.Inventory_6c(0, 0);
        // getScanedNum counts only the latest round, while lsTagList keeps earlier tags.
        assertEquals(0, UHfData.getScanedNum());
        assertEquals(2, UHfData.lsTagList.size());
    }
}
