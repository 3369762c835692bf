/*
 * Accepts loopback connections, each served on its own thread, and reads length-prefixed frames
 * with ResillientDaemonPacket. A register frame records the connection under guid/app and sends
 * any packets held for that key. A data frame goes, with its GUID rewritten to the sender's, to
 * the connection registered for the peer's GUID and the same app id, or is held until that one
 * registers. A topology request is answered with the file's bytes, read afresh each time. The
 * registered and held maps are shared across threads under the daemon's lock.
 */
package daemon;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import VelvaDex.rsock.ResillientDaemonPacket;
import VelvaDex.rsock.ResillientSocketDaemonConnector;

/**
 * Stand-in for the resilient-socket daemon, which can't be had here. It serves the apps of this
 * machine on the loopback address: it relays data packets between the apps registered under
 * (GUID, app id), holding them until their receiver registers, and answers topology requests with
 * the content of a topology file. It does not route between real devices.
 * Usage: ResillientSocketDaemon [port [topologyFile]]
 */
public class ResillientSocketDaemon implements Runnable {

    public static Logger logger = Logger.getLogger(ResillientSocketDaemon.class);

    private ServerSocket server;
    private Path topologyFile;
    private Map<String, OutputStream> registered = new HashMap<String, OutputStream>();
    private Map<String, List<ResillientDaemonPacket>> held = new HashMap<String, List<ResillientDaemonPacket>>();

    public ResillientSocketDaemon(int port, String topologyFile) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.topologyFile = Paths.get(topologyFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : ResillientSocketDaemonConnector.daemonPort;
        ResillientSocketDaemon daemon = new ResillientSocketDaemon(port, args.length > 1 ? args[1] : "stubs/topology.json");
        logger.log(Level.INFO, "daemon stand-in listening on " + daemon.server.getLocalSocketAddress());
        daemon.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket));
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException e) {
            logger.log(Level.ERROR, "daemon stand-in stopped: " + e);
        }
    }

    private static String key(String guid, String app) {
        return guid + "/" + app;
    }

    private void serve(Socket socket) {
        String self = null;
        OutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            String guid = null;
            while (true) {
                byte[] frame = new byte[8];
                in.readFully(frame);
                int length = (int) ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).getLong();
                frame = ByteBuffer.allocate(8 + length).put(frame).array();
                in.readFully(frame, 8, length);
                ResillientDaemonPacket pkt = ResillientDaemonPacket.parseFromDaemonBuffer(ByteBuffer.wrap(frame).position(frame.length));
                String app = pkt.getAddr().appId;
                if (pkt.getType() == ResillientDaemonPacket.REGISTER) {
                    guid = pkt.getAddr().guid;
                    self = key(guid, app);
                    List<ResillientDaemonPacket> waiting;
                    synchronized (this) {
                        registered.put(self, out);
                        waiting = held.remove(self);
                    }
                    logger.log(Level.INFO, "registered " + self);
                    for (int i = 0; waiting != null && i < waiting.size(); i++) {
                        deliver(out, waiting.get(i), self);
                    }
                } else if (pkt.getType() == ResillientDaemonPacket.DATA) {
                    String to = key(pkt.getAddr().guid, app);
                    pkt.getAddr().guid = guid;
                    OutputStream receiver;
                    synchronized (this) {
                        receiver = registered.get(to);
                        if (receiver == null) {
                            held.computeIfAbsent(to, k -> new ArrayList<ResillientDaemonPacket>()).add(pkt);
                        }
                    }
                    if (receiver == null) {
                        logger.log(Level.INFO, "held a packet from " + guid + " for " + to);
                    } else {
                        deliver(receiver, pkt, to);
                    }
                } else if (pkt.getType() == ResillientDaemonPacket.TOPOLOGY_REQUEST) {
                    byte[] topology;
                    try {
                        topology = Files.readAllBytes(topologyFile);
                    } catch (IOException e) {
                        logger.log(Level.ERROR, "could not read the topology file: " + e);
                        continue;
                    }
                    send(out, new ResillientDaemonPacket(ResillientDaemonPacket.TOPOLOGY_REPLY, pkt.getAddr(), 0, topology));
                    logger.log(Level.INFO, "topology sent to " + key(pkt.getAddr().guid, app));
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (self != null) {
                    registered.remove(self, out);
                }
            }
            logger.log(Level.INFO, "connection closed" + (self == null ? "" : " by " + self));
        }
    }

    private void deliver(OutputStream receiver, ResillientDaemonPacket pkt, String to) {
        try {
            send(receiver, pkt);
            logger.log(Level.INFO, "delivered a packet from " + pkt.getAddr().guid + " to " + to);
        } catch (IOException e) {
            logger.log(Level.ERROR, "could not deliver a packet to " + to + ": " + e);
        }
    }

    private static void send(OutputStream out, ResillientDaemonPacket pkt) throws IOException {
        // One lock per connection keeps frames written from several threads whole.
        synchronized (out) {
            out.write(pkt.toBuffer().array());
        }
    }
}
