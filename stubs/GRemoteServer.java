// A plain stand-in for the PC's GRemote server, which can't be had: written from the app's side of
// the protocol (GComm, UDPReciver, MainWindow, MusicWidgetService). It types no keys and moves no
// mouse: it prints each frame that it receives as one line, answers search, login, echo, lists and
// the player's commands over a folder's files, and sends each line typed on its standard input,
// read as hex bytes, to the client as one frame.
//
//   java stubs/GRemoteServer.java NAME MAC PASSWORD FOLDER [auto]
//
// Frames both ways are 0x66 0x55 len payload; payload byte 0 is the type. The app writes by UDP to
// port 5656 and reads from its TCP connection to port 5656; with "auto" the server answers the
// app's query with a ping frame and writes by UDP to the app's port 5656 instead.
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs three loops over shared static state. main sends hex lines typed on standard input to the
 * client in last, readUdp splits incoming datagrams into frames for frame(), and acceptTcp
 * registers one Client per connection and sends it a new challenge. frame() and drop() hold the
 * class lock, and so do the client-map and last updates in main and acceptTcp. frame() keeps each
 * client's login and list page, and the shared player fields that title() reports.
 */
public class GRemoteServer {
	static final int PORT = 5656, PAGE = 20;
	static final String[] AUDIO = {".mp3", ".mpc", ".wma", ".wav", ".m3u", ".ogg", ".flac"};
	// The app's 32-entry key table as committed (GComm.tKey).
	static final int[] KEY = new int[32];
	static final Map<Integer, String> NAMES = new HashMap<>();
	static {
		String[] n = {"02 MouseDown", "03 MouseUp", "04 MouseMove", "05 EchoPing", "07 ScrollWheel", "0a KeyDown",
			"0b KeyUp", "0c KeyPress", "0d TouchPadMove", "0e TouchPadUp", "0f TouchPadDown", "01 GMouseBase",
			"11 Logout", "13 GRaceXYZ", "14 PVersion", "16 AuthRes", "26 ConnectReq", "29 PinchToZoom",
			"68 ExListAck", "6a ExListReq", "6b ExListSelected", "6c ExListSelectedonPDA", "6d ExListNextPage",
			"6e ExListPrevPage", "6f ExListTitleClick", "70 ExListTitleDoubleClick"};
		for (String s : n) NAMES.put(Integer.parseInt(s.substring(0, 2), 16), s.substring(3));
	}

	static String name, mac, password;
	static File root;
	static boolean auto;
	static DatagramSocket udp;
	static final Map<InetAddress, Client> clients = new HashMap<>();
	static Client last;
	// the player plays the root folder's audio files
	static int track = -1, state = 9;   // 3 playing, 4 paused, 9 stopped
	static long startedAt, pausedPos;

	/** One app: its address, its TCP socket (null with "auto"), its login and the list it is reading. */
	static class Client {
		InetAddress addr;
		Socket tcp;
		byte[] challenge = new byte[33];
		boolean logged;
		boolean playlist;
		File folder = root;
		int page, sent;
		List<File> entries = new ArrayList<>();
		boolean listing;

		synchronized void send(byte[] payload) throws IOException {
			byte[] f = new byte[payload.length + 3];
			f[0] = 0x66; f[1] = 0x55; f[2] = (byte) payload.length;
			System.arraycopy(payload, 0, f, 3, payload.length);
			if (tcp != null) {
				OutputStream out = tcp.getOutputStream();
				out.write(f);
				out.flush();
			} else udp.send(new DatagramPacket(f, f.length, addr, PORT));
		}

		void authReq() throws IOException {
			new SecureRandom().nextBytes(challenge);
			challenge[0] = 0x15;
			send(challenge);
		}
	}

