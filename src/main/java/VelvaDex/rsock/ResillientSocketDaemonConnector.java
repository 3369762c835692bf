/*
 * Connects over TCP to a daemon on localhost at daemonPort, registers one app, and then exchanges
 * length-prefixed little-endian frames with it. The constructor opens the channel, and register
 * must succeed before write and read, which throw otherwise; sendTopologyRequest does not check
 * registration. register and sendTopologyRequest hold the channel's lock while writing, but write
 * does not take it. read takes an 8-byte length, then the payload, copies both back into recvBuf
 * for the packet parser, and stamps the registered app id on the result.
 */
package VelvaDex.rsock;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ResillientSocketDaemonConnector {

    public static Logger logger = Logger.getLogger(ResillientSocketDaemonConnector.class);


    private String DaemonGUIDAddr = "";
    public static int daemonPort = 19999;
    /**
     * Returns daemonAddr, which the constructor builds from the local guid with an empty second
     * argument.
     */
    public ResillientSocketAddressGUID getDaemonGUIDAddr() {
        return daemonAddr;
    }
    public ResillientSocketAddressGUID daemonAddr;
    private SocketChannel sc;
    /**
     * Bounds a whole received frame, the 8 length bytes plus payload, so read accepts payloads of
     * at most 64223 bytes.
     */
    public static final int bufCapacity = 64231;
    private ByteBuffer recvBuf;
    private boolean isRegistered;
    private String app;
    /**
     * Static, so these counters are shared by every connector instance; they only feed log lines.
     */
    public static int socket_read_count = 0;
    public static int socket_write_count = 0;

    public ResillientSocketDaemonConnector(String localguid) throws IOException {
        DaemonGUIDAddr = localguid;
        daemonAddr = new ResillientSocketAddressGUID(DaemonGUIDAddr, "");

        // Opening with an address also connects, so the constructor throws IOException when
        // nothing listens on the port.
        sc = SocketChannel.open(new InetSocketAddress("localhost", daemonPort));

        recvBuf = ByteBuffer.allocate(bufCapacity);
        recvBuf.order(ByteOrder.LITTLE_ENDIAN);
    }

    public boolean register(String app) throws IOException {
        // A second call returns false without writing, so each connector carries at most one app.
        if (isRegistered) {
            return false;
        }
        ResillientDaemonPacket pkt = ResillientDaemonPacket.registerPacket(app, getDaemonGUIDAddr());
        int r = 0;
        ByteBuffer toWrite = pkt.toBuffer();
        synchronized (sc) {
            // A single channel write may take only part of the buffer, so this loops until all of
            // it is sent and sums the byte counts in r.
            while (toWrite.hasRemaining()) {
                r += sc.write(toWrite);
            }

            logger.log(Level.ALL, "socket write for register packet for app : " + app + " " + r);
        }

        // Registration counts as done only when some bytes went out; an empty packet buffer leaves
        // the connector unregistered.
        if (r > 0) {
            this.isRegistered = true;
            this.app = app;
            return true;
        } else {
            return false;
        }
    }

    public boolean sendTopologyRequest(String app, ResillientSocketAddressGUID addr) throws IOException {
        ResillientDaemonPacket pkt = ResillientDaemonPacket.topologyPacket(app, addr);
        int r = 0;
        ByteBuffer toWrite = pkt.toBuffer();
        synchronized (sc) {
            while (toWrite.hasRemaining()) {
                r += sc.write(toWrite);
            }
        }
        if (r > 0) {
            logger.log(Level.ALL, "Topology request sent.");
            return true;
        } else {
            return false;
        }
    }

    public int write(ByteBuffer src) throws IOException {
        if (! this.isRegistered) {
            throw new IOException("daemon is not connected yet");
        }
        int r = -1;
        if (sc.isOpen() && sc.isConnected()) {
            // One write call, which may send only part of src; r stays -1 when the channel is not
            // open and connected.
            r = sc.write(src);
        }
        // Resets src to position 0 whether or not it was sent, so the caller sees the same buffer
        // from its start again.
        src.rewind();

        logger.log(Level.ALL, new StringBuilder("xxx socket write ").append(r).append(" ").append(socket_write_count).toString());
        socket_write_count += 1;


        return r;
    }

    /**
     * Blocks until a whole frame has arrived. Returns null when the channel is not open and
     * connected, and throws EOFException when the daemon closes the connection.
     */
    public ResillientDaemonPacket read() throws IOException {
        if (!this.isRegistered) {
            throw new IOException("daemon is not connected yet");
        }
        if (sc.isOpen() && sc.isConnected()) {
            {

                long size_of_recv = 0;

                // The frame header is an 8-byte little-endian long giving the payload length.
                ByteBuffer size = ByteBuffer.allocate(8);
                size.order(ByteOrder.LITTLE_ENDIAN);
                size.clear();
                int lengthBytesRead = 0;


                logger.log(Level.ALL,"read: " + 8);

                // Loops until all 8 length bytes are in, since a read can return fewer; a return
                // of -1 means the daemon closed the stream.
                do {
                    int r = sc.read(size);
                    if (r > 0) {
                        lengthBytesRead += r;
                    } else if (r < 0) {
                        throw new EOFException("daemon closed the connection");
                    }
                } while (size.position() < 8);


                size.flip();
                size_of_recv = size.getLong();
                size.rewind();

                logger.log(Level.ALL,"size of data to be read: " + size_of_recv);

                // Rejects negative lengths and any payload that would not fit in recvBuf after the
                // 8-byte header, which also keeps the int cast exact; with capacity 64231 the
                // largest accepted is 64223.
                if (size_of_recv < 0 || size_of_recv > recvBuf.capacity() - size.limit()) {
                    throw new IOException("invalid packet length from daemon: " + size_of_recv);
                }


                ByteBuffer recv = ByteBuffer.allocate((int) size_of_recv);
                recv.order(ByteOrder.LITTLE_ENDIAN);
                recv.clear();
                int payloadBytesRead = 0;
                // With a zero length the buffer has no room, so one read returns 0 and the loop
                // ends at once.
                do {
                    int r = sc.read(recv);
                    if (r > 0) {
                        payloadBytesRead += r;
                    } else if (r < 0) {
                        throw new EOFException("daemon closed the connection");
                    }
                } while (recv.position() < size_of_recv);


                recv.flip();

                logger.log(Level.ALL,new StringBuilder("xxx socket read: ").append(8 + recv.limit()).append(" ").append(socket_read_count).toString());
                socket_read_count += 1;

                // recvBuf is reused on every call: it is cleared, then refilled with the length
                // prefix and payload so the parser sees the whole frame, and it is passed on with
                // its position at the frame's end.
                recvBuf.clear();


                for (int i = 0; i < size.limit(); i++) {
                    recvBuf.put(size.get(i));
                }
                for (int i = 0; i < recv.limit(); i++) {
                    recvBuf.put(recv.get(i));
                }

                ResillientDaemonPacket pkt = ResillientDaemonPacket.parseFromDaemonBuffer(recvBuf);

                recvBuf.clear();


                // The parsed packet's address takes the app id from register.
                pkt.getAddr().appId = this.app;
                return pkt;
            }
        } else {
            return null;
        }
    }

    public void close() throws IOException {
        sc.close();
        // Clears registration so later read and write calls throw.
        this.isRegistered = false;
    }

    public String getApp() {
        return this.app;
    }

}
