package VelvaDex.rsock;

/**
 * The data of one received packet of a file.
 */
public class Packet {

    private byte[] data;
    private int dataSize;

    public Packet(byte[] data, int dataSize) {
        this.data = data;
        this.dataSize = dataSize;
    }

    public byte[] getData() {
        return data;
    }

    public int getDataSize() {
        return dataSize;
    }
}