	public static void main(String[] a) throws Exception {
		if (a.length < 4) {
			System.err.println("usage: java stubs/GRemoteServer.java NAME MAC PASSWORD FOLDER [auto]");
			System.exit(2);
		}
		name = a[0]; mac = a[1]; password = a[2]; root = new File(a[3]).getCanonicalFile();
		auto = a.length > 4 && a[4].equals("auto");
		udp = new DatagramSocket(PORT);
		udp.setBroadcast(true);
		new Thread(GRemoteServer::readUdp).start();
		if (!auto) new Thread(GRemoteServer::acceptTcp).start();
		System.out.println("GRemote stand-in '" + name + "' on port " + PORT + (auto ? " (auto)" : "") + ", folder " + root);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty()) continue;
			String[] hex = line.split("[\\s,]+");
			byte[] p = new byte[hex.length];
			try {
				for (int k = 0; k < hex.length; k++) p[k] = (byte) Integer.parseInt(hex[k].replace("0x", ""), 16);
			} catch (NumberFormatException e) {
				System.out.println("not hex: " + line);
				continue;
			}
			synchronized (GRemoteServer.class) {
				if (last == null) System.out.println("no client");
				else last.send(p);
			}
		}
	}

	static void acceptTcp() {
		try (ServerSocket server = new ServerSocket(PORT)) {
			while (true) {
				Socket s = server.accept();
				Client c = new Client();
				c.addr = s.getInetAddress();
				c.tcp = s;
				synchronized (GRemoteServer.class) {
					clients.put(c.addr, c);
					last = c;
				}
				System.out.println("connected " + c.addr.getHostAddress());
				c.authReq();
				new Thread(() -> {
					try { while (s.getInputStream().read() >= 0) { } } catch (IOException e) { }
					drop(c);
				}).start();
			}
		} catch (IOException e) {
			System.out.println("TCP: " + e.getMessage());
		}
	}

	static synchronized void drop(Client c) {
		if (c.tcp != null && c.tcp.isClosed()) return;
		if (clients.get(c.addr) == c) clients.remove(c.addr);
		if (last == c) last = null;
		try { if (c.tcp != null) c.tcp.close(); } catch (IOException e) { }
		System.out.println("disconnected " + c.addr.getHostAddress());
	}

	static void readUdp() {
		byte[] buf = new byte[1024];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				byte[] d = Arrays.copyOf(buf, p.getLength());
				if (d.length >= 2 && d[0] == 0x08 && d[1] == 0x02) {
					byte[] answer = (" " + name + "!" + mac).getBytes(StandardCharsets.UTF_8);
					answer[0] = (byte) (auto ? 0x27 : 0x09);
					udp.send(new DatagramPacket(answer, answer.length, p.getAddress(), p.getPort()));
					System.out.println("search from " + p.getAddress().getHostAddress());
				} else if (d.length >= 1 && d[0] == 0x26) {
					String asked = new String(d, 1, d.length - 1, StandardCharsets.UTF_8);
					System.out.println("query for '" + asked + "' from " + p.getAddress().getHostAddress());
					if (auto && asked.equals(name)) {
						byte[] ping = (" " + name).getBytes(StandardCharsets.UTF_8);
						ping[0] = 0x26;
						Client c = new Client();
						c.addr = p.getAddress();
						c.send(ping);
					}
				} else {
					for (int k = 0; k + 3 <= d.length; ) {
						if (d[k] == 0x66 && d[k + 1] == 0x55) {
							int len = d[k + 2] & 0xff;
							if (k + 3 + len > d.length) break;
							frame(p.getAddress(), Arrays.copyOfRange(d, k + 3, k + 3 + len));
							k += 3 + len;
						} else k++;
					}
				}
			} catch (IOException e) {
				System.out.println("UDP: " + e.getMessage());
			}
		}
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format(" %02x", x));
		return s.toString();
	}

	/** One frame from the app at addr. */
	static synchronized void frame(InetAddress addr, byte[] f) throws IOException {
		if (f.length == 0) return;
		int type = f[0] & 0xff;
		System.out.println("<- " + addr.getHostAddress() + " " + NAMES.getOrDefault(type, "frame") + ":" + hex(f));
		Client c = clients.get(addr);
		if (c == null) {
			if (!auto) return;
			c = new Client();
			c.addr = addr;
			clients.put(addr, c);
			c.authReq();
		}
		last = c;
		switch (type) {
			case 0x16:
				c.logged = f.length == 33 && Arrays.equals(Arrays.copyOfRange(f, 1, 33), hash(c.challenge, password));
				c.send(new byte[] {(byte) (c.logged ? 0x18 : 0x17)});
				System.out.println(c.logged ? "login accepted" : "login refused");
				if (!c.logged && c.tcp == null) clients.remove(addr);   // its next write asks again
				break;
			case 0x05: c.send(new byte[] {0x06}); break;
			case 0x11: drop(c); break;
			case 0x6a:
				if (f.length < 2) break;
				c.playlist = f[1] == 0;
				c.page = 0;
				if (c.playlist) {
					list(c);
					title(c);
				} else {
					c.folder = root;
					list(c);
				}
				break;
			case 0x68:
				if (!c.listing) break;
				int from = c.page * PAGE;
				if (c.sent < PAGE && from + c.sent < c.entries.size()) {
					File e = c.entries.get(from + c.sent++);
					byte[] n = (e == null ? ".." : e.getName()).getBytes(StandardCharsets.UTF_8);
					byte[] p = new byte[Math.min(n.length, 240) + 2];
					p[0] = 0x67;
					p[1] = (byte) (c.playlist ? 0 : (e == null || e.isDirectory() ? 3 : 2));
					System.arraycopy(n, 0, p, 2, p.length - 2);
					c.send(p);
				} else {
					c.listing = false;
					c.send(new byte[] {0x69});
				}
				break;
			case 0x6d:
				if ((c.page + 1) * PAGE < c.entries.size()) { c.page++; page(c); }
				break;
			case 0x6e:
				if (c.page > 0) { c.page--; page(c); }
				break;
			case 0x6b:
				if (f.length < 2) break;
				int i = c.page * PAGE + (f[1] & 0xff);
				if (i >= c.entries.size()) break;
				File e = c.entries.get(i);
				if (c.playlist) {
					play(i);
					title(c);
				} else if (e == null || e.isDirectory()) {
					c.folder = e == null ? c.folder.getParentFile() : e;
					c.page = 0;
					list(c);
				}
				break;
			case 0x6f:
				player(state == 3 ? 4 : 3);
				title(c);
				break;
			case 0x02:
				if (f.length == 5 && f[1] == 0x4b) {
					player(f[4]);
					title(c);
				}
				break;
		}
	}

	static List<File> audio() {
		List<File> r = new ArrayList<>();
		File[] all = root.listFiles();
		if (all != null) for (File f : all) {
			String n = f.getName().toLowerCase();
			for (String ext : AUDIO) if (f.isFile() && n.endsWith(ext)) { r.add(f); break; }
		}
		r.sort(null);
		return r;
	}

	/** Reads the list (playlist or folder) into the client and sends its current page. */
	static void list(Client c) throws IOException {
		c.entries.clear();
		if (c.playlist) c.entries.addAll(audio());
		else {
			if (!c.folder.equals(root)) c.entries.add(null);   // ".." goes up
			File[] all = c.folder.listFiles();
			if (all != null) {
				List<File> sorted = new ArrayList<>(Arrays.asList(all));
				sorted.sort((x, y) -> x.isDirectory() != y.isDirectory() ? (x.isDirectory() ? -1 : 1) : x.compareTo(y));
				c.entries.addAll(sorted);
			}
		}
		page(c);
	}

	static void page(Client c) throws IOException {
		c.sent = 0;
		c.listing = true;
		c.send(new byte[] {0x66, (byte) c.page, (byte) PAGE});
	}

	static void play(int i) {
		track = i;
		state = 3;
		pausedPos = 0;
		startedAt = System.currentTimeMillis();
	}

	static void player(int code) {
		List<File> tracks = audio();
		if (tracks.isEmpty()) return;
		int at = Math.max(track, 0);
		switch (code) {
			case 3:
				if (state == 4) { state = 3; startedAt = System.currentTimeMillis() - pausedPos; }
				else if (state != 3) play(at);
				break;
			case 4:
				if (state == 3) { state = 4; pausedPos = System.currentTimeMillis() - startedAt; }
				break;
			case 9: state = 9; break;
			case 7: play((at + 1) % tracks.size()); break;
			case 8: play((at + tracks.size() - 1) % tracks.size()); break;
		}
	}

	/** Sends the player's title (0x64) and its position and length in seconds (0x65). */
	static void title(Client c) throws IOException {
		List<File> tracks = audio();
		File t = track >= 0 && track < tracks.size() ? tracks.get(track) : null;
		String text = state == 3 && t != null ? t.getName() : (state == 4 ? "*** Paused ***" : "*** Stopped ***");
		byte[] n = text.getBytes(StandardCharsets.UTF_8);
		byte[] p = new byte[Math.min(n.length, 240) + 1];
		p[0] = 0x64;
		System.arraycopy(n, 0, p, 1, p.length - 1);
		c.send(p);
		int pos = (int) ((state == 3 ? System.currentTimeMillis() - startedAt : pausedPos) / 1000);
		int len = t == null ? 0 : (int) (t.length() * 8 / 128000);   // seconds at 128 kbit/s
		c.send(new byte[] {0x65, (byte) pos, (byte) (pos >> 8), (byte) len, (byte) (len >> 8)});
	}

	/** GComm.GenerateHashedPass's rule: the challenge is the AuthReq payload, type byte first. */
	static byte[] hash(byte[] key, String passwd) {
		byte[] res = new byte[32];
		byte[] b = passwd.getBytes();
		int k = 0, inc = 1, len = passwd.length();
		if (len == 0) return res;
		for (int i = 0; i < 32; i++) {
			int tmp = ((key[i + 1] & 0xff) + b[k]) ^ KEY[i];
			res[i] = (byte) (tmp % 31 * b[k]);
			k += inc;
			if (k >= len || k < 0) { inc = -inc; k += inc; }
		}
		return res;
	}
}
