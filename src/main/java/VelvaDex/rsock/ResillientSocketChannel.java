package VelvaDex.rsock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An app's channel through the local daemon. Its reader thread queues the data packets for read
 * and hands topology replies to the app's Topology.
 */
public class ResillientSocketChannel {

    public static Logger logger = Logger.getLogger(ResillientSocketChannel.class);

    public static final int topologyFetchInterval = 5000;

    private ResillientSocketDaemonConnector connector;
    private String appId;
    private ResillientQosRequirement qos;
    private boolean topologyFetch;
    private BlockingQueue<ResillientDaemonPacket> packets = new LinkedBlockingQueue<ResillientDaemonPacket>();

    private ResillientSocketChannel(ResillientSocketDaemonConnector connector, String appId,
                                    ResillientQosRequirement qos, boolean topologyFetch) {
        this.connector = connector;
        this.appId = appId;
        this.qos = qos;
        this.topologyFetch = topologyFetch;
    }

    /**
     * Connects to the daemon and registers the app; throws UncheckedIOException when no daemon
     * answers.
     */
    public static ResillientSocketChannel open(String localGUID, String appId, ResillientQosRequirement qos,
                                               boolean topologyFetch) {
        try {
            ResillientSocketChannel channel = new ResillientSocketChannel(
                    new ResillientSocketDaemonConnector(localGUID), appId, qos, topologyFetch);
            channel.connector.register(appId);
            if (topologyFetch) {
                Topology topology = Topology.createInstance(topologyFetchInterval, appId, qos.ttl, localGUID, channel.connector);
                // An earlier instance for the same app id has already run and can't be started again.
                if (topology.getState() == Thread.State.NEW) {
                    topology.start();
                }
            }
            new Thread(channel::readFromDaemon).start();
            return channel;
        } catch (IOException e) {
            logger.log(Level.ERROR, "Could not reach the daemon on port " + ResillientSocketDaemonConnector.daemonPort + ": " + e);
            throw new UncheckedIOException(e);
        }
    }

    private void readFromDaemon() {
        try {
            ResillientDaemonPacket pkt;
            while ((pkt = connector.read()) != null) {
                if (pkt.getType() == ResillientDaemonPacket.TOPOLOGY_REPLY) {
                    Topology.getInstance(appId).inputTopology(new String(pkt.getPayload(), StandardCharsets.UTF_8));
                } else {
                    packets.add(pkt);
                }
            }
        } catch (IOException e) {
            logger.log(Level.INFO, "Reading from the daemon ended for app " + appId + ": " + e);
        } finally {
            packets.add(new TerminatePacketForResDaemonPacket());
        }
    }

    /**
     * Puts the next packet's payload into dst and flips it. Returns -1 once reading from the daemon
     * has ended, by close or by the daemon.
     */
    public int read(ByteBuffer dst) throws IOException {
        ResillientDaemonPacket pkt;
        try {
            pkt = packets.take();
        } catch (InterruptedException e) {
            return -1;
        }
        if (pkt instanceof TerminatePacketForResDaemonPacket) {
            return -1;
        }
        dst.put(pkt.getPayload());
        dst.flip();
        return pkt.getPayload().length;
    }

    public int write(ByteBuffer src, String remoteGUID) throws IOException {
        byte[] payload = new byte[src.remaining()];
        src.get(payload);
        return connector.write(ResillientDaemonPacket.dataPacket(appId, remoteGUID, qos.ttl, payload).toBuffer());
    }

    public void close() {
        if (topologyFetch) {
            Topology.getInstance(appId).terminate();
        }
        try {
            connector.close();
        } catch (IOException e) {
            logger.log(Level.ERROR, "Closing the daemon connection failed: " + e);
        }
    }
}
