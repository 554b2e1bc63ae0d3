// Local stand-in for the Ultimate device's HTTP /v1 API (servers.md §3.1): drives, configs and runners in memory.
package stubs.servers.ultimate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers HTTP requests under /v1/ by parsing the query string, reading the whole body and
 * dispatching method plus decoded path in route while holding a lock on this instance, so
 * settings, mounts and the upload counter change for one request at a time. Every answer is a JSON
 * object with an "errors" list, which is empty on success. A Failure thrown during routing
 * replaces the answer with its message and status. Drive, config, runner and machine commands
 * change only the in-memory settings and mounted map and report through device.record, while
 * uploads and created images are written under root.
 */
final class UltimateApi implements HttpHandler {

	/** One setting: current value and the allowed values (null = free text). */
	private static final class Setting {
		String current, flash;
		final String initial;
		final List<String> values;

		Setting(String initial, String... values) {
			this.current = this.flash = this.initial = initial;
			this.values = values.length == 0 ? null : List.of(values);
		}
	}

	private static final class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final UltimateDevice device;
	private final File root;
	private final Map<String, Map<String, Setting>> configs = new LinkedHashMap<>();
	/** Mounted image per drive ("a", "b"): its device path, or absent. */
	private final Map<String, String> mounted = new HashMap<>();
	private int uploads;

