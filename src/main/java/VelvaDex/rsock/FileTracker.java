package VelvaDex.rsock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the packets of one file as they arrive. Packet number i stands at index i of packets,
 * null until it has come.
 */
public class FileTracker {

    private String uuid;
    private int fileSize;
    private int totalNumOfPackets;
    private int total_no_of_received_packets = 0;
    public List<Packet> packets;

    public FileTracker(String uuid, int fileSize, int totalNumOfPackets) {
        this.uuid = uuid;
        this.fileSize = fileSize;
        this.totalNumOfPackets = totalNumOfPackets;
        packets = new ArrayList<Packet>(Collections.nCopies(totalNumOfPackets, (Packet) null));
    }

    /**
     * A packet number that has come before replaces the earlier copy and is counted once.
     */
    public void createAPacketAndPush(int packetNo, byte[] data, boolean received, int dataSize, String legger) {
        if (packets.get(packetNo) == null) {
            total_no_of_received_packets++;
        }
        packets.set(packetNo, new Packet(data, dataSize));
    }

    public List<Integer> getWhichAreTheYetMissingPackets() {
        List<Integer> missing = new ArrayList<Integer>();
        for (int i = 0; i < totalNumOfPackets; i++) {
            if (packets.get(i) == null) {
                missing.add(i);
            }
        }
        return missing;
    }

    public int getNumOfYetMissingPackets() {
        return totalNumOfPackets - total_no_of_received_packets;
    }

    public String getUUid() {
        return uuid;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getTotalNumOfPackets() {
        return totalNumOfPackets;
    }

    public int getTotal_no_of_received_packets() {
        return total_no_of_received_packets;
    }
}
