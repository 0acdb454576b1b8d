/*
 * Tests of the network classes: GComm's framing and error handling with a Handler on the main
 * looper collecting its messages, AddProfileForm's server search answered by a local UDP socket,
 * and Downloader against the JDK's HttpServer. Each test stops its threads and servers in finally
 * or try-with-resources blocks.
 */
package com.galbevex.gremotepro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * Two stray bytes are skipped; the frame 0x66 0x55 4 announces four bytes but only 0x25
	 * arrives in the first write, so 7 8 9 from the second complete it, and then 0x66 0x55 1 0x06
	 * gives a second frame.
	 */
	@Test public void gcommReadsAFrameSplitOverTwoReadsAfterStrayBytes() throws Exception {
		List<byte[]> got = new ArrayList<>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) {
				if (msg.what == MainWindow.FConst.MSG_GCOMM) {
					DatagramPacket p = (DatagramPacket) msg.obj;
					got.add(java.util.Arrays.copyOf(p.getData(), p.getLength()));
				}
			}
		};
		GComm comm = new GComm("127.0.0.1", "PC", h);
		try (Host.Peer peer = new Host.Peer()) {
			comm.start();
			peer.write(new byte[] {1, 2, 0x66, 0x55, 4, 0x25});
			Thread.sleep(200);
			peer.write(new byte[] {7, 8, 9, 0x66, 0x55, 1, 0x06});
			for (int k = 0; k < 100 && got.size() < 2; k++) Host.idleFor(20);
		} finally {
			comm.StopServer();
		}
		assertArrayEquals(new byte[] {0x25, 7, 8, 9}, got.get(0));
		assertArrayEquals(new byte[] {0x06}, got.get(1));
		Thread.sleep(1600);
	}

	/**
	 * Before the peer exists GComm reports 117; once a peer connects and sends 0x06, a read that
	 * times out after 2.5 s shows the app neither closed the link nor wrote to it.
	 */
	@Test public void gcommKeepsItsLinkWhenDataFollowsAnErrorFrame() throws Exception {
		List<Integer> what = new ArrayList<>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) { what.add(msg.what); }
		};
		GComm comm = new GComm("127.0.0.1", "PC", h);
		comm.start();
		try {
			for (int k = 0; k < 100 && what.isEmpty(); k++) Host.idleFor(20);
			assertEquals(List.of(117), what);   // no server yet: connection refused
			try (Host.Peer peer = new Host.Peer()) {
				peer.send((byte) 0x06);
				Socket link = peer.client;
				link.setSoTimeout(2500);
				try {
					fail("the app dropped its link: " + link.getInputStream().read());
				} catch (SocketTimeoutException stillOpen) { }
			}
		} finally {
			comm.StopServer();
		}
		Thread.sleep(1600);
	}

	@Test public void findListsAServerThatAnswersTheSearch() throws Exception {
		AddProfileForm f = SettingsTest.openFromSettings(0, AddProfileForm.class);
		f.findViewById(R.id.id_add_find_button).performClick();
		// Type 0x09, then name and MAC split by '!'; the address comes from the datagram's sender,
		// so the form fills 127.0.0.1.
		byte[] answer = (" PC-1!00:11:22:33:44:55").getBytes();
		answer[0] = 0x09;
		try (DatagramSocket server = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
			// Resent every round, since the search may not be listening yet when the first
			// datagram goes out.
			for (int k = 0; k < 100 && f.getListView().getCount() == 0; k++) {
				server.send(new DatagramPacket(answer, answer.length, new InetSocketAddress("127.0.0.1", 5656)));
				Host.idleFor(50);
			}
		}
		assertEquals(1, f.getListView().getCount());
		Host.tapRow(f.getListView(), 0);
		assertEquals("PC-1", ((TextView) f.findViewById(R.id.add_name)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) f.findViewById(R.id.add_ip)).getText().toString());
		assertEquals("00:11:22:33:44:55", ((TextView) f.findViewById(R.id.add_mac)).getText().toString());
		for (int k = 0; k < 300 && f.pd.isShowing(); k++) Host.idleFor(50);   // the search ends after its four quiet seconds
		assertFalse(f.pd.isShowing());
	}

	/** Downloads `size` bytes from a local HTTP server; returns the messages' types in order. */
	static List<Integer> download(int size) throws Exception {
		// Port 0 lets the system pick a free port, read back for the URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/GRemotePro_android.exe", x -> {
			x.sendResponseHeaders(200, size);
			x.getResponseBody().write(new byte[size]);
			x.close();
		});
		http.start();
		List<Integer> what = new ArrayList<>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) {
				// Repeated types collapse into one entry, so many progress messages count as a
				// single 4.
				if (what.isEmpty() || what.get(what.size() - 1) != msg.what) what.add(msg.what);
			}
		};
		Downloader d = new Downloader("http://127.0.0.1:" + http.getAddress().getPort() + "/GRemotePro_android.exe", "setup.exe", h);
		d.start();
		d.join(10000);
		http.stop(0);
		Host.idle();
		return what;
	}

	@Test public void downloaderReportsProgressThenSuccessOrACorruptedFile() throws Exception {
		// The first size ends in 0, success; a 1000-byte body ends in 3, a corrupted file.
		assertEquals(List.of(4, 5, 0), download(1696200 + 448));
		assertEquals(List.of(4, 5, 3), download(1000));
	}
}
