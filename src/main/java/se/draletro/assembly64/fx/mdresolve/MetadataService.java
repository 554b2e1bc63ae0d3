/*
 * Looks up release metadata by ContentKey in three tiers: a memory map, then a JSON file in the
 * metadata folder, then the server service. Lower tiers are filled on the way back. The memory map
 * is keyed by the id-and-category key and the file by the key's .json name. A server result is
 * written to disk before it is put in memory.
 */
package se.draletro.assembly64.fx.mdresolve;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javafx.scene.image.Image;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.service.JsonPersistService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.ServerMetaDataService;
import se.draletro.assembly64.util.LocalStorageUtil;

/**
 * Resolves release metadata: memory cache, then the metadata folder (files older than a day are
 * dropped), then the backend. Never returns null; failures give Metadata.ofResolveError() and are
 * not cached.
 */
public class MetadataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataService.class);
    /**
     * One day in milliseconds, 86,400,000, which fits in an int.
     */
    private static final int MAX_AGE = 1000 * 60 * 60 * 24;
    private static final String NO_PREVIEW = "meta/nopreview.png";
    private static final MetadataService instance = new MetadataService();

    private final Map<String, Metadata> cache = new ConcurrentHashMap<>();

    private MetadataService() {
    }

    public static MetadataService getInstance() {
        return instance;
    }

    public Metadata resolve(ContentKey key) {
        // Integer.valueOf(-999).equals avoids unboxing, so a null category id does not throw here
        // and goes on to the lookup.
        if (key == null || Integer.valueOf(-999).equals(key.getCategoryId())) {
            return Metadata.ofResolveError();
        }
        try {
            Metadata metadata = cache.get(key.buildKeyOfIdAndCategory());
            if (metadata != null) {
                return metadata;
            }
            File f = new File(PathService.getInstance().getMetaDataFolder(), key.buildKeyAsDotJson());
            if (f.exists()) {
                // This may delete the file, so existence is tested again below, and a stale file
                // falls through to the server.
                LocalStorageUtil.deleteFileIfTooOld(f, MAX_AGE);
            }
            if (f.exists()) {
                metadata = JsonPersistService.getInstance().readObject(Metadata.class, f);
            } else {
                metadata = ServerMetaDataService.getInstance().resolve(key);
                // Nothing is stored or cached on a null reply, so the next call asks the server
                // again.
                if (metadata == null) {
                    return Metadata.ofResolveError();
                }
                JsonPersistService.getInstance().store(metadata, f);
            }
            // Two threads that miss at the same time may both load; the later put replaces the
            // earlier value.
            cache.put(key.buildKeyOfIdAndCategory(), metadata);
            return metadata;
        } catch (Exception e) {
            LOGGER.warn("Unable to resolve metadata for {}", key.buildKeyOfIdAndCategory(), e);
            return Metadata.ofResolveError();
        }
    }

    public Image getNoPreview() {
        return ImageResolveService.getInstance().getImage(NO_PREVIEW);
    }
}
