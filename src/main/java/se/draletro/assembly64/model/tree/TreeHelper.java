/*
 * Turns tree nodes into their typed values and into files on disk that the rest of the app can
 * open. The single-argument accessors only cast the node's value. getFileLocation picks a branch
 * from the node's TYPE. Local folders, files and drag-and-drop items return the path they already
 * hold. Single files from a release or a collection are fetched through DownloadArtifactsService.
 * Whole items are downloaded as a zip into the temp download folder and unpacked, and the folder
 * that comes back is returned. Any other type ends in an Assembly64Exception with FILENOFOUND.
 */
package se.draletro.assembly64.model.tree;

import java.io.File;

import javafx.scene.control.TreeItem;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.PathService;

public class TreeHelper {
    /**
     * The accessors below cast without checking the type first, so a node holding a different
     * value type fails with ClassCastException. Callers must choose the accessor that matches the
     * node's TYPE.
     */
    public static U64LeafTreeType getU64LeafValue(TreeItem<TreeBaseParent> treeItem) {
        return (U64LeafTreeType) treeItem.getValue();
    }

    public static EmulatorTreeType getEmulatorLeafValue(TreeItem<TreeBaseParent> treeItem) {
        return (EmulatorTreeType) treeItem.getValue();
    }

    public static FtpFolderLeafTreeType getFtpFolderLeafValue(TreeItem<TreeBaseParent> treeItem) {
        return (FtpFolderLeafTreeType) treeItem.getValue();
    }

    public static FtpFileLeafTreeType getFtpFileLeafValue(TreeItem<TreeBaseParent> treeItem) {
        return (FtpFileLeafTreeType) treeItem.getValue();
    }

    public static DragnDropOfDiskType getDragDropLeafValue(TreeItem<TreeBaseParent> treeItem) {
        return (DragnDropOfDiskType) treeItem.getValue();
    }

    public static ArtifactLeafTreeType getArtifactsLeafValue(TreeItem<TreeBaseParent> treeItem) {
        return (ArtifactLeafTreeType) treeItem.getValue();
    }

    public static ArtifactFile getFileLocationValue(TreeItem<TreeBaseParent> treeItem) {
        return (ArtifactFile) treeItem.getValue();
    }

    /**
     * Local kinds return a stored path and do no I/O. Remote kinds call the download service on
     * every call, so resolving the same node twice asks for the item twice.
     */
    public static File getFileLocation(TreeBaseParent treeItem) {
        if (treeItem.getType() == TreeBaseParent.TYPE.LATEST_ITEM_FILE) {
            LatestReleaseTreeType latestReleaseFileItem = (LatestReleaseTreeType) treeItem;
            return DownloadArtifactsService.getInstance().downloadItem(latestReleaseFileItem.getItemId(), latestReleaseFileItem.getCategoryId(), latestReleaseFileItem.getName());
        } else if (treeItem.getType() == TreeBaseParent.TYPE.SYSTEM_FOLDER) {
            return ((ArtifactFolder) treeItem).getPath();
        } else if (treeItem.getType() == TreeBaseParent.TYPE.DRAGDROPITEM) {
            return ((DragnDropOfDiskType) treeItem).getPath();

        } else if (treeItem.getType() == TreeBaseParent.TYPE.SYSTEM_FILE) {
            return ((ArtifactFile) treeItem).getPath();

        } else if (treeItem.getType() == TreeBaseParent.TYPE.LATEST_ITEM_FILE) {
            LatestReleaseTreeType latestReleaseTreeType = (LatestReleaseTreeType) treeItem;
            return DownloadArtifactsService.getInstance().downloadItem(latestReleaseTreeType.getItemId(), latestReleaseTreeType.getCategoryId(), latestReleaseTreeType.getName());

        } else if (treeItem.getType() == TreeBaseParent.TYPE.LATEST_ITEM) {
            LatestReleaseTreeType latestReleaseTreeType = (LatestReleaseTreeType) treeItem;
            try {
                // The temp folder string is joined without a separator, so it must already end
                // with one. A random segment gives each download its own subfolder, so equal names
                // don't collide. For example, a folder "/tmp/dl/", a random 42 and the name "Demo"
                // give "/tmp/dl/42/Demo.zip".
                File target = new File(PathService.getInstance().getDownloadTmpFolderAsString() + Support.getNextRand() + "/" + latestReleaseTreeType.getName() + ".zip");
                DownloadArtifactsService.getInstance().downloadTo(target, latestReleaseTreeType.getItemId(), latestReleaseTreeType.getCategoryId());
                // The caller receives the folder from unpackZipToFolder, not the zip file.
                return Support.unpackZipToFolder(target);
            } catch (Exception e) {
                // Any failure in the download or the unpacking is rethrown as RUNTIME_ERROR, with
                // the original exception kept as the cause.
                throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR, e);
            }

        } else if (treeItem.getType() == TreeBaseParent.TYPE.COLLECTION_ITEM_FILE) {
            UserCollectionTreeType userCollectionFileItem = (UserCollectionTreeType) treeItem;
            // Collection files are fetched under their file path, while release files above use
            // the node name.
            return DownloadArtifactsService.getInstance().downloadItem(userCollectionFileItem.getItemId(), userCollectionFileItem.getCategoryId(), userCollectionFileItem.getFilePath());

        } else if (treeItem.getType() == TreeBaseParent.TYPE.COLLECTION_ITEM) {
            UserCollectionTreeType userCollectionFileItem = (UserCollectionTreeType) treeItem;
            try {
                // Works like the whole-release case: a random subfolder, then the zip is
                // downloaded and unpacked there.
                File target = new File(PathService.getInstance().getDownloadTmpFolderAsString() + Support.getNextRand() + "/" + userCollectionFileItem.getName() + ".zip");
                DownloadArtifactsService.getInstance().downloadTo(target, userCollectionFileItem.getItemId(), userCollectionFileItem.getCategoryId());
                return Support.unpackZipToFolder(target);
            } catch (Exception e) {
                throw new Assembly64Exception(ErrorCode.RUNTIME_ERROR, e);
            }

        }
        // Reached by every TYPE that no branch above handles.
        throw new Assembly64Exception(ErrorCode.FILENOFOUND);
    }

    /**
     * Unwraps the TreeItem and resolves its value with the overload above.
     */
    public static File getFileLocation(TreeItem<TreeBaseParent> treeItem) {
        return getFileLocation(treeItem.getValue());
    }

    public static ArtifactFolder getFolderLocationValue(TreeItem<TreeBaseParent> treeItem) {
        return (ArtifactFolder) treeItem.getValue();
    }
}
