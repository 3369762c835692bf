package VelvaDex.rsock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A packet exchanged with the daemon. On the socket each packet is one frame, all numbers
 * little-endian:
 * <pre>
 *   8 bytes  length of the rest of the frame
 *   1 byte   type: REGISTER, DATA, TOPOLOGY_REQUEST or TOPOLOGY_REPLY
 *   2 bytes  length of the app id, then its UTF-8 bytes
 *   2 bytes  length of the GUID, then its UTF-8 bytes: the device's own for register and
 *            topology, the peer's for data (the destination when sent, the sender when delivered)
 *   8 bytes  ttl (data only, 0 otherwise)
 *   the rest the payload: the packet's bytes for data, the topology's JSON text for a reply
 * </pre>
 * The header is 21 bytes plus the app id and GUID, so with Interface's 64109-byte packets the
 * two fit in ResillientSocketDaemonConnector.bufCapacity while they take up to 101 bytes.
 */
public class ResillientDaemonPacket {

    public static final byte REGISTER = 0;
    public static final byte DATA = 1;
    public static final byte TOPOLOGY_REQUEST = 2;
    public static final byte TOPOLOGY_REPLY = 3;

    private byte type;
    private ResillientSocketAddressGUID addr;
    private long ttl;
    private byte[] payload;

    public ResillientDaemonPacket() {
    }

    public ResillientDaemonPacket(byte type, ResillientSocketAddressGUID addr, long ttl, byte[] payload) {
        this.type = type;
        this.addr = addr;
        this.ttl = ttl;
        this.payload = payload;
    }

    public static ResillientDaemonPacket registerPacket(String app, ResillientSocketAddressGUID addr) {
        return new ResillientDaemonPacket(REGISTER, new ResillientSocketAddressGUID(addr.guid, app), 0, new byte[0]);
    }

    public static ResillientDaemonPacket topologyPacket(String app, ResillientSocketAddressGUID addr) {
        return new ResillientDaemonPacket(TOPOLOGY_REQUEST, new ResillientSocketAddressGUID(addr.guid, app), 0, new byte[0]);
    }

    public static ResillientDaemonPacket dataPacket(String app, String remoteGUID, long ttl, byte[] payload) {
        return new ResillientDaemonPacket(DATA, new ResillientSocketAddressGUID(remoteGUID, app), ttl, payload);
    }

    /**
     * The whole frame, length prefix included, with position 0 and limit at its end.
     */
    public ByteBuffer toBuffer() {
        byte[] app = addr.appId.getBytes(StandardCharsets.UTF_8);
        byte[] guid = addr.guid.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + 13 + app.length + guid.length + payload.length);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putLong(buf.capacity() - 8).put(type);
        buf.putShort((short) app.length).put(app).putShort((short) guid.length).put(guid);
        buf.putLong(ttl).put(payload);
        buf.flip();
        return buf;
    }

    /**
     * Reads the frame that stands from index 0 to the buffer's position, length prefix included.
     */
    public static ResillientDaemonPacket parseFromDaemonBuffer(ByteBuffer buf) {
        ByteBuffer frame = buf.duplicate();
        frame.flip();
        frame.order(ByteOrder.LITTLE_ENDIAN);
        frame.position(8);
        byte type = frame.get();
        String app = readString(frame);
        String guid = readString(frame);
        long ttl = frame.getLong();
        byte[] payload = new byte[frame.remaining()];
        frame.get(payload);
        return new ResillientDaemonPacket(type, new ResillientSocketAddressGUID(guid, app), ttl, payload);
    }

    private static String readString(ByteBuffer frame) {
        byte[] bytes = new byte[frame.getShort()];
        frame.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public byte getType() {
        return type;
    }

    public ResillientSocketAddressGUID getAddr() {
        return addr;
    }

    public byte[] getPayload() {
        return payload;
    }
}
