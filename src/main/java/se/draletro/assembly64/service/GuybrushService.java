/*
 * Wraps the backend's guybrush REST endpoints for entries, their files, images and categories,
 * each method building a request from Support's shared client and backend server address. Reads
 * return parsed JSON model objects. Writes check that the status is in the 2xx family and throw a
 * RuntimeException otherwise. The category list is fetched once and cached in the singleton, while
 * every other call goes to the server each time.
 */
package se.draletro.assembly64.service;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.KeyVal;
import se.draletro.assembly64.model.guybrush.GuybrushEntry;
import se.draletro.assembly64.model.guybrush.GuybrushItem;

public class GuybrushService {

    private static final Logger logger = LoggerFactory.getLogger(GuybrushService.class);
    /**
     * Created eagerly when the class loads, so every caller shares the one category cache.
     */
    private static final GuybrushService instance = new GuybrushService();
    private List<KeyVal<Long, String>> categories;

    public static GuybrushService getInstance() {
        return instance;
    }

    /**
     * A null content leaves out the name query parameter, and any other value is sent as name; the
     * JSON body is read as a list of entries.
     */
    public List<GuybrushEntry> getEntries(String content) {
        WebTarget target = Support.getClient()
                .target(Support.getBackendServer())
                .path("/leet/guybrush/entry/search");
        if (content != null) {
            target = target.queryParam("name", content);
        }
        return target.request()
                .get(new GenericType<List<GuybrushEntry>>() {
                });

    }

    public void deleteEntry(GuybrushEntry entry) {
        Response response = Support.getClient()
                .target(Support.getBackendServer())
                .path("/leet/guybrush/entry")
                .path(String.valueOf(entry.getId()))
                .request()
                .delete();
        // The body is not needed, so the response is closed right away and only its status is
        // examined afterwards; a non-2xx status becomes a RuntimeException.
        response.close();
        if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            throw new RuntimeException("unable to delete entry");
        }
    }

    public void deleteFileInEntry(GuybrushEntry entry, GuybrushItem file) {
        // Entry id and then file id go in as two nested path segments; for example, entry 7 and
        // file 3 give /leet/guybrush/entry/7/3.
        Response response = Support.getClient()
                .target(Support.getBackendServer())
                .path("/leet/guybrush/entry")
                .path(String.valueOf(entry.getId()))
                .path(String.valueOf(file.getId()))
                .request()
                .delete();
        response.close();
        if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            throw new RuntimeException("unable to delete entry");
        }
    }

    public File downloadScreenshot(File location, Long id) {
        try (Response response = Support.getClient()
                    .target(Support.getBackendServer())
                    .path("/leet/guybrush/image/" + id)
                    .request()
                    .get()) {
            // A 431 status returns null instead of throwing, so callers must handle a null file.
            if (response.getStatus() == 431) {
                // header fields too large
                return null;
            }
            if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                throw new RuntimeException("Invalid response " + response.getStatus());
            }

            // The whole body is read into memory before writing, and parent folders are created
            // first so that writing into a fresh directory works.
            InputStream stream = response.readEntity(InputStream.class);
            FileUtils.forceMkdir(location.getParentFile());
            FileUtils.writeByteArrayToFile(location, IOUtils.toByteArray(stream));
            return location;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public GuybrushEntry updateEntry(GuybrushEntry entry) {
        // The entry is sent as a JSON body to the collection path, with no id in the URL; on
        // success the entry returned by the server is parsed and handed back.
        Response response = Support.getClient()
                .target(Support.getBackendServer())
                .path("/leet/guybrush/entry")
                .request()
                .put(Entity.json(entry));
        if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            response.close();
            throw new RuntimeException("unable to update entry");
        }
        return response.readEntity(GuybrushEntry.class);
    }

    public GuybrushEntry getEntry(Long id) {
        return Support.getClient()
                .target(Support.getBackendServer())
                .path("/leet/guybrush/entry")
                .path(String.valueOf(id))
                .request()
                .get(GuybrushEntry.class);
    }

    public List<KeyVal<Long, String>> getCategories() {
        // Cached after the first successful fetch and never refreshed; if the request throws, the
        // field stays null and the next call tries again.
        if (categories != null) {
            return categories;
        }
        categories = Support.getClient()
                .target(Support.getBackendServer())
                .path("/leet/guybrush/categories")
                .request()
                .get(new GenericType<List<KeyVal<Long, String>>>() {
                });
        return categories;
    }

    public void addFile(Long entry, String filename, byte[] data) {
        // The file name travels as a path segment after Support.base64Encode, and the raw bytes go
        // as an octet-stream body.
        Response response = Support.getClient().target(Support.getBackendServer())
                .path("/leet/guybrush/item")
                .path(String.valueOf(entry))
                .path(Support.base64Encode(filename))
                .request()
                .put(Entity.entity(data, MediaType.APPLICATION_OCTET_STREAM));
        response.close();
        if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            throw new RuntimeException("unable to add file");
        }
    }


    public void addImage(Long entry, String filename, byte[] data) {
        Response response = Support.getClient().target(Support.getBackendServer())
                .path("/leet/guybrush/image")
                .path(String.valueOf(entry))
                .path(Support.base64Encode(filename))
                .request()
                .put(Entity.entity(data, MediaType.APPLICATION_OCTET_STREAM));
        response.close();

        if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            // Unlike addFile, this method logs the failing status before throwing.
            logger.error("Unable to store image, httpstatus: {}", response.getStatus());
            throw new RuntimeException("unable to add image");
        }
    }
}
