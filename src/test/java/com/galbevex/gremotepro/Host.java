package com.galbevex.gremotepro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Joins what Android itself would join in a test: the one widget service and the main looper. */
class Host {
	static ServiceController<MusicWidgetService> service;

	static Application app() { return RuntimeEnvironment.getApplication(); }

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Idles the main looper for ms milliseconds, so that work of other threads lands. */
	static void idleFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do { idle(); Thread.sleep(20); } while (System.currentTimeMillis() < end);
		idle();
	}

	/** Binding creates the single widget service, as BIND_AUTO_CREATE does. */
	static void bindWidgetService() {
		service = null;
		shadowOf(app()).setComponentNameAndServiceForBindService(
			new ComponentName(app(), MusicWidgetService.class), widgetService().get().onBind(null));
	}

	static ServiceController<MusicWidgetService> widgetService() {
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
		}
		if (service == null) service = Robolectric.buildService(MusicWidgetService.class).create();
		return service;
	}

	/** Delivers the started and stopped service intents to the widget service. */
	static void runServices() {
		Intent i;
		int startId = 1;
		while ((i = shadowOf(app()).getNextStartedService()) != null)
			widgetService().withIntent(i).startCommand(0, startId++);
		if (shadowOf(app()).getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
		idle();
	}

	/** Taps row `row` of a list, as a finger on the shown row does. */
	static void tapRow(ListView list, int row) {
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
	}

	static long addProfile(String name, String address, String mac) {
		ProfileProvider db = new ProfileProvider(app()).open();
		long id = db.insertProfile(name, address, "", "", mac);
		db.close();
		return id;
	}

	/** The server's side of the link on 127.0.0.1:5656: it writes frames by TCP and reads the app's frames by UDP. */
	static class Peer implements Closeable {
		final ServerSocket tcp = new ServerSocket();
		final DatagramSocket udp;
		final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
		volatile Socket client;

		Peer() throws IOException {
			tcp.setReuseAddress(true);
			tcp.bind(new InetSocketAddress("127.0.0.1", 5656));
			udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 5656));
			new Thread(() -> {
				try { while (true) client = tcp.accept(); } catch (IOException e) { }
			}).start();
			new Thread(() -> {
				byte[] buf = new byte[1024];
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						udp.receive(p);
						if (p.getLength() >= 3 && buf[0] == 0x66 && buf[1] == 0x55)
							frames.add(Arrays.copyOfRange(buf, 3, 3 + (buf[2] & 0xff)));
					}
				} catch (IOException e) { }
			}).start();
		}

		/** Writes raw bytes to the app's TCP connection, once it has connected. */
		void write(byte[] bytes) throws Exception {
			for (int k = 0; client == null && k < 300; k++) { idle(); Thread.sleep(10); }
			OutputStream out = client.getOutputStream();
			out.write(bytes);
			out.flush();
		}

		void send(byte... payload) throws Exception {
			byte[] f = new byte[payload.length + 3];
			f[0] = 0x66; f[1] = 0x55; f[2] = (byte) payload.length;
			System.arraycopy(payload, 0, f, 3, payload.length);
			write(f);
		}

		/** The next frame of that type that the app sends within 5 s, or null. */
		byte[] next(int type) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end) {
				idle();
				byte[] f = frames.poll(20, TimeUnit.MILLISECONDS);
				if (f != null && f.length > 0 && f[0] == (byte) type) return f;
			}
			return null;
		}

		byte[] authReq() {
			byte[] f = new byte[33];
			f[0] = 0x15;
			for (int k = 1; k < 33; k++) f[k] = (byte) (k * 7);
			return f;
		}

		public void close() throws IOException {
			tcp.close();
			udp.close();
			if (client != null) client.close();
		}
	}
}
