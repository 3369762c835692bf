package VelvaDex.rsock;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TopologyTest {

    private static String link(String from, String to, double linkQuality) {
        return "{\"lastHopIP\": \"" + from + "\", \"destinationIP\": \"" + to + "\", \"linkQuality\": " + linkQuality + "}";
    }

    @Test
    public void shortestPathFollowsLinkQualityAndAReplyWithoutRoutesIsIgnored() {
        Topology topology = Topology.createInstance(1000, "topologyTest", 0, "a", null);
        topology.inputTopology("{\"routes\": [], \"topology\": [" + link("a", "b", 0.25) + ", " + link("a", "c", 1.0)
                + ", " + link("c", "b", 0.5) + "]}");

        assertEquals(Arrays.asList("a", "c", "b"), topology.getShortestPath("a", "b").getVertexList());
        assertEquals(3.0, topology.getShortestPathWeight("a", "b"), 1e-9);

        topology.inputTopology("{\"topology\": [" + link("x", "y", 1.0) + "]}");
        assertEquals(3.0, topology.getShortestPathWeight("a", "b"), 1e-9);
    }
}
