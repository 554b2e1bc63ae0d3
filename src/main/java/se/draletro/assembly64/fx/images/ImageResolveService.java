package se.draletro.assembly64.fx.images;

import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.media.AudioClip;
import se.draletro.assembly64.service.UserService;

/**
 * Bundled images and sounds. Key-to-path rule (classpath, i.e. src/main/resources):
 * <ul>
 * <li>getImage(key) and play(key): /se/draletro/assembly64/fx/images/&lt;key&gt;</li>
 * <li>getThemedImage(key) and getThemedImageView(key): first
 * /se/draletro/assembly64/fx/images/&lt;theme&gt;/&lt;key&gt; with theme "dark" or "light" (the user's
 * Theme), then the unthemed path above.</li>
 * </ul>
 * Keys may hold sub-folders (e.g. "stan/stan.png"). A missing image is logged once and gives null; a
 * missing sound is logged and not played.
 */
public class ImageResolveService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ImageResolveService.class);
	private static final ImageResolveService instance = new ImageResolveService();

	private final Map<String, Image> images = new ConcurrentHashMap<>();
	private final Map<String, AudioClip> sounds = new ConcurrentHashMap<>();
	private final Set<String> missing = ConcurrentHashMap.newKeySet();

	private ImageResolveService() {
	}

	public static ImageResolveService getInstance() {
		return instance;
	}

	public Image getImage(String name) {
		Image image = load(name);
		if (image == null && (name == null || missing.add(name))) {
			LOGGER.warn("Image not found: {}", name);
		}
		return image;
	}

	public Image getThemedImage(String name) {
		Image image = name == null ? null : load(theme() + "/" + name);
		return image != null ? image : getImage(name);
	}

	public ImageView getThemedImageView(String name) {
		return new ImageView(getThemedImage(name));
	}

	public void play(String soundName) {
		CompletableFuture.runAsync(() -> {
			try {
				URL url = soundName == null ? null : ImageResolveService.class.getResource(soundName);
				if (url == null) {
					LOGGER.warn("Sound not found: {}", soundName);
					return;
				}
				sounds.computeIfAbsent(soundName, k -> new AudioClip(url.toExternalForm())).play();
			} catch (Exception e) {
				LOGGER.warn("Unable to play {}", soundName, e);
			}
		});
	}

	private Image load(String name) {
		if (name == null) {
			return null;
		}
		Image image = images.get(name);
		if (image == null) {
			URL url = ImageResolveService.class.getResource(name);
			if (url == null) {
				return null;
			}
			image = new Image(url.toExternalForm());
			if (image.isError()) {
				LOGGER.warn("Unable to load image {}", name, image.getException());
				return null;
			}
			images.put(name, image);
		}
		return image;
	}

	private static String theme() {
		try {
			return UserService.getInstance().getTheme().getTheme();
		} catch (Exception e) {
			return "dark";
		}
	}
}
