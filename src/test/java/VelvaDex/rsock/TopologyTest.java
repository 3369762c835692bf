/*
 * Tests Topology's path search on JSON replies fed in directly, and the retry of its request
 * thread against a connector whose first request fails.
 */
package VelvaDex.rsock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TopologyTest {

    /**
     * One topology entry as JSON: a link from one vertex to another with its quality.
     */
    private static String link(String from, String to, double linkQuality) {
        return "{\"lastHopIP\": \"" + from + "\", \"destinationIP\": \"" + to + "\", \"linkQuality\": " + linkQuality + "}";
    }

    @Test
    public void shortestPathFollowsLinkQualityAndIgnoresAReplyWithoutRoutesOrForAnotherApp() {
        // The connector may be null because this instance is never started.
        Topology topology = Topology.createInstance(1000, "topologyTest", 0, "a", null);
        topology.inputTopology("{\"routes\": [], \"topology\": [" + link("a", "b", 0.25) + ", " + link("a", "c", 1.0)
                + ", " + link("c", "b", 0.5) + "]}");

        // The asserted weights fit a cost of 1/linkQuality per link: a→c→b costs 1/1.0 + 1/0.5 =
        // 3, less than 1/0.25 = 4 for the direct link.
        assertEquals(Arrays.asList("a", "c", "b"), topology.getShortestPath("a", "b").getVertexList());
        assertEquals(3.0, topology.getShortestPathWeight("a", "b"), 1e-9);

        // A reply without a "routes" key leaves the graph as it was, so the weight stays 3.0.
        topology.inputTopology("{\"topology\": [" + link("x", "y", 1.0) + "]}");
        assertEquals(3.0, topology.getShortestPathWeight("a", "b"), 1e-9);

        // Instances are kept per app id, so input to another app's instance leaves this one
        // unchanged.
        Topology.createInstance(1000, "otherTopologyTest", 0, "x", null).inputTopology("{\"routes\": [], \"topology\": ["
                + link("x", "y", 1.0) + "]}");
        assertEquals(3.0, topology.getShortestPathWeight("a", "b"), 1e-9);
    }

    @Test
    public void aFailedTopologyRequestIsRetried() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        try (ServerSocket daemon = new ServerSocket(0)) {
            // Set before the connector is built so that its connection reaches this listener.
            ResillientSocketDaemonConnector.daemonPort = daemon.getLocalPort();
            // The 10 ms interval makes a retry come quickly; only the first request throws.
            Topology topology = Topology.createInstance(10, "topologyRetryTest", 0, "a", new ResillientSocketDaemonConnector("a") {
                @Override
                public boolean sendTopologyRequest(String app, ResillientSocketAddressGUID addr) throws IOException {
                    if (requests.incrementAndGet() == 1)
                        throw new IOException("request failed");
                    return true;
                }
            });
            topology.start();
            // Waits for up to 100 × 10 ms for a second request.
            for (int i = 0; i < 100 && requests.get() < 2; i++)
                Thread.sleep(10);
            topology.terminate();
        }
        // A second request shows the thread kept running after the IOException.
        assertTrue(requests.get() >= 2);
    }
}