	UltimateApi(UltimateDevice device, File root) {
		this.device = device;
		this.root = root;
		for (String drive : new String[] { "A", "B" }) {
			Map<String, Setting> items = new LinkedHashMap<>();
			items.put("Drive", new Setting(drive.equals("A") ? "Enabled" : "Disabled", "Enabled", "Disabled"));
			items.put("Drive Type", new Setting("1541", "1541", "1571", "1581"));
			items.put("Drive Bus ID", new Setting(drive.equals("A") ? "8" : "9", "8", "9", "10", "11"));
			configs.put("Drive " + drive + " Settings", items);
		}
		// Only drives A and B, the audio mixer volumes and the host name are offered here, whereas
		// the device's API lists many more config categories and items.
		Map<String, Setting> audio = new LinkedHashMap<>();
		audio.put("Vol UltiSid 1", new Setting("0 dB", "OFF", "-6 dB", "0 dB", "+6 dB"));
		audio.put("Vol UltiSid 2", new Setting("0 dB", "OFF", "-6 dB", "0 dB", "+6 dB"));
		configs.put("Audio Mixer", audio);
		Map<String, Setting> network = new LinkedHashMap<>();
		network.put("Host Name", new Setting("Ultimate-64"));
		configs.put("Network settings", network);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Map<String, Object> answer = new LinkedHashMap<>();
		try {
			String raw = ex.getRequestURI().getRawPath();
			if (!raw.startsWith("/v1/"))
				throw new Failure(404, "Not found: " + raw);
			Map<String, String> query = new HashMap<>();
			if (ex.getRequestURI().getRawQuery() != null)
				for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
					int eq = pair.indexOf('=');
					query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
				}
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				route(ex.getRequestMethod(), raw.substring(4), query, ex.getRequestHeaders().getFirst("Content-Type"), body, answer);
			}
			answer.put("errors", List.of());
		} catch (Failure f) {
			status = f.status;
			answer.clear();
			answer.put("errors", List.of(f.getMessage()));
		}
		byte[] out = mapper.writeValueAsBytes(answer);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private void route(String method, String rawPath, Map<String, String> q, String contentType, byte[] body, Map<String, Object> answer) throws IOException {
		String path = decodePath(rawPath), raw[] = rawPath.split("/"), seg[] = path.split("/"), head = seg[0], route = method + " " + (seg.length == 1 ? head : path);
		String action = head.contains(":") ? head.substring(head.indexOf(':') + 1) : "";
		if (route.equals("GET version")) {
			answer.put("version", "0.1");
		} else if (route.equals("GET drives")) {
			List<Map<String, Object>> drives = new ArrayList<>();
			for (String drive : List.of("a", "b"))
				drives.add(Map.of(drive, driveInfo(drive)));
			answer.put("drives", drives);
		} else if (head.equals("drives") && seg.length == 2 && seg[1].contains(":")) {
			String drive = seg[1].substring(0, seg[1].indexOf(':')), op = method + " " + seg[1].substring(drive.length() + 1);
			Map<String, Setting> settings = configs.get("Drive " + drive.toUpperCase() + " Settings");
			if (settings == null)
				throw new Failure(404, "Drive " + drive + " does not exist");
			switch (op) {
			case "PUT mount" -> mount(drive, existing(q.get("image")));
			case "POST mount" -> answer.put("file", mount(drive, upload(contentType, body)));
			case "PUT on", "PUT off" -> settings.get("Drive").current = op.endsWith("on") ? "Enabled" : "Disabled";
			case "PUT remove" -> {
				mounted.remove(drive);
				device.record("remove " + drive);
			}
			default -> throw new Failure(404, "Unknown drive command " + seg[1]);
			}
		} else if (head.startsWith("runners:") && seg.length == 1
				&& (action.equals("run_prg") || action.equals("run_crt") || action.equals("sidplay"))) {
			// The program, cartridge or SID is only recorded here, not loaded and started as the
			// device would do.
			String file = method.equals("POST") ? upload(contentType, body) : existing(q.get("file"));
			device.record(action + " " + file + (q.containsKey("songnr") ? " song " + q.get("songnr") : ""));
		} else if (method.equals("PUT") && head.matches("machine:(pause|resume|reboot|poweroff)")) {
			device.record(action);
		} else if (route.equals("GET configs")) {
			answer.put("categories", new ArrayList<>(configs.keySet()));
		} else if (head.equals("configs") && raw.length >= 2 && raw.length <= 3) {
			String category = decode(raw[1]);
			Map<String, Setting> items = configs.get(category);
			if (items == null)
				throw new Failure(404, "Unknown category " + category);
			String name = raw.length == 3 ? decode(raw[2]) : null;
			Setting setting = items.get(name);
			if (name == null && method.equals("GET")) {
				Map<String, String> values = new LinkedHashMap<>();
				items.forEach((k, v) -> values.put(k, v.current));
				answer.put(category, values);
			} else if (setting == null) {
				throw new Failure(404, "Unknown item " + name + " in " + category);
			} else if (method.equals("GET")) {
				Map<String, Object> item = new LinkedHashMap<>();
				item.put("current", setting.current);
				item.put("values", setting.values);
				answer.put(category, Map.of(name, item));
			} else if (method.equals("PUT")) {
				String value = q.get("value");
				if (value == null || setting.values != null && !setting.values.contains(value))
					throw new Failure(400, "Invalid value " + value + " for " + name);
				setting.current = value;
			} else
				throw new Failure(404, "Unknown function " + method + " " + path);
		} else if (head.startsWith("configs:") && method.equals("PUT")) {
			for (Map<String, Setting> items : configs.values())
				for (Setting s : items.values())
					switch (action) {
					// Saving to and loading from flash only copies values between fields of this
					// in-memory Setting, so nothing outlives this object, unlike the device's
					// flash.
					case "reset_to_default" -> s.current = s.initial;
					case "save_to_flash" -> s.flash = s.current;
					case "load_from_flash" -> s.current = s.flash;
					default -> throw new Failure(404, "Unknown config command " + action);
					}
			device.record(action);
		} else if (head.equals("files") && method.equals("PUT") && path.matches("files/.+\\.(d64|d71|d81):create_(d64|d71|d81)")) {
			String type = path.substring(path.lastIndexOf('_') + 1), target = path.substring(5, path.lastIndexOf(':'));
			File image = new File(root, target);
			if (!image.getParentFile().isDirectory() || !target.endsWith("." + type))
				throw new Failure(400, "Cannot create " + target);
			UltimateDevice.blankDisk(image, type, q.getOrDefault("diskname", ""));
			device.record("create_" + type + " " + target);
		} else if (head.equals("streams") && seg.length == 2 && seg[1].matches("(video|audio|debug):(start|stop)") && method.equals("PUT")) {
			String type = seg[1].substring(0, seg[1].indexOf(':'));
			if (seg[1].endsWith("start"))
				try {
					device.startStream(type, q.get("ip"));
				} catch (IllegalArgumentException | IOException e) {
					throw new Failure(400, e.getMessage());
				}
			else
				device.stopStream(type);
		} else {
			throw new Failure(404, "Unknown function " + method + " " + path);
		}
	}

	private Map<String, Object> driveInfo(String drive) {
		Map<String, Setting> s = configs.get("Drive " + drive.toUpperCase() + " Settings");
		String image = mounted.get(drive);
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("enabled", s.get("Drive").current.equals("Enabled"));
		info.put("bus_id", Integer.valueOf(s.get("Drive Bus ID").current));
		info.put("type", s.get("Drive Type").current);
		info.put("rom", "dos" + s.get("Drive Type").current + ".rom");
		info.put("image_file", image == null ? "" : image.substring(image.lastIndexOf('/') + 1));
		info.put("image_path", image == null ? "" : image);
		return info;
	}

	private String mount(String drive, String image) {
		if (!configs.get("Drive " + drive.toUpperCase() + " Settings").get("Drive").current.equals("Enabled"))
			throw new Failure(400, "Drive " + drive + " is disabled");
		mounted.put(drive, image);
		device.record("mount " + drive + " " + image);
		return image;
	}

	/** A device path that must exist in the device's file system; a trailing "/*" (run first file) is allowed. */
	private String existing(String file) {
		if (file == null || !new File(root, file.endsWith("/*") ? file.substring(0, file.length() - 2) : file).exists())
			throw new Failure(404, "File not found: " + file);
		return file;
	}

	/** Stores the multipart part "file" in /Temp and returns its device path. */
	private String upload(String contentType, byte[] body) throws IOException {
		Matcher boundary = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int part = text.indexOf("name=\"file\"");
		if (boundary == null || !boundary.find() || part < 0)
			throw new Failure(400, "No file uploaded");
		int start = text.indexOf("\r\n\r\n", part) + 4, end = text.indexOf("\r\n--" + boundary.group(1), start);
		if (start < 4 || end < 0)
			throw new Failure(400, "Incomplete upload");
		Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(text.substring(Math.max(0, text.lastIndexOf("--" + boundary.group(1), part)), start));
		String fileName = name.find() ? new File(name.group(1)).getName() : "upload_" + ++uploads;
		Files.write(new File(root, "Temp/" + fileName).toPath(), Arrays.copyOfRange(body, start, end));
		return "/Temp/" + fileName;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Percent-decoding only: '+' stays literal, as in file names. */
	private static String decodePath(String raw) {
		return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
