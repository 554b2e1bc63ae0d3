// Local stand-in for an Ultimate 64 device on one loopback address: HTTP 80, FTP 21, TCP 64, UDP 64 and its UDP streams.
package stubs.servers.ultimate;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import droid64.d64.D64;
import droid64.d64.D71;
import droid64.d64.D81;
import droid64.d64.DiskImage;
import droid64.gui.ConsoleStream;
import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Starts on one address an HTTP server for the /v1 API, an FTP server with one write-enabled user
 * whose home is a freshly seeded temp folder, a TCP listener on port 64 that records key presses
 * and other commands, and a UDP listener on port 64 that answers discovery. Starting a stream
 * schedules UDP packets every 20 ms from a second socket. Each started instance is registered by
 * its address for lookup with at, and record keeps events in order under a lock. stop cancels
 * streams, shuts the servers and deletes the folder.
 */
public class UltimateDevice {

	/** Discovery answer; your_string echoes the text after "json" in the request, as the client checks it. */
	private static final String INFO = "{\"product\":\"Ultimate 64\",\"firmware_version\":\"3.11\",\"fpga_version\":\"121\","
			+ "\"core_version\":\"1.45\",\"hostname\":\"Ultimate-64\",\"menu_header\":\"Local stand-in\",\"your_string\":\"%s\",\"uid\":\"%s\"}";

	private static final Map<String, UltimateDevice> RUNNING = new java.util.concurrent.ConcurrentHashMap<>();
	private final List<String> recorded = new ArrayList<>();
	private final Map<String, ScheduledFuture<?>> streams = new HashMap<>();
	private InetAddress address;
	private File root;
	private HttpServer http;
	private FtpServer ftp;
	private ServerSocket keys;
	private DatagramSocket discovery, streamSocket;
	private ScheduledExecutorService scheduler;

	public UltimateDevice() {
	}

