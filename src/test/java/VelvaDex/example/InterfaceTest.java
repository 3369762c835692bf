/*
 * Runs Interface end to end against ResillientSocketDaemon. The daemon is started once on a port
 * the system picks, and that port is written into the static
 * ResillientSocketDaemonConnector.daemonPort, which every connection opened afterwards reads. The
 * tests cover files sent to the sending device and received whole, a send that writes nothing,
 * receive ending on timeout, on close and when the daemon closes, topology fetching, and failure
 * when nothing listens. Tests that point daemonPort elsewhere set it back, because later tests in
 * the same JVM share it.
 */
package VelvaDex.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Closeable;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;

import VelvaDex.rsock.ResillientSocketDaemonConnector;
import VelvaDex.rsock.Topology;
import daemon.ResillientSocketDaemon;

//runs the library as an app does, through the daemon stand-in on a free port
public class InterfaceTest {

	/**
	 * The test daemon's port, restored into daemonPort by every test that changes it.
	 */
	private static int port;

	@BeforeClass
	public static void startDaemon() throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reads back.
		ResillientSocketDaemon daemon = new ResillientSocketDaemon(0, "stubs/topology.json");
		Thread thread = new Thread(daemon);
		thread.setDaemon(true);
		thread.start();
		port = daemon.getPort();
		ResillientSocketDaemonConnector.daemonPort = port;
	}

	@Test
	public void filesSentToTheOwnDeviceArriveWhole() throws Exception {
		Interface intrfc = Interface.getInstance("nodeA", "sendTest", 60, false);
		byte[] small = "a small file".getBytes();
		byte[] large = new byte[150000];
		new Random(1).nextBytes(large);
		try {
			assertTrue(intrfc.send("abcdefghijkl", small, small.length, "txt", "file", "nodeA", 0, "sender1", "inbox01", "reply01"));
			// At 150000 bytes this file needs at least three of Interface's 64109-byte packets
			// (64109 + 64109 + 21782), so reassembly is exercised.
			assertTrue(intrfc.send("short", large, large.length, "bin", "file", "nodeA", 0, "sender1", "inbox01", "reply01"));

			ReceivedFile first = intrfc.receive(10000, "inbox01");
			assertEquals("abcdefghijkl", first.getFileUUID());
			assertArrayEquals(small, first.getFileArray());
			assertEquals("reply01", first.getReplyEndpoint());
			ReceivedFile second = intrfc.receive(10000, "inbox01");
			// The id "short" does not come back as given; the received id has 12 characters and
			// differs from the first file's.
			assertEquals(12, second.getFileUUID().length());
			assertNotEquals(first.getFileUUID(), second.getFileUUID());
			assertEquals(large.length, second.getFileSIze());
			assertArrayEquals(large, second.getFileArray());
		} finally {
			intrfc.close();
		}
	}

	@Test
	public void sendWithAWrongEndpointSendsNothingAndReceiveTimesOut() throws Exception {
		Interface intrfc = Interface.getInstance("nodeA", "endpointTest", 60, false);
		try {
			byte[] data = "data".getBytes();
			// socket_write_count is a static counter, so an unchanged value after the call shows
			// that send wrote no frame at all.
			int writes = ResillientSocketDaemonConnector.socket_write_count;
			// The same call as in the test above, except with "sender" in place of "sender1",
			// returns false.
			assertFalse(intrfc.send("abcdefghijkl", data, data.length, "txt", "file", "nodeA", 0, "sender", "inbox01", "reply01"));
			assertEquals(writes, ResillientSocketDaemonConnector.socket_write_count);
			assertNull(intrfc.receive(1000, "inbox01"));
		} finally {
			intrfc.close();
		}
	}

	//starts a receive with no timeout, runs end, and returns what the receive gave back
	private static Object waitingReceiveEndedBy(Interface intrfc, Closeable end) throws Exception {
		// The initial value tells a receive that never returned apart from one that returned null;
		// an InterruptedException is stored instead of a file, so assertNull fails on it too.
		AtomicReference<Object> received = new AtomicReference<Object>("nothing yet");
		Thread receiver = new Thread(() -> {
			try {
				received.set(intrfc.receive(0, "inbox01"));
			} catch (InterruptedException e) {
				received.set(e);
			}
		});
		receiver.start();
		// Lets the receiver block in receive before end runs.
		Thread.sleep(500);
		end.close();
		// The bounded join keeps a hanging receive from hanging the test; the caller then sees
		// "nothing yet".
		receiver.join(5000);
		return received.get();
	}

	@Test
	public void closeOrTheDaemonClosingEndsAWaitingReceive() throws Exception {
		Interface intrfc = Interface.getInstance("nodeA", "closeTest", 60, false);
		assertNull(waitingReceiveEndedBy(intrfc, intrfc::close));

		try (ServerSocket closingDaemon = new ServerSocket(0)) {
			ResillientSocketDaemonConnector.daemonPort = closingDaemon.getLocalPort();
			// This instance connects to closingDaemon because daemonPort points there; the next
			// line restores it at once.
			Interface daemonClosed = Interface.getInstance("nodeA", "daemonClosedTest", 60, false);
			ResillientSocketDaemonConnector.daemonPort = port;
			try {
				// Accepting and closing at once ends the connection from the daemon side while
				// receive waits.
				assertNull(waitingReceiveEndedBy(daemonClosed, () -> closingDaemon.accept().close()));
			} finally {
				daemonClosed.close();
			}
		}
	}

	@Test
	public void topologyFetchGetsTheDaemonsTopology() throws Exception {
		Interface intrfc = Interface.getInstance("nodeA", "topologyFetchTest", 60, true);
		try {
			Topology topology = Topology.getInstance("topologyFetchTest");
			// Polls for up to 100 × 100 ms until the fetched topology holds the last vertex the
			// assertions need.
			for (int i = 0; i < 100 && (topology.getVertices() == null || !topology.getVertices().contains("192.0.2.5")); i++)
				Thread.sleep(100);
			assertEquals(Arrays.asList("192.0.2.1", "192.0.2.3", "192.0.2.4"),
					topology.getShortestPath("192.0.2.1", "192.0.2.4").getVertexList());
			assertEquals(2.0, topology.getShortestPathWeight("192.0.2.1", "192.0.2.4"), 1e-9);
		} finally {
			intrfc.close();
		}
	}

	@Test
	public void getInstanceFailsWhenNoDaemonListens() throws Exception {
		// The port was free, and once this socket is closed nothing listens on it, so the connect
		// is refused; open wraps the ConnectException in UncheckedIOException.
		try (ServerSocket free = new ServerSocket(0)) {
			ResillientSocketDaemonConnector.daemonPort = free.getLocalPort();
		}
		try {
			Interface.getInstance("nodeA", "noDaemonTest", 60, false);
			fail("getInstance returned without a daemon");
		} catch (UncheckedIOException e) {
			assertTrue(e.getCause() instanceof ConnectException);
		} finally {
			ResillientSocketDaemonConnector.daemonPort = port;
		}
	}
}
