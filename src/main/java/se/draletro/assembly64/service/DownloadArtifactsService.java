/*
 * Fetches item binaries, zips, SID tunes and archive entries from the backend server through a
 * JAX-RS client and writes them to local files. Most public methods build a request for one
 * backend path and pass it to downloadFile, which turns an error response into an
 * Assembly64Exception and otherwise writes the whole response body to the target file. The full
 * downloadItem overload chooses between a temp location and the download folder, reusing a file
 * already on disk before fetching. One eagerly created singleton holds the shared path, mapping
 * and setting services.
 */
package se.draletro.assembly64.service;

import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ErrorMessage;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.SpecifyFileIdException;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.model.guybrush.GuybrushEntry;
import se.draletro.assembly64.util.HttpUtil;

public class DownloadArtifactsService {
    private static Logger LOGGER = LoggerFactory.getLogger(DownloadArtifactsService.class);

    /**
     * Created when the class loads, so the private constructor's service lookups run once and
     * every getInstance caller shares them.
     */
    private static DownloadArtifactsService instance = new DownloadArtifactsService();

    private PathService pathService;
    private CategoryMappingService categoryMappingService;
    private ExecuteFileService executeFileService;
    private ComponentSettingService componentSettingService = ComponentSettingService.getInstance();

    private DownloadArtifactsService() {
        pathService = PathService.getInstance();
        categoryMappingService = CategoryMappingService.getInstance();
    }

    public static DownloadArtifactsService getInstance() {
        return instance;
    }

    /**
     * Runs as a temporary download, with fileId used for both the folder and the file name and the
     * category number as the category folder. Any failure, including an Assembly64Exception from
     * below, is logged and rethrown as UNABLE_TO_STORE_FILE.
     */
    public File downloadItem(String id, Integer category, String fileId) throws Assembly64Exception {
        try {
            return downloadItem(id, category, fileId, fileId, fileId, String.valueOf(category), Support.FILE_ACTION.TMPDOWNLOAD);
        } catch(Exception e) {
            LOGGER.error("Unable to download file {} {} {}", id, category, fileId);
            throw new Assembly64Exception(ErrorCode.UNABLE_TO_STORE_FILE, e);
        }
    }


    public File downloadItem(String id, Integer category, String fileId, String folder, String filename, String categoryFolder, Support.FILE_ACTION action) {
        return downloadItem(id, category, fileId, folder, filename, categoryFolder, action, null);
    }

    /**
     * The local path comes from Support.getSid, and the backend is called only when nothing exists
     * there yet, so later calls for the same track reuse the cached file.
     */
    public File getSid(SidifyTrack song) throws Exception {
        File sid = Support.getSid(song);

        if (!sid.exists()) {
            downloadTo(sid, song.getItemId(), song.getCategoryId(), song.getFileId());
        }

        return sid;
    }


