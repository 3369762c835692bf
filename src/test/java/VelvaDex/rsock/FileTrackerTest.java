/*
 * Feeds a three-packet FileTracker out of order with a repeat and checks that each packet number
 * is counted once, that missing numbers are listed, and that a later push fills its slot.
 */
package VelvaDex.rsock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FileTrackerTest {

    @Test
    public void packetsOutOfOrderAndRepeatedAreCountedOnceAtTheirNumber() {
        FileTracker tracker = new FileTracker("abcdefghijkl", 9, 3);
        tracker.createAPacketAndPush(2, new byte[] {7, 8, 9}, true, 3, "");
        tracker.createAPacketAndPush(0, new byte[] {1, 2, 3}, true, 3, "");
        // The repeat of packet 2 replaces the stored copy without being counted, so 2 are received
        // and 3 - 2 = 1 is missing.
        tracker.createAPacketAndPush(2, new byte[] {7, 8, 9}, true, 3, "");

        assertEquals(1, tracker.getNumOfYetMissingPackets());
        assertEquals(Arrays.asList(1), tracker.getWhichAreTheYetMissingPackets());
        assertEquals(2, tracker.getTotal_no_of_received_packets());

        tracker.createAPacketAndPush(1, new byte[] {4, 5, 6}, true, 3, "");
        assertEquals(0, tracker.getNumOfYetMissingPackets());
        assertEquals(tracker.getTotalNumOfPackets(), tracker.getTotal_no_of_received_packets());
        assertArrayEquals(new byte[] {4, 5, 6}, tracker.packets.get(1).getData());
    }
}
