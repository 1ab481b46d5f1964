/*
 * Plain JUnit tests with no Android runner. They check that PermStack keeps its entries in push
 * order, with null for an empty stack and for indexes outside its range. They also check that
 * FileHandler's time helpers work on local time: each input has the UTC offset taken off so that
 * the results are the same in every time zone.
 */
package ixbedor.net.tabatatimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 14: PermStack and the time helpers of FileHandler. */
public class LibraryTest {

    @Test
    public void permStackKeepsEntriesInPushOrder() {
        PermStack stack = new PermStack();
        assertNull(stack.getLastEntry());
        assertEquals(0, stack.getAllFilenames().length);
        String[] a = {"a", "1"}, b = {"b", "2"};
        stack.push(a);
        stack.push(b);
        assertEquals(2, stack.getSize());
        assertArrayEquals(new String[][] {a, b}, stack.getAllFilenames());
        // Arrays compare by reference here, so getLastEntry must return the very array that was
        // pushed.
        assertEquals(b, stack.getLastEntry());
        assertNull(stack.getEntryDirect(-1));
        assertNull(stack.getEntryDirect(2));
        stack.clear();
        assertNull(stack.getEntryDirect(0));
    }

    @Test
    public void timesAreShownAsTimeOfDayAndAsSpreadsheetDays() {
        long local = FileHandler.getOffsetFromUtc();
        // 3723004 ms is 1 h 2 min 3 s 4 ms; taking off the offset puts it at that local time, and
        // adding a full day (86400000) leaves the string unchanged, so only the time of day is
        // shown.
        assertEquals("01:02:03.004", FileHandler.timeToString(3723004 - local));
        assertEquals("01:02:03.004", FileHandler.timeToString(86400000L + 3723004 - local));
        assertEquals(25569.0, FileHandler.excelTime(-local), 1e-9);
        // Twelve hours after the local epoch adds 0.5, so the result counts days with the time of
        // day as a fraction.
        assertEquals(25569.5, FileHandler.excelTime(12 * 3600000L - local), 1e-9);
    }
}