    /**
     * Any failure, including an error response mapped by downloadFile, is wrapped in a
     * RuntimeException.
     */
    public File downloadPreservationItem(File location, Long id) {
        try {
            Invocation.Builder requestBuilder = Support.getClient()
                    .target(Support.getBackendServer())
                    .path("/leet/preservation/binary/item/" + id)
                    .request();

            downloadFile(location, requestBuilder);
            return location;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public File downloadGuybrushEntry(GuybrushEntry entry) {
        return downloadGuybrushEntry(entry, null);
    }

    /**
     * The entry is fetched as a zip, written to a fixed name in the temp folder and unpacked
     * there. The zip is expected to hold a folder named after the entry id, so the result is that
     * folder, or the named file inside it when name is given. The response is closed in every
     * case.
     */
    public File downloadGuybrushEntry(GuybrushEntry entryId, String name) {

        Response response = Support.getClient()
                .target(Support.getBackendServer())
                .path("leet")
                .path("guybrush").path("binary").path("entry")
                .path(String.valueOf(entryId.getId()))
                .request().get();

        response.getHeaderString("filename");

        InputStream readEntity = response.readEntity(InputStream.class);
        try {
            // The fixed file name means each call overwrites the zip left by the previous one.
            File targetFile = new File(pathService.getTmpFolderAsString() + "/guybrushcontent.zip");
            FileUtils.writeByteArrayToFile(targetFile, IOUtils.toByteArray(readEntity));

            File unpackLocation = new File(pathService.getTmpFolderAsString());
            UnzipService.getInstance().extractZip(targetFile, unpackLocation);
            if (name != null) {
                return new File(unpackLocation.getAbsolutePath() + "/" + entryId.getId() + "/" + name);
            } else {
                return new File(unpackLocation.getAbsolutePath() + "/" + entryId.getId());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            response.close();
        }

    }

    public File downloadTo2(File location, Integer itemId) {
        Invocation.Builder requestBuilder = Support.getClient()
                .target(Support.getBackendServer())
                .path("/leet/search/bin/" + itemId)
                .request();

        downloadFile(location, requestBuilder);

        return location;
    }

    /**
     * Wraps the single track in a list so it takes the same path as a batch download.
     */
    public List<Pair<String, File>> downloadSid(SidifyTrack selectedItem) {
        List<SidifyTrack> tmp = new ArrayList<>();
        tmp.add(selectedItem);
        return downloadSids(tmp);
    }


    /**
     * A failed download is only logged, so the returned pair still holds the expected local path,
     * and that file may not exist. Each pair pairs the track's file name with that path.
     */
    public List<Pair<String, File>> downloadSids(List<SidifyTrack> selectedItems) {
        return selectedItems.stream().map(item -> {
            try {
                downloadTo(Support.getSid(item), item.getItemId(), item.getCategoryId(), item.getFileId());
            } catch (Exception e) {
                LOGGER.error("Unable to download {}", e.getMessage());
            }
            return Pair.of(item.getFilename(), Support.getSid(item));
        }).collect(Collectors.toList());
    }

    /**
     * Requests the zip form of the content for the category, where the other overloads request the
     * raw binary.
     */
    public File downloadTo(File location, String contentId, Integer category) throws IOException, SpecifyFileIdException {
        Invocation.Builder requestBuilder = Support.getClient()
                .target(Support.getBackendServer())
                .path("/leet/search/zip/" + contentId + "/" + category)
                .request();

        downloadFile(location, requestBuilder);

        return location;
    }

    /**
     * A null fileId is sent as the literal segment "na". For example, itemId "abc", category 4 and
     * no fileId request /leet/search/bin/abc/4/na.
     */
    public File downloadTo(File location, String itemId, Integer category, String fileId) {
        Invocation.Builder requestBuilder = Support.getClient()
                .target(Support.getBackendServer())
                .path("/leet/search/bin/" + itemId + "/" + category + "/" + (fileId != null ? fileId : "na"))
                .request();

        downloadFile(location, requestBuilder);

        return location;
    }

    /**
     * Shared by every request-based download. The whole body is read into memory before it is
     * written, so the file is only created once the read has finished.
     */
    private File downloadFile(File location, Invocation.Builder requestBuilder) {
        Response response = requestBuilder.get();

        if (HttpUtil.isErrorResponse(response)) {
            ErrorMessage errorMessage = HttpUtil.getErrorMessage(response);
            // An error code of 426 in the backend's error body becomes SPECIFY_FILE_ID, so callers
            // can ask for a file id. Any other error becomes RUNTIME_ERROR.
            if (errorMessage.getErrorCode() == 426) {
                throw new Assembly64Exception(ErrorCode.SPECIFY_FILE_ID);
            } else {
                throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
            }
        }

        try {
            InputStream readEntity = response.readEntity(InputStream.class);
            // Creates missing parent folders so nested category and item paths can be written in
            // one step.
            FileUtils.forceMkdir(location.getParentFile());
            FileUtils.writeByteArrayToFile(location, IOUtils.toByteArray(readEntity));
            return location;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new Assembly64Exception(ErrorCode.UNABLE_TO_STORE_FILE, ioe);
        } finally {
            response.close();
        }
    }

    /**
     * Uses the content entry's path id as both file id and file name, and the result's name and
     * short category name for the folders. Any failure becomes UNABLE_TO_DOWNLOAD_ARTIFACT.
     */
    public File downloadItem(SearchResultItem searchedItem, ContentEntry selectedItem) {
        try {
            return downloadItem(searchedItem.getItemId(), searchedItem.getCategoryId(),
                    selectedItem.getPathId(), searchedItem.getName(), selectedItem.getPathId(), searchedItem.getCategoryShortName(), Support.FILE_ACTION.DOWNLOAD, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Assembly64Exception(ErrorCode.UNABLE_TO_DOWNLOAD_ARTIFACT);
        }
    }

    public File downloadItem(String id, Integer category, String fileId, String folder, String filename,
                   String categoryFolder, Support.FILE_ACTION action, String customDownloadFolder) {
        Support.EXTRACT_STYLE extractStyle = componentSettingService.getExtractStyle();


        // appendIfMissing adds a trailing "/" only when one is absent, so "/home/x" and "/home/x/"
        // both give "/home/x/" before the relative path is added.
        String downloadFolder = customDownloadFolder == null ? pathService.getDownloadTmpFolderAsString() :
                StringUtils.appendIfMissing(customDownloadFolder, "/", "/");

        // The temp path always keeps the category/folder/filename layout. The final path is
        // reshaped by the extract style setting. Both must resolve inside their base folders. For
        // categoryFolder "games", folder "demo" and filename "a.prg", the temp file is the
        // download temp folder followed by "games/demo/a.prg".
        File tmpFile = requireInside(pathService.getDownloadTmpFolderAsString(),
                new File(pathService.getDownloadTmpFolderAsString() + categoryFolder + "/" + folder + "/" + filename));
        File downloadedFile = requireInside(downloadFolder,
                new File(downloadFolder + Support.formatStringAfterExtractStyle(categoryFolder + "/" + folder + "/" + filename, extractStyle)));


        File fileToExecute;

        boolean fetch;
        // A file already fetched to the temp folder is moved into place instead of downloaded again
        if (!downloadedFile.exists() && tmpFile.exists() && action == Support.FILE_ACTION.DOWNLOAD) {
            try {
                FileUtils.copyFile(tmpFile, downloadedFile);
            } catch (IOException ioe) {
                throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
            }
            tmpFile.delete();
            fetch = false;
            fileToExecute = downloadedFile;
        } else if (downloadedFile.exists()) {
            fetch = false;
            fileToExecute = downloadedFile;
        } else {
            // Nothing exists yet. A TMPDOWNLOAD fetches into the temp path, and any other action
            // fetches straight to the final path.
            if (action == Support.FILE_ACTION.TMPDOWNLOAD) {
                fetch = true;
                fileToExecute = tmpFile;
            } else {
                fetch = true;
                fileToExecute = downloadedFile;
            }
        }

        // The file is requested only in the branches above that found no usable copy on disk.
        if (fetch) {
            downloadTo(fileToExecute, id, category, fileId);
        }

        return fileToExecute;
    }

    /**
     * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
     * the prefix check. Path.startsWith compares whole name elements, so a base of /a/b does not
     * match /a/bc. The original, non-canonical file is returned when the check passes.
     */
    private static File requireInside(String base, File file) {
        try {
            File baseDir = new File(base).getCanonicalFile();
            File target = file.getCanonicalFile();
            if (!target.toPath().startsWith(baseDir.toPath())) {
                throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR);
            }
            return file;
        } catch (IOException ioe) {
            throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR, ioe);
        }
    }


}