	public void start(String ip) throws Exception {
		address = InetAddress.getByName(ip);
		RUNNING.put(ip, this);
		root = Files.createTempDirectory("ultimate-stand-in").toFile();
		seed();
		scheduler = Executors.newScheduledThreadPool(2);

		http = HttpServer.create(new InetSocketAddress(address, 80), 0);
		http.createContext("/", new UltimateApi(this, root));
		http.start();

		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(ip);
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(ip);
		data.setPassiveExternalAddress(ip);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser anon = new BaseUser();
		anon.setName("anon");
		anon.setPassword("anon");
		anon.setHomeDirectory(root.getAbsolutePath());
		anon.setAuthorities(List.<Authority>of(new WritePermission()));
		users.save(anon);
		factory.setUserManager(users);
		// The device removes a folder even while it is the working directory (the client CWDs into it to list it first).
		factory.setFtplets(Map.of("rmd", new org.apache.ftpserver.ftplet.DefaultFtplet() {
			@Override
			public org.apache.ftpserver.ftplet.FtpletResult beforeCommand(org.apache.ftpserver.ftplet.FtpSession session,
					org.apache.ftpserver.ftplet.FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException, java.io.IOException {
				if ("RMD".equalsIgnoreCase(request.getCommand()))
					session.getFileSystemView().changeWorkingDirectory("/");
				return super.beforeCommand(session, request);
			}
		}));
		ftp = factory.createServer();
		ftp.start();

		keys = new ServerSocket(64, 50, address);
		Thread tcp = new Thread(this::acceptKeys, "ultimate-tcp64");
		tcp.setDaemon(true);
		tcp.start();

		discovery = new DatagramSocket(new InetSocketAddress(address, 64));
		streamSocket = new DatagramSocket(new InetSocketAddress(address, 0));
		Thread udp = new Thread(this::answerDiscovery, "ultimate-udp64");
		udp.setDaemon(true);
		udp.start();
	}

	public void stop() {
		synchronized (streams) {
			streams.values().forEach(s -> s.cancel(false));
			streams.clear();
		}
		if (scheduler != null)
			scheduler.shutdownNow();
		if (http != null)
			http.stop(0);
		if (ftp != null)
			ftp.stop();
		for (AutoCloseable c : new AutoCloseable[] { keys, discovery, streamSocket })
			try {
				if (c != null)
					c.close();
			} catch (Exception e) {
				// already closed
			}
		FileUtils.deleteQuietly(root);
	}

	/** The stand-in started on that address (null if none), so tests can read what it saw. */
	public static UltimateDevice at(String ip) {
		return RUNNING.get(ip);
	}

	/** Mounts, runs, key presses, config actions and streams in the order the device saw them. */
	public List<String> getRecorded() {
		synchronized (recorded) {
			return new ArrayList<>(recorded);
		}
	}

	void record(String event) {
		synchronized (recorded) {
			recorded.add(event);
		}
		System.out.println("[ultimate " + address.getHostAddress() + "] " + event);
	}

	/** The device's file system: a few folders and files to browse, mount and run. */
	private void seed() throws Exception {
		new File(root, "Temp").mkdirs();
		new File(root, "Usb0/Music").mkdirs();
		new File(root, "Usb0/Games").mkdirs();
		// 10 PRINT"HELLO"
		Files.write(new File(root, "Usb0/Games/hello.prg").toPath(), new byte[] { 0x01, 0x08, 0x0E, 0x08, 0x0A, 0x00, (byte) 0x99,
				0x22, 0x48, 0x45, 0x4C, 0x4C, 0x4F, 0x22, 0x00, 0x00, 0x00 });
		blankDisk(new File(root, "Usb0/Games/blank.d64"), "d64", "blank");
		Files.writeString(new File(root, "Usb0/readme.txt").toPath(), "Local Ultimate device stand-in\n");
	}

	/** Writes a freshly formatted, empty image of the given type ("d64", "d71" or "d81"), made by the droid64 replacement. */
	static void blankDisk(File image, String type, String name) throws IOException {
		ConsoleStream feedback = new ConsoleStream();
		DiskImage disk = type.equals("d81") ? new D81(feedback) : type.equals("d71") ? new D71(feedback) : new D64(feedback);
		if (!disk.saveNewImage(image, name, "01"))
			throw new IOException(feedback.toString());
	}

	/** TCP 64: each connection carries one command (03 FF len 00 + payload for key presses); probes send nothing. */
	private void acceptKeys() {
		while (!keys.isClosed()) {
			try (Socket s = keys.accept(); InputStream in = s.getInputStream()) {
				s.setSoTimeout(5000);
				byte[] b = in.readAllBytes();
				if (b.length >= 4 && b[0] == 0x03 && b[1] == (byte) 0xFF)
					record("keys " + HexFormat.of().formatHex(b, 4, Math.min(b.length, 4 + ((b[2] & 0xFF) | (b[3] & 0xFF) << 8))));
				else if (b.length > 0)
					record("tcp64 " + HexFormat.of().formatHex(b));
			} catch (Exception e) {
				// closed or timed out
			}
		}
	}

	/** UDP 64: "json<your_string>" is answered with the device info, to the sender only. */
	private void answerDiscovery() {
		byte[] buf = new byte[256];
		while (!discovery.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				discovery.receive(p);
				String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII);
				if (!text.startsWith("json"))
					continue;
				byte[] out = String.format(INFO, text.substring(4), Integer.toHexString(address.hashCode())).getBytes(StandardCharsets.US_ASCII);
				discovery.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
			} catch (Exception e) {
				// closed
			}
		}
	}

	/** video: 16 colour bars, 384x272 at 4 bits per pixel, 68 packets of 4 lines per 20 ms frame; audio: silence, 5 packets per 20 ms. */
	void startStream(String type, String target) throws java.io.IOException {
		int colon = target == null ? -1 : target.lastIndexOf(':');
		InetAddress host = colon < 0 ? null : InetAddress.getByName(target.substring(0, colon));
		if (host == null || !host.isLoopbackAddress())
			throw new IllegalArgumentException("Stream target must be a loopback address:port: " + target);
		InetSocketAddress to = new InetSocketAddress(host, Integer.parseInt(target.substring(colon + 1)));
		int[] seq = { 0, 0 };
		Runnable frame = switch (type) {
		// Every video frame carries the same fixed colour bars, unlike the device, which streams
		// its live screen.
		case "video" -> () -> {
			byte[] p = new byte[12 + 768];
			for (int x = 0; x < 192; x++)
				p[12 + x] = (byte) ((x / 12) * 0x11);
			for (int i = 0; i < 192 * 3; i++)
				p[12 + 192 + i] = p[12 + i % 192];
			for (int line = 0; line < 272; line += 4) {
				int l = line == 268 ? line | 0x8000 : line;
				byte[] h = { (byte) seq[0], (byte) (seq[0]++ >> 8), (byte) seq[1], (byte) (seq[1] >> 8), (byte) l, (byte) (l >> 8), (byte) 128, 1, 4, 4, 0, 0 };
				System.arraycopy(h, 0, p, 0, 12);
				send(p, to);
			}
			seq[1]++;
		};
		// Audio packets are zero apart from the two sequence bytes, so they carry silence rather
		// than the machine's sound output.
		case "audio" -> () -> {
			for (int i = 0; i < 5; i++) {
				byte[] p = new byte[770];
				p[0] = (byte) seq[0];
				p[1] = (byte) (seq[0]++ >> 8);
				send(p, to);
			}
		};
		default -> () -> {
		};
		};
		synchronized (streams) {
			stopStream(type);
			streams.put(type, scheduler.scheduleAtFixedRate(frame, 0, 20, TimeUnit.MILLISECONDS));
		}
		record("stream " + type + " start " + target);
	}

	void stopStream(String type) {
		synchronized (streams) {
			ScheduledFuture<?> running = streams.remove(type);
			if (running != null) {
				running.cancel(false);
				record("stream " + type + " stop");
			}
		}
	}

	private void send(byte[] packet, InetSocketAddress to) {
		try {
			streamSocket.send(new DatagramPacket(packet, packet.length, to));
		} catch (Exception e) {
			// client gone; the stream runs until :stop
		}
	}
}
