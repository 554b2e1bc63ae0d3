/*
 * Returns image streams backed by a local cache in the images folder. getImage derives a file name
 * from the request and opens the cached file if it exists. Otherwise it downloads the image from
 * the backend through the shared client, stores it under that name and opens the stored copy. Any
 * name that resolves outside the folder is rejected before reading or downloading.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.TargetAndPath;

public class ExternalImageService {

	/**
	 * Used as the source whenever there is no path and the target is null or empty.
	 */
	private final static String NO_PREV = Support.getBackendServer() + "/assembly/missing-content.gif";

	private static ExternalImageService instance = new ExternalImageService();
	private String imagesFolder = PathService.getInstance().getImagesFolderAsString();
	private ImageResolveService imageResolveService;

	private ExternalImageService() {
	}

	public static ExternalImageService getInstance() {

		return ExternalImageService.instance;
	}

	public InputStream getImageNoContent() {

		return getImage(TargetAndPath.builder().target(Support.getBackendServer())
				.path("/assembly/missing-content.png").build());
	}

	public InputStream getImage(TargetAndPath loc) throws RuntimeException {

		String filename = "";

		if (loc.getPath() == null) {
			String location = loc.getTarget() == null || loc.getTarget().length() == 0 ? NO_PREV : loc.getTarget();
			int delim = location.lastIndexOf("/");

			filename = location.substring(delim + 1, location.length());
		} else {
			filename = loc.getPath();
		}

		File f = new File(imagesFolder + "/" + filename);

		// Checked before the existence test, so a rejected name never triggers a read or a
		// download.
		if (!isInsideImagesFolder(f)) {
			throw new RuntimeException("Image path outside images folder: " + filename);
		}

		if (f.exists()) {
			try {

				return FileUtils.openInputStream(f);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		} else {
			try {

				// The download uses the target alone (or NO_PREV when the target is null or empty)
				// when there is no path, otherwise target plus path. The result is stored under the
				// same name that was checked above.
				if (loc.getPath() == null) {
					String source = loc.getTarget() == null || loc.getTarget().length() == 0 ? NO_PREV : loc.getTarget();
					FileUtils.copyInputStreamToFile(Support.getClient().target(source).request()
							.get(InputStream.class), f);
				} else {
					FileUtils.copyInputStreamToFile(Support.getClient().target(loc.getTarget())
							.path(loc.getPath())
							.request()
							.get(InputStream.class), f);
				}

				// Reopens the written file instead of returning the network stream, so the caller
				// always reads the cached copy.
				return FileUtils.openInputStream(f);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private boolean isInsideImagesFolder(File f) {

		// normalize collapses ".." segments, so "../x.png" resolves beside the folder and fails
		// startsWith, which compares whole path elements; a name that resolves to the folder
		// itself is also rejected.
		Path base = new File(imagesFolder + "/").toPath().toAbsolutePath().normalize();
		Path resolved = f.toPath().toAbsolutePath().normalize();

		return resolved.startsWith(base) && !resolved.equals(base);
	}
}
