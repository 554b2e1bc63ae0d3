/*
 * Transfers files between this application and FTP servers: a shared file server reached through
 * getNewClient, and devices addressed by IP through clients cached per IP in u64FtpClients. Device
 * operations wrap their work in ExecutorUtil.executeWithRetry; on an IOException they drop the
 * cached client with removeU64Client, so the next attempt reconnects. Uploads and folder deletes
 * recurse through directory trees, and downloads stream through an 8192-byte buffer. Progress goes
 * to ProgressBarService, and a JVM shutdown hook closes every cached client.
 */
package se.draletro.assembly64.service;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.CancelableTaskRegistry;
import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.Support.JOB_TYPE;
import se.draletro.assembly64.fx.GenericControllerResponseCallback;
import se.draletro.assembly64.fx.ProgressBarService;
import se.draletro.assembly64.fx.ProgressDBController;
import se.draletro.assembly64.fx.SelectFTPFolderController;
import se.draletro.assembly64.model.CancelableTask;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.ReturningTask;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class FTPService {
	public static final String FTP = "FTP";
    private static final int SOCKET_TIMEOUT = 30000;
	private static final int SOCKET_TIMEOUT_U = 10000;
    private static FTPService instance;
    /**
     * Formats download percentages with up to two decimals, e.g. 0.5 of a file gives "50".
     */
    private static DecimalFormat df2 = new DecimalFormat(".##");
    /**
     * Names of files currently being fetched; read and changed through the synchronized
     * registerDownload.
     */
    private static volatile Set<String> downloading = new HashSet<>();
    /**
     * One open, logged-in client per device IP, created by getOrCreateExistingClient and dropped
     * by removeU64Client.
     */
    private static Map<String, FTPClient> u64FtpClients = new HashMap<>();
    private Logger LOGGER = LoggerFactory.getLogger(FTPService.class);

    /**
     * The hook runs at JVM exit and logs out and disconnects each cached device client; failures
     * are swallowed by executeSilently so one dead connection does not stop the rest.
     */
    private FTPService() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                u64FtpClients.values().forEach(client -> {
                    ExecutorUtil.executeSilently(() -> client.logout());
                    ExecutorUtil.executeSilently(() -> client.disconnect());
                });
            }
        });
    }

    public static FTPService getInstance() {
        if (instance == null) {
            instance = new FTPService();
        }

        return instance;
    }

    public static GenericControllerResponseCallback ftpFilesWithDialog(List<File> files, String ftpHost, JOB_TYPE jobType) {
        return ftpFilesWithDialog(files, ftpHost, false, jobType, Support.getPrimaryStage());
    }

    public static GenericControllerResponseCallback ftpFilesWithDialog(List<File> files, String ftpHost, JOB_TYPE jobType, Stage owner) {
        return ftpFilesWithDialog(files, ftpHost, false, jobType, owner);
    }

    /**
     * Builds the callback for the destination-picker dialog; nothing happens unless the controller
     * returns a non-null destination. It then opens a progress dialog sized to files.size() and
     * uploads the files one by one on a background task, using ftpHost as the device IP. Progress
     * is advanced before each upload, so a file that then fails still counts as a step. Failures
     * and exceptions are counted per file rather than stopping the loop, e.g. 2 failures out of 5
     * report "2 of 5 could not be installed to ...".
     */
    public static GenericControllerResponseCallback ftpFilesWithDialog(List<File> files, String ftpHost, boolean convertFilenames, JOB_TYPE jobType, Stage owner) {
        GenericControllerResponseCallback<SelectFTPFolderController> callback = (controller) -> {
            String selectedDestination = controller.getSelectedDestination();
            if (selectedDestination != null) {
                CancelableTask cancelTask = CancelableTask.ofIsolatedTask();
                ProgressDBController controller2 = (ProgressDBController) GuiUtils2.showDialog(DialogProperties.newBuilder(
                        "progressbar-db-update-view.fxml")
                        .title("Progress")
                        .bare()
                        .owner(owner)
                        .params(files.size(), cancelTask, "Downloading", "Files were installed to " + selectedDestination)
                        .build());

                NonReturningTask task = () -> {
                    try {
                        int failureCtr = 0;
                        for (File item : files) {
                            // Cancelling stops before the next file; files already sent stay on
                            // the device.
                            if (cancelTask.isCancelled()) {
                                break;
                            }
                            controller2.setProgressLabel("Installing " + item.getName());
                            controller2.increaseProgress();
                            try {
                                if (!FTPService.getInstance().uploadFile(ftpHost, selectedDestination, item.getAbsolutePath(), jobType, convertFilenames)) {
                                    failureCtr++;
                                }
                            } catch (Exception e2) {
                                failureCtr++;
                            }
                        }
                        if (failureCtr == 0) {
                            controller2.progressDone();
                        } else {
                            controller2.progressDone(failureCtr + " of " + files.size() + " could not be installed to " + selectedDestination);
                        }
                    } catch (Exception e) {
                        controller2.progressDone("Unable to ftp files");
                    }
                };
                ExecutorUtil.executeAsync(task);
            }
        };
        return callback;
    }

    /**
     * Opens and logs in a fresh client to the file server named by the fileserver.host system
     * property, with 30-second connect and read timeouts. The order matters: the connect timeout
     * must be set before connect, the read timeout on the open socket, and the binary type after
     * login because it is sent as a command. The caller owns the returned client and must close
     * it.
     */
    public FTPClient getNewClient() throws Exception {
        FTPClient ftpClient = new FTPClient();
        ftpClient.setConnectTimeout(SOCKET_TIMEOUT);
        ftpClient.connect(System.getProperty("fileserver.host", "files-host.example"), Support.FTP_PORT.intValue());
        ftpClient.setSoTimeout(SOCKET_TIMEOUT);
        ftpClient.setBufferSize(1024000);
        ftpClient.login("FTP_USERNAME_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");

        ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
        ftpClient.setFileTransferMode(org.apache.commons.net.ftp.FTP.STREAM_TRANSFER_MODE);
        ftpClient.enterLocalPassiveMode();
        return ftpClient;
    }

    /**
     * Same as getNewClient() but with a caller-chosen connect timeout; the read timeout stays 30
     * seconds.
     */
    public FTPClient getNewClient(int connectTimeout) throws Exception {
        FTPClient ftpClient = new FTPClient();
        ftpClient.setConnectTimeout(connectTimeout);
        ftpClient.connect(System.getProperty("fileserver.host", "files-host.example"), Support.FTP_PORT.intValue());
        ftpClient.setSoTimeout(SOCKET_TIMEOUT);
        ftpClient.setBufferSize(1024000);
        ftpClient.login("FTP_USERNAME_PLACEHOLDER", "FTP_PASSWORD_PLACEHOLDER");

        ftpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
        ftpClient.setFileTransferMode(org.apache.commons.net.ftp.FTP.STREAM_TRANSFER_MODE);
        ftpClient.enterLocalPassiveMode();
        return ftpClient;
    }

    /**
     * Drops and disconnects the cached client, so the next getOrCreateExistingClient for this IP
     * opens a new connection.
     */
    public void removeU64Client(String ip) {
        FTPClient removed = u64FtpClients.remove(ip);
        if (removed != null) {
            close(removed, false);
        }
    }

    /**
     * Stores one local file into the client's current working directory, so the caller must change
     * directory first. With fixFilename, the first two underscore-separated parts are dropped:
     * "12_34_game_disk.d64" is stored as "game_disk.d64", while "a_b.prg" splits into only two
     * parts and keeps its name. The local stream is closed in every case, and the notification is
     * shown whatever storeFile returned.
     */
    private boolean uploadFile(FTPClient ftpClient, String path, JOB_TYPE jobType, boolean fixFilename) throws IOException {
        File fileToTransfer = new File(path);
        InputStream inputStream = new FileInputStream(fileToTransfer);
        ProgressBarService.getInstance().setWorkerMessage(jobType, "Uploading " + fileToTransfer.getName());
        boolean transferStatus;
        try {
            String[] split = fileToTransfer.getName().split("_");
            if (fixFilename && split.length > 2) {
                String newName = Arrays.stream(Arrays.copyOfRange(split, 2, split.length)).collect(Collectors.joining("_"));
                transferStatus = ftpClient.storeFile(newName, inputStream);
            } else {
                transferStatus = ftpClient.storeFile(fileToTransfer.getName(), inputStream);
            }
            FlashNotificationSupport.flashNotificationTextInfo("Uploaded " + fileToTransfer.getName());
        } finally {
            inputStream.close();
        }
        return transferStatus;
    }

    /**
     * Returns the cached client for this IP, or connects, logs in and caches a new one. The
     * connect timeout is SOCKET_TIMEOUT_U / 10 = 1000 ms, and reads time out after 10000 ms. The
     * client stays open and shared until removeU64Client or shutdown, so callers must not close
     * it.
     */
    public FTPClient getOrCreateExistingClient(String ip) throws Exception {
        if (u64FtpClients.containsKey(ip)) {
            return u64FtpClients.get(ip);
        } else {
            FTPClient u64FtpClient = new FTPClient();
            u64FtpClient.setConnectTimeout(SOCKET_TIMEOUT_U / 10);
            u64FtpClient.connect(ip, Support.FTP_PORT.intValue());
            u64FtpClient.setSoTimeout(SOCKET_TIMEOUT_U);
            u64FtpClient.setBufferSize(1024000);
            u64FtpClient.login("anon", "anon");
            u64FtpClient.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
            u64FtpClient.setFileTransferMode(org.apache.commons.net.ftp.FTP.STREAM_TRANSFER_MODE);
            u64FtpClient.enterLocalPassiveMode();
            u64FtpClients.put(ip, u64FtpClient);
            return u64FtpClient;
        }
    }

    /**
     * Deletes a remote tree depth first: files and subfolders go before the folder itself, because
     * FTP only removes empty directories. It stops and returns false at the first child that
     * fails. Its file deletes report true whenever deleteFile raised no exception.
     */
    private boolean removeDirectory(String ip, String dirToDelete, JOB_TYPE jobType) throws Exception {
        List<FTPFile> subFiles = listFilesInDir(ip, dirToDelete);
        for (FTPFile aFile : subFiles) {
            String currentFileName = aFile.getName();
            // Listings can include "." and ".."; following them would recurse into the same or a
            // parent directory forever.
            if (currentFileName.equals(".") || currentFileName.equals("..")) {
                // skip parent directory and the directory itself
                continue;
            }
            if (aFile.isDirectory()) {
                String file = dirToDelete + "/" + currentFileName;
                ProgressBarService.getInstance().setWorkerMessage(jobType, "Deleting dir " + file);
                boolean deleteOfSubDir = removeDirectory(ip, file, jobType);
                if (!deleteOfSubDir) {
                    return false;
                }
            } else {
                String file = dirToDelete + "/" + currentFileName;
                boolean deleteOfSubFile = deleteFile(ip, file);
                ProgressBarService.getInstance().setWorkerMessage(jobType, "Deleting file " + file);
                if (!deleteOfSubFile) {
                    return false;
                }
            }
        }
        return getOrCreateExistingClient(ip).removeDirectory(dirToDelete);
    }

    /**
     * Catching IOException here returns FALSE at once after dropping the cached client, instead of
     * rethrowing it to executeWithRetry as the other device operations do. Any exception escaping
     * the retry also becomes FALSE.
     */
    public Boolean deleteFolder(String ip, String path, JOB_TYPE jobType) {
        try {
            ReturningTask<Boolean> task = () -> {
                try {
                    return removeDirectory(ip, path, jobType);
                } catch (IOException ioe) {
                    removeU64Client(ip);
                    return Boolean.FALSE;
                }
            };
            return ExecutorUtil.executeWithRetry(task, 3);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Returns the server's result for makeDirectory, so an existing folder or a refused request
     * yields false; exceptions surviving the retry also yield false.
     */
    public Boolean createFolder(String ip, String path) {
        try {
            ReturningTask<Boolean> task = () -> {
                try {
                    FTPClient ftpClient = getOrCreateExistingClient(ip);
                    return ftpClient.makeDirectory(path);
                } catch (IOException ioe) {
                    removeU64Client(ip);
                    throw ioe;
                }
            };
            return ExecutorUtil.executeWithRetry(task, 3);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Reports TRUE when no exception occurred; the boolean returned by the client's deleteFile is
     * not consulted.
     */
    public Boolean deleteFile(String ip, String path) {
        try {
            ReturningTask<Boolean> task = () -> {
                try {
                    FTPClient ftpClient = getOrCreateExistingClient(ip);
                    ftpClient.deleteFile(path);
                    return Boolean.TRUE;
                } catch (IOException ioe) {
                    removeU64Client(ip);
                    throw ioe;
                }
            };
            return ExecutorUtil.executeWithRetry(task, 3);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Changes into base and lists it on the cached client. Unlike the other device operations,
     * exceptions that survive the three attempts are thrown to the caller.
     */
    public List<FTPFile> listFilesInDir(String ip, String base) throws Exception {
        ReturningTask<List<FTPFile>> task = () -> {
            try {
                FTPClient ftpClient = getOrCreateExistingClient(ip);
                ftpClient.changeWorkingDirectory(base);
                return Arrays.stream(ftpClient.listFiles(base)).collect(Collectors.toList());
            } catch (IOException ioe) {
                removeU64Client(ip);
                throw ioe;
            }
        };
        return ExecutorUtil.executeWithRetry(task, 3);
    }

    public boolean uploadFile(String ip, String base, String path, JOB_TYPE jobType) throws Exception {
        return uploadFile(ip, base, path, jobType, false);
    }

    private File getFileInternal(FTPClient ftpClient, String remote, String file, File target, JOB_TYPE jobType) throws Exception {
        return getFileInternal(ftpClient, remote, file, target, jobType, true);
    }

    /**
     * One synchronized entry point so that the check and the add happen together. ADD returns true
     * if the name was already registered, so a second download of the same file can be refused;
     * otherwise it registers the name and returns false. REMOVE always returns false. CHECK only
     * reports membership.
     */
    public synchronized boolean registerDownload(String file, DOWNLOAD_STATUS action) {
        if (action == DOWNLOAD_STATUS.ADD) {
            boolean contains = downloading.contains(file);
            if (contains) {
                return true;
            } else {
                downloading.add(file);
                return false;
            }
        } else if (action == DOWNLOAD_STATUS.REMOVE) {
            downloading.remove(file);
            return false;
        } else {
            return downloading.contains(file);
        }
    }

    private File getFileInternalSimpleNoGui(FTPClient client, String remote, String file, File target, JOB_TYPE jobType) throws Exception {
        return getFileInternalSimpleNoGui(client, remote, file, target, jobType, false);
    }

    /**
     * Fetches remote/file into target with no progress percentage, creating the target's parent
     * folders first. completePendingCommand must follow the closed data stream, or the server's
     * end-of-transfer reply is left unread and the next command on this client gets it. The client
     * is closed only when close is true; the shortest overload passes false, so cached device
     * clients stay open.
     */
    private File getFileInternalSimpleNoGui(FTPClient client, String remote, String file, File target, JOB_TYPE jobType, boolean close) throws Exception {
        LOGGER.info("Fetching file " + file);
        try {
            ProgressBarService.getInstance().setWorkerMessage(jobType, "Fetching " + file);
            String remotePath = remote + "/" + file;
            File parentFolder = target.getParentFile();
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }
            client.changeWorkingDirectory(remote);
            try (OutputStream outputStream2 = new BufferedOutputStream(new FileOutputStream(target));
                    InputStream inputStream = client.retrieveFileStream(remotePath)) {
                byte[] bytesArray = new byte[8192];
                int bytesRead = -1;
                while ((bytesRead = inputStream.read(bytesArray)) != -1) {
                    outputStream2.write(bytesArray, 0, bytesRead);
                }
            }
            client.completePendingCommand();
            LOGGER.info("Got file " + file);
            return target;
        } finally {
            if (close) {
                close(client);
            }
        }
    }

    /**
     * Downloads with percentage progress and cancellation through a probeable ARTIFACT_JOB task.
     * The size comes from listing remote and finding the entry named file; if none matches, get()
     * throws before any bytes are written. The client, the download registration and the cancel
     * listener are always released in the finally block, so this path owns the client it is given.
     */
    private File getFileInternal(FTPClient client, String remote, String file, File target, JOB_TYPE jobType, boolean updateGui) throws Exception {
        CancelableTask cancelTask = CancelableTask.ofProbeableTask(JOB_TYPE.ARTIFACT_JOB);
        boolean isUpgrading = GlobalRepoService.getInstance().contains("upgrading");
        try {
            String remotePath = remote + "/" + file;
            long filesize = Arrays.stream(client.listFiles(remote)).filter((item) -> item.getName().equals(file)).findFirst().get().getSize();

            long ctr = 0;
            try (OutputStream outputStream2 = new BufferedOutputStream(new FileOutputStream(target));
                    InputStream inputStream = client.retrieveFileStream(remotePath)) {
                byte[] bytesArray = new byte[8192];
                int bytesRead = -1;
                int updateGuiCtr = 0;
                // The read happens before the running check, so a chunk read after cancellation is
                // dropped, not written.
                while ((bytesRead = inputStream.read(bytesArray)) != -1 && cancelTask.isRunning()) {
                    outputStream2.write(bytesArray, 0, bytesRead);
                    ctr += bytesRead;
                    if (updateGui && !isUpgrading) {
                        // Updates the GUI on the first chunk and then every 50th: with 8192-byte
                        // chunks that is about every 409600 bytes, e.g. 409600 of 819200 bytes
                        // shows 50%. The comma replace keeps a dot decimal separator under locales
                        // that format with a comma.
                        if (updateGuiCtr % 50 == 0) {
                            double finished = (double) ctr / filesize;
                            ProgressBarService.getInstance().setWorkerMessage(JOB_TYPE.ARTIFACT_JOB, "Fetching file " + target.getName() + " ( " + df2.format(finished * 100).replace(",", ".") + "% )");
                            ProgressBarService.getInstance().increase(jobType, finished);
                            updateGuiCtr = 0;
                        }
                        updateGuiCtr++;
                    }
                }
            }
            // A cancelled transfer skips completePendingCommand and deletes the partial file. The
            // target is still returned, so callers must check the cancel state and not the file.
            if (!cancelTask.isCancelled()) {
                client.completePendingCommand();
                if (updateGui) {
                    ProgressBarService.getInstance().setWorkerMessage(jobType, "Downloaded file " + target.getName(), true);
                }
            } else {
                if (updateGui) {
                    ProgressBarService.getInstance().setWorkerMessage(jobType, "Cleaning up, please wait");
                }
                FileUtils.forceDelete(target);
            }
            return target;
        } finally {
            FTPService.getInstance().registerDownload(file, DOWNLOAD_STATUS.REMOVE);
            FTPService.getInstance().close(client);
            CancelableTaskRegistry.getInstance().removeListener(cancelTask);
        }
    }

    public void close(FTPClient client) {
        close(client, true);
    }

    /**
     * Logout sends a QUIT command and is skipped when close is false, e.g. after an IOException
     * where the connection may already be broken. Disconnect always runs, and errors from either
     * are swallowed.
     */
    public void close(FTPClient client, boolean close) {
        if (close) {
            ExecutorUtil.executeSilently(() -> client.logout());
        }
        ExecutorUtil.executeSilently(() -> client.disconnect());
    }

    /**
     * For a directory, first creates ftpBasePath/name on the device and then uploads its contents
     * there, so the local folder is recreated with its own name. A plain file goes straight into
     * ftpBasePath.
     */
    public boolean uploadFile(String ip, String ftpBasePath, String path, JOB_TYPE jobType, boolean fixFilename) throws Exception {
        File fileOrDir = new File(path);

        if (fileOrDir.isDirectory()) {
            FTPClient client = getOrCreateExistingClient(ip);
            client.makeDirectory(ftpBasePath + "/" + fileOrDir.getName());
            return uploadFileInternal(ip, ftpBasePath + "/" + fileOrDir.getName(), path, fixFilename, client, jobType);
        } else {
            return uploadFileInternal(ip, ftpBasePath, path, fixFilename, getOrCreateExistingClient(ip), jobType);
        }
    }

    /**
     * Uses the cached device client, which stays open afterwards.
     */
    public File getFile(String ip, String remotePath, String remoteFile, File target, JOB_TYPE jobType) throws Exception {
        return ExecutorUtil.executeWithRetry(() -> getFileInternalSimpleNoGui(getOrCreateExistingClient(ip), remotePath, remoteFile, target, jobType));
    }

    /**
     * Each attempt opens its own file-server client, which getFileInternal closes, so a retry
     * never reuses a failed connection.
     */
    public File getFile(String remotePath, String remoteFile, File target, JOB_TYPE jobType) throws Exception {
        return ExecutorUtil.executeWithRetry(() -> getFileInternal(getNewClient(), remotePath, remoteFile, target, jobType));
    }

    /**
     * Mirrors a remote folder tree into target. recurseBaseFolder carries the path relative to
     * target, e.g. "" then "/sub", so remote "x/sub/a.prg" lands at target + "/sub/a.prg". Each
     * file is retried on its own, and every local path is checked by resolveInsideFolder first.
     */
    public void getFolder(String ip, String remotePath, File target, JOB_TYPE jobType, String recurseBaseFolder) throws Exception {
        List<FTPFile> ftpFiles = listFilesInDir(ip, remotePath);
        for (FTPFile entry : ftpFiles) {
            if (entry.getName().equals(".") || entry.getName().equals("..")) {
                continue;
            }
            if (entry.isDirectory()) {
                getFolder(ip, remotePath + "/" + entry.getName(), target, jobType, recurseBaseFolder + "/" + entry.getName());
            } else {
                File localFile = resolveInsideFolder(target, recurseBaseFolder + "/" + entry.getName());
                ExecutorUtil.executeWithRetry(() -> {
                    return getFileInternalSimpleNoGui(getOrCreateExistingClient(ip), remotePath, entry.getName(), localFile, jobType);
                });
            }
        }
    }

    /**
     * Rejects entry names that escape base once ".." and links are resolved. With base /tmp/out,
     * "sub/../../etc/x" becomes /tmp/etc/x and throws. Comparing against base plus a separator
     * keeps /tmp/outside from passing as inside /tmp/out.
     */
    private File resolveInsideFolder(File base, String relative) throws IOException {
        File resolved = new File(base.getAbsolutePath() + "/" + relative);
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String resolvedPath = resolved.getCanonicalPath();
        if (!resolvedPath.equals(basePath) && !resolvedPath.startsWith(prefix)) {
            throw new IOException("Entry " + relative + " is outside " + basePath);
        }
        return resolved;
    }

    /**
     * Uploads a file, or a directory's contents, into ftpBasePath on the cached client for ip.
     * Subfolders are created and then handled by recursive calls, each with its own retry, and
     * files are stored after changing into ftpBasePath. stored is ANDed, so one failed file makes
     * the result false but the remaining entries are still tried.
     */
    private boolean uploadFileInternal(String ip, String ftpBasePath, String localPath, boolean fixFilename, FTPClient ftpClient, JOB_TYPE jobType) throws Exception {
        ReturningTask<Boolean> task = () -> {
            boolean stored = true;
            try {
                FTPClient activeClient = getOrCreateExistingClient(ip);
                File fileOrDir = new File(localPath);
                if (fileOrDir.isDirectory()) {
                    for (File aFile : fileOrDir.listFiles()) {
                        if (aFile.isDirectory()) {
                            activeClient.changeWorkingDirectory(ftpBasePath);
                            activeClient.makeDirectory(ftpBasePath + "/" + aFile.getName());
                            activeClient.changeWorkingDirectory(ftpBasePath);
                            stored &= uploadFileInternal(ip, ftpBasePath + "/" + aFile.getName(), aFile.getAbsolutePath(), fixFilename, activeClient, jobType);
                        } else {
                            stored &= uploadFileInternal(ip, ftpBasePath, aFile.getAbsolutePath(), fixFilename, activeClient, jobType);
                        }
                    }
                } else {
                    activeClient.changeWorkingDirectory(ftpBasePath);
                    stored = uploadFile(activeClient, localPath, jobType, fixFilename);
                }

            } catch (IOException ioe) {
                // Dropping the cached client before rethrowing makes the retry reconnect instead
                // of reusing a broken connection.
                removeU64Client(ip);
                throw ioe;
            }
            return stored;
        };

        return ExecutorUtil.executeWithRetry(task, 3);
    }


    /**
     * Actions accepted by registerDownload.
     */
    public enum DOWNLOAD_STATUS {
        ADD,
        REMOVE,
        CHECK
    }

}
