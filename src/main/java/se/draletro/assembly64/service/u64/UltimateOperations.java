/*
 * Controls an Ultimate device through its REST API under the "v1" path on host, plus a raw TCP
 * connection to port 64 for injecting typed bytes. Every REST call except powerOff is built as a
 * lambda and handed to consume, which runs it while holding lock, parses the JSON body into the
 * requested U64Response subtype and wraps it in a U64ResponseContainer. Callers then pass that
 * container to flashResponseOnError or flashResponse for user notices. Where later steps depend on
 * success, they also pass it to assertOkU64Response, which throws. Uploads wrap files or bytes in
 * multipart form bodies whose names come from rotating static counters. mountInU64 decides whether
 * to build a disk image from SID or PRG files or send an existing image, and hands it to
 * sendInsertDisk.
 */
package se.draletro.assembly64.service.u64;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPart;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.GenericMessageDialogController;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.exception.Assembly64Exception;
import se.draletro.assembly64.model.exception.ErrorCode;
import se.draletro.assembly64.model.u64.DriveDeviceInfo;
import se.draletro.assembly64.model.u64.U64ConfigCategoriesResponse;
import se.draletro.assembly64.model.u64.U64ConfigCategoryResponse;
import se.draletro.assembly64.model.u64.U64ConfigCategorySubResponse;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.model.u64.U64DrivesResponse;
import se.draletro.assembly64.model.u64.U64FileResponse;
import se.draletro.assembly64.model.u64.U64Response;
import se.draletro.assembly64.model.u64.U64ResponseContainer;
import se.draletro.assembly64.model.u64.U64VersionResponse;
import se.draletro.assembly64.service.DownloadArtifactsService;
import se.draletro.assembly64.service.JsonPersistService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.SidCreationService;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.ExecutorUtil;

/**
 * The four upload counters are static and so shared by every instance, while host, lock,
 * selectedDrive, paused and the cached config categories belong to one instance; two instances
 * therefore do not serialize their requests against each other.
 */
public class UltimateOperations
{
	public static final String VERSION = "v1";

	public static final String FILES_DOMAIN = "files";
	public static final String HTTP_PREFIX = "http://";
	public static final String CMD_POWER_OFF = "machine:poweroff";
	public static final String CMD_RUN_CRT = "runners:run_crt";
	public static final String CMD_RUN_SID = "runners:sidplay";
	public static final String RUNNERS_RUN_PRG = "runners:run_prg";

	public static final String FILE = "file";
	public static final String CONFIGS = "configs";
	public static final String DRIVES = "drives";
	public static final String PAUSE = "machine:pause";
	public static final String RESUME = "machine:resume";

	public static final String ON = "on";
	public static final String OFF = "off";

	/**
	 * TCP port that sendCommand connects to; the REST calls go to host with no port added by
	 * getHttpHost.
	 */
	private static int U64_PORT = 64;

	private static Logger LOGGER = LoggerFactory.getLogger(UltimateOperations.class);

	/**
	 * Empty text entity sent as the body of every PUT here; those commands carry all their
	 * arguments in the path and query string.
	 */
	private static Entity NULL_BODY = Entity.text("");

	/**
	 * These counters only feed the upload file names built below and are never reset.
	 */
	private static int diskCtr = 0;
	private static int sidCtr = 0;
	private static int prgCtr = 0;
	private static int crtCtr = 0;

	/**
	 * Connect timeout in milliseconds for the socket in sendCommand; the REST requests do not use
	 * it.
	 */
	int U64_TIMEOUT = 5000;
	private ObjectMapper objectMapper;

	private String host;
	/**
	 * Monitor shared by consume and sendCommand, so a REST exchange and a socket write from the
	 * same instance never overlap.
	 */
	private Object lock = new Object();

	private SettingsService settingsService;
	private SidCreationService sidCreationService;
	private DownloadArtifactsService downloadService;

	/**
	 * Drive letter used as the prefix of mount paths, e.g. "a" gives drives/a:mount.
	 */
	private String selectedDrive = "a";
	/**
	 * Set by pause and cleared by resume or sendReset, each only after the device reported no
	 * errors; pause and resume update it from inside the lambda they hand to
	 * ExecutorUtil.executeAsync.
	 */
	private boolean paused;

	/**
	 * Filled by the first successful getConfigCategories call and returned from then on.
	 */
	private U64ConfigCategoriesResponse u64ConfigCategoriesResponse;

	/**
	 * Collaborators come from their singletons; host stays null unless the other constructor is
	 * used, and every request built from getHttpHost needs it set.
	 */
	public UltimateOperations()
	{
		this.objectMapper = JsonPersistService.getInstance().getObjectMapper();
		this.sidCreationService = SidCreationService.getInstance();
		this.downloadService = DownloadArtifactsService.getInstance();
		this.settingsService = SettingsService.getInstance();
	}

	public UltimateOperations(String host)
	{
		this();
		this.host = host;
	}

	/**
	 * Does nothing when the container has no errors; otherwise shows errorText followed by " : "
	 * and the first entry of the device's error array, e.g. "Unable to pause Ultimate : " plus
	 * that entry.
	 */
	private static void flashResponseOnError(final U64ResponseContainer response, String errorText)
	{
		if (response.hasErrors())
			flashResponse(response, null, errorText + " : " + response.getU64Response().getErrors()[0]);
	}

	/**
	 * Shows okText only when there are no errors and okText is non-empty; in every other case
	 * errorText is shown, so a null okText turns any call into an error notice.
	 */
	private static void flashResponse(final U64ResponseContainer response, String okText, String errorText)
	{
		if (response.noErrors() && StringUtils.isNotEmpty(okText))
			FlashNotificationSupport.flashNotificationTextOk(okText);
		else
			FlashNotificationSupport.flashNotificationTextError(errorText);
	}

	/**
	 * Throws Assembly64Exception with U64_ERROR so the remaining steps of the same method or
	 * lambda are skipped; callers show their notice first because the throw ends that work.
	 */
	private static void assertOkU64Response(final U64ResponseContainer response)
	{
		if (response.hasErrors())
			throw new Assembly64Exception(ErrorCode.U64_ERROR);
	}

	//TODO: Fix this
	private static int getDiskCtr()
	{
		// Pre-increments and then takes the remainder, so successive calls return 1, 2, 0, 1, 2,
		// ...; disk uploads thus rotate among three names per drive letter.
		return (++diskCtr % 3);
	}

	//TODO: Fix this(ugly)
	private static int getCrtCtr()
	{
		// Alternates 1, 0, 1, 0, ... so CRT uploads rotate between two file names; getSidCtr and
		// getPrgCtr below work the same way.
		return (++crtCtr % 2);
	}

	//TODO: Fix this(ugly)
	private static int getSidCtr()
	{
		return (++sidCtr % 2);
	}

	//TODO: Fix this(ugly)
	private static int getPrgCtr()
	{
		return (++prgCtr % 2);
	}

	public boolean isPaused()
	{
		return paused;
	}

	public String getSelectedDrive()
	{
		return selectedDrive;
	}

	/**
	 * mountExistingDisk and sendInsertDisk read the field inside their lambdas, so a change made
	 * before such a lambda executes also applies to it.
	 */
	public void setSelectedDrive(String selectedDrive)
	{
		LOGGER.info("Setting selected drive to {}", selectedDrive);
		this.selectedDrive = selectedDrive;
	}

	public void mountExistingDisk(String path, boolean run)
	{
		ExecutorUtil.executeAsync(() -> {
			// Mounts an image that already sits on the device, passing path as the image query
			// parameter on the selected drive.
			U64ResponseContainer<U64DrivesResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(DRIVES).path(selectedDrive + ":mount").queryParam("image", path).request().put(NULL_BODY), U64DrivesResponse.class);
			flashResponseOnError(response, String.format("Unable to mount file %s", path));
			// A failed mount throws here, so the run step below is never attempted.
			assertOkU64Response(response);
			if (run)
				flashResponseOnError(consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(RUNNERS_RUN_PRG).queryParam(FILE, path + "/*").request().put(NULL_BODY), U64DrivesResponse.class), "Error when running file");
		});
	}

	public List<Pair<String, DriveDeviceInfo>> getDriveInfo()
	{
		// Runs on the caller's thread and, unlike the config getters, neither shows a notice nor
		// checks the container for errors before mapping each drive to its DriveDeviceInfo pair.
		U64ResponseContainer<U64DrivesResponse> respone = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(DRIVES).request().get(), U64DrivesResponse.class);
		return respone.getU64Response().getDrives().stream().map(item -> item.getDriveDeviceInfo()).collect(Collectors.toList());
	}

	//TODO: Use DriveDeviceId, much safer
	public void toggleDrive(String drive, boolean enable)
	{
		ExecutorUtil.executeAsync(() -> {
			// The command is the drive name followed by ":on" or ":off", e.g. drives/b:off to
			// disable drive b.
			U64ResponseContainer<U64Response> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(DRIVES).path(drive + ":" + (enable ? ON : OFF)).request().put(NULL_BODY), U64Response.class);
			flashResponseOnError(response, "Unable to toggle drive" + drive);
		});
	}

	public void pause()
	{
		ExecutorUtil.executeAsync(() -> {
			U64ResponseContainer<U64Response> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(PAUSE).request().put(NULL_BODY), U64Response.class);
			// paused flips only when the device accepted the pause.
			if (response.noErrors())
				paused = true;
			flashResponseOnError(response, "Unable to pause Ultimate");
		});
	}

	public void unmount(String drive)
	{
		ExecutorUtil.executeAsync(() -> {
			// Removes the image from the named drive, which may differ from selectedDrive.
			U64ResponseContainer<U64Response> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(DRIVES).path(drive + ":remove").request().put(NULL_BODY), U64Response.class);
			flashResponseOnError(response, "Unable to unmount disk");
		});
	}

	public void resume()
	{
		ExecutorUtil.executeAsync(() -> {
			U64ResponseContainer<U64Response> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(RESUME).request().put(NULL_BODY), U64Response.class);
			if (response.noErrors())
				paused = false;
			flashResponseOnError(response, "Unable to resume Ultimate");
		});
	}

	public U64ConfigCategoriesResponse getConfigCategories()
	{
		// Later calls return the cached answer without asking the device; because
		// assertOkU64Response throws before the assignment, a failed fetch leaves the cache empty
		// and the next call retries.
		if (u64ConfigCategoriesResponse == null)
		{
			U64ResponseContainer<U64ConfigCategoriesResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CONFIGS).request().get(), U64ConfigCategoriesResponse.class);
			flashResponseOnError(response, "Unable to fetch configuration categories");
			assertOkU64Response(response);
			u64ConfigCategoriesResponse = response.getU64Response();
		}
		return u64ConfigCategoriesResponse;
	}

	public void resetConfigToDefault()
	{
		// The notice is shown once the device has answered, and reflects its result.
		ExecutorUtil.executeAsync(() -> flashResponse(consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CONFIGS + ":reset_to_default").request().put(NULL_BODY), U64Response.class), "Settings were restored to default", "Unable to restore settings to default"));
	}

	public void saveConfigToFlash()
	{
		ExecutorUtil.executeAsync(() -> {
			U64ResponseContainer<U64Response> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CONFIGS + ":save_to_flash").request().put(NULL_BODY), U64Response.class);
			flashResponse(response, "Settings were saved", "Unable to save settings");
		});
	}

	public void loadConfigFromFlash()
	{
		// As with the reset, the notice reflects the device's answer.
		ExecutorUtil.executeAsync(() -> flashResponse(consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CONFIGS + ":load_from_flash").request().put(NULL_BODY), U64Response.class), "Settings were loaded from Flash", "Unable to load settings from Flash"));
	}


	public U64ConfigCategoryResponse getConfigCategory(String category)
	{
		// The category is passed through Support.urlEncode before it becomes a path segment;
		// getConfigSubCategory below encodes both of its segments the same way.
		final U64ResponseContainer<U64ConfigCategoryResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CONFIGS).path(Support.urlEncode(category)).request().get(), U64ConfigCategoryResponse.class);
		flashResponseOnError(response, "Unable to fetch configuration categories");
		assertOkU64Response(response);
		return response.getU64Response();
	}

	public U64ConfigCategorySubResponse getConfigSubCategory(String category, String subCategory)
	{
		final U64ResponseContainer<U64ConfigCategorySubResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CONFIGS).path(Support.urlEncode(category)).path(Support.urlEncode(subCategory)).request().get(), U64ConfigCategorySubResponse.class);
		flashResponseOnError(response, "Unable to fetch configuration categories");
		assertOkU64Response(response);
		return response.getU64Response();
	}

	public void storeSetting(String category, String subCategory, String value)
	{
		// Runs on the caller's thread; category and subCategory are placed in the path as given,
		// unlike the getters above which encode them, and the new value travels as the value query
		// parameter.
		final U64ResponseContainer<U64Response> response = consume(() -> Support.getClient().target(getHttpHost())
				.path(VERSION)
				.path(CONFIGS)
				.path(category)
				.path(subCategory)
				.queryParam("value", value)
				.request().put(NULL_BODY), U64Response.class);
		// The success text appears when the device reports no errors.
		flashResponse(response, "Setting was saved", "Unable to fetch configuration categories");
	}

	public void sendInsertDisk(final File file, boolean run) throws IOException
	{
		ExecutorUtil.executeAsync(() -> {
			// The lower-cased extension both names the upload and becomes the type query
			// parameter, e.g. "Game.D71" gives type=d71.
			String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
			FileDataBodyPart fileDataBodyPart = new FileDataBodyPart(FILE, file, MediaType.APPLICATION_OCTET_STREAM_TYPE);
			// The upload name combines the rotating disk counter and the drive letter, e.g. the
			// first upload to drive a is "assembly64_1a.d64".
			fileDataBodyPart.setContentDisposition(FormDataContentDisposition.name(FILE).fileName("assembly64_" + getDiskCtr() + selectedDrive + "." + extension).build());
			MultiPart multiPart = new FormDataMultiPart().bodyPart(fileDataBodyPart);
			multiPart.setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);
			LOGGER.info("Send {} to Ultimate", file.getName());
			// Posts the multipart body to the selected drive's mount command, always in read-only
			// mode.
			U64ResponseContainer<U64FileResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(DRIVES).path(selectedDrive + ":mount").queryParam("type", extension).queryParam("mode", "readonly").request().post(Entity.entity(multiPart, multiPart.getMediaType())), U64FileResponse.class);
			flashResponseOnError(response, String.format("Unable to mount file %s", file.getAbsolutePath()));
			assertOkU64Response(response);
			if (run)
			{
				String fileToRun = response.getU64Response().getFile();
				LOGGER.info("Run file * {} on Ultimate", fileToRun);
				flashResponseOnError(consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(RUNNERS_RUN_PRG).queryParam(FILE, fileToRun + "/*").request().put(NULL_BODY), U64FileResponse.class), "Error when running file");
			}
		});
	}

	/**
	 * Writes bytes straight to the device's TCP port 64 instead of the REST API; holding lock
	 * keeps it from overlapping a REST call of this instance.
	 */
	public void sendCommand(final byte[] chr, boolean appendCr) throws IOException
	{
		synchronized (lock)
		{
			byte[] target = chr;
			// With appendCr, a copy one byte longer is made that ends with 13 (carriage return),
			// e.g. "RUN" becomes four bytes; chr itself is left unchanged.
			if (appendCr)
			{
				target = new byte[chr.length + 1];
				System.arraycopy(chr, 0, target, 0, chr.length);
				target[target.length - 1] = 13;
			}

			int length = target.length;

			// try-with-resources closes the socket after the flush; a connect that exceeds
			// U64_TIMEOUT fails with an IOException that is logged and rethrown.
			try (final Socket connectedSocket = new Socket())
			{
				connectedSocket.connect(new InetSocketAddress(host, U64_PORT), U64_TIMEOUT);
				// The packet is a four-byte header followed by the payload: byte 0 is 0x03, byte 1
				// is 0xff, byte 2 holds the low eight bits of the length and byte 3 is zero. For
				// "RUN" plus carriage return the length is 4, so eight bytes are written: 03 FF 04
				// 00 and then the four payload bytes.
				byte[] ram = new byte[length + 4];
				ram[0] = 0x03; // TODO type of Ultimate command
				ram[1] = (byte) 0xff;
				ram[2] = (byte) length;
				ram[3] = 0;
				System.arraycopy(target, 0, ram, 4, target.length);
				connectedSocket.getOutputStream().write(ram);
				connectedSocket.getOutputStream().flush();
			} catch (IOException e)
			{
				LOGGER.error("Ultimate64: sendRamAndRun: {} ", e.getMessage(), e);
				throw e;
			}
		}
	}

	/**
	 * Runs a CRT already stored on the device, named by its device path.
	 */
	public void runCrt(String file)
	{
		ExecutorUtil.executeAsync(() -> {
			//TODO: Fix the return type
			U64ResponseContainer<U64FileResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CMD_RUN_CRT).queryParam(FILE, file).request().put(NULL_BODY), U64FileResponse.class);
			flashResponseOnError(response, "Unable to run the CRT");
		});
	}

	//TODO: Let caller extract name
	public void executeFileOnDevice(String path)
	{
		// Only the lower-cased copy is tested, so "GAME.CRT" counts as a CRT, while the original
		// path keeps its case when passed on. Anything not ending in .crt, .sid or .prg, such as
		// "x.d64", is mounted on the selected drive and run.
		String absPath = path.toLowerCase();
		if (absPath.endsWith(".crt"))
		{
			runCrt(path);
		} else if (absPath.endsWith(".sid"))
		{
			// runSidOnDevice and runPrgOnDevice send their request on the caller's thread, while
			// runCrt and mountExistingDisk hand theirs to ExecutorUtil.executeAsync.
			runSidOnDevice(path);
		} else if (absPath.endsWith(".prg"))
		{
			runPrgOnDevice(path);
		} else
			mountExistingDisk(path, true);
	}

	/**
	 * Unlike runCrt, posts the local file's bytes to the CRT runner as a multipart upload named
	 * "assembly64_1.crt" or "assembly64_0.crt" in turn.
	 */
	public void uploadAndRunCrt(File file)
	{
		ExecutorUtil.executeAsync(() -> {
			FileDataBodyPart fileDataBodyPart = new FileDataBodyPart(FILE, file, MediaType.APPLICATION_OCTET_STREAM_TYPE);
			fileDataBodyPart.setContentDisposition(FormDataContentDisposition.name(FILE).fileName("assembly64_" + getCrtCtr() + ".crt").build());
			MultiPart multiPart = new FormDataMultiPart().bodyPart(fileDataBodyPart);
			multiPart.setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);
			U64ResponseContainer<U64FileResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CMD_RUN_CRT).request().post(Entity.entity(multiPart, multiPart.getMediaType())), U64FileResponse.class);
			flashResponseOnError(response, "Unable to mount the CRT");
		});
	}

	public void runPrgOnDevice(String path)
	{
		U64ResponseContainer<U64FileResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(RUNNERS_RUN_PRG).queryParam(FILE, path).request().put(NULL_BODY), U64FileResponse.class);
		flashResponseOnError(response, "Unable to run the prg");
	}

	public void runSidOnDevice(String path)
	{
		U64ResponseContainer<U64FileResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CMD_RUN_SID).queryParam(FILE, path).request().put(NULL_BODY), U64FileResponse.class);
		flashResponseOnError(response, "Unable to run the SID");
	}

	/**
	 * Plays song 1 of the tune.
	 */
	public void runSid(File file)
	{
		runSid(file, 1);
	}

	public void runSid(File file, int song)
	{
		ExecutorUtil.executeAsync(() -> {
			// The file is read fully into memory and streamed from that array; song becomes the
			// songnr query parameter.
			StreamDataBodyPart fileDataBodyPart = new StreamDataBodyPart(FILE, new ByteArrayInputStream(FileUtils.readFileToByteArray(file)));
			fileDataBodyPart.setContentDisposition(FormDataContentDisposition.name(FILE).fileName("assembly64_" + getSidCtr() + ".sid").build());
			MultiPart multiPart = new FormDataMultiPart().bodyPart(fileDataBodyPart);
			multiPart.setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);
			U64ResponseContainer<U64FileResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(CMD_RUN_SID).queryParam("songnr", song).request().post(Entity.entity(multiPart, multiPart.getMediaType())), U64FileResponse.class);
			flashResponseOnError(response, "Unable to mount the SID");
		});
	}

	/**
	 * Posts the bytes to the PRG runner as an upload named by the two-way PRG counter.
	 */
	public void runPrg(byte[] prg)
	{
		ExecutorUtil.executeAsync(() -> {
			StreamDataBodyPart fileDataBodyPart = new StreamDataBodyPart(FILE, new ByteArrayInputStream(prg));
			fileDataBodyPart.setContentDisposition(FormDataContentDisposition.name(FILE).fileName("assembly64_" + getPrgCtr() + ".prg").build());
			MultiPart multiPart = new FormDataMultiPart().bodyPart(fileDataBodyPart);
			multiPart.setMediaType(MediaType.MULTIPART_FORM_DATA_TYPE);
			U64ResponseContainer<U64DrivesResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(RUNNERS_RUN_PRG).request().post(Entity.entity(multiPart, multiPart.getMediaType())), U64DrivesResponse.class);
			flashResponseOnError(response, "Unable to send file");
		});
	}

	public void createDisk(String path, String name, final DISK_TYPE type)
	{
		ExecutorUtil.executeAsync(() -> {
			// Replaces any extension of path with the chosen type's, then appends ":create_" and
			// the lower-cased type name, e.g. "/Usb0/new.prg" with D71 gives
			// "/Usb0/new.d71:create_d71"; name becomes the diskname query parameter.
			String pathAndName = FilenameUtils.removeExtension(path) + type.getExtension();
			U64ResponseContainer<U64FileResponse> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path(FILES_DOMAIN).path(pathAndName + ":create_" + type.name().toLowerCase()).queryParam("diskname", name).request().put(NULL_BODY), U64FileResponse.class);
			flashResponseOnError(response, "Failed to create the disk");
		});
	}

	public boolean isOnline(String host, int timeout)
	{
		// Asks the given host rather than the stored one, through Support.getU64Client, and
		// reports online exactly when the version request's container has no errors; any exception
		// inside consume yields U64ResponseContainer.error() instead.
		U64ResponseContainer<U64VersionResponse> response = consume(() -> Support.getU64Client().target(getHttpHost(host)).path(VERSION).path("version").request().get(), U64VersionResponse.class);
		return response.noErrors();
	}

	/**
	 * Runs on the caller's thread; a successful reboot also clears paused.
	 */
	public void sendReset()
	{
		U64ResponseContainer<U64Response> response = consume(() -> Support.getU64Client().target(getHttpHost()).path(VERSION).path("machine:reboot").request().put(NULL_BODY), U64Response.class);
		if (response.noErrors())
			paused = false;
		flashResponseOnError(response, "Error occured during reset");
	}


	public void powerOff()
	{
		// Bypasses consume, so the request is sent without holding lock and its response is
		// neither parsed nor reported.
		ExecutorUtil.executeAsyncSilent(() -> Support.getU64Client().target(getHttpHost()).path(VERSION).path(CMD_POWER_OFF).request().put(NULL_BODY));
	}

	private String getHttpHost()
	{
		return HTTP_PREFIX + host;
	}

	private String getHttpHost(String host)
	{
		return HTTP_PREFIX + host;
	}

	/**
	 * Delegates to isOnline with the host given to the constructor.
	 */
	public boolean isOnline(int timeout)
	{
		return isOnline(host, timeout);
	}

	/**
	 * Wraps the file in a mutable single-entry list, so the list version may prepend a player to
	 * it; the file's own name drives the decisions made there.
	 */
	public void mountInU64(final File inFile, boolean run) throws IOException
	{
		List<Pair<String, File>> fileList = new ArrayList<>();
		fileList.add(Pair.of(inFile.getName(), inFile));
		this.mountInU64(fileList, run, null);
	}

	/**
	 * Picks one of three sources for the image, sends it with sendInsertDisk and returns the file
	 * that was sent.
	 */
	public File mountInU64(final List<Pair<String, File>> inFiles, boolean run, String fullPath) throws IOException
	{
		try
		{
			File f;
			// True when no name fails to end in ".sid", which includes an empty list; such a set
			// is turned into a D64 by SidCreationService, with the createpsid setting (default
			// false) passed along.
			boolean onlySids = inFiles.stream().filter(item -> !item.getLeft().toLowerCase().endsWith(".sid")).count() == 0;
			if (onlySids)
			{
				f = SidCreationService.getInstance().createD64OutOfSids(inFiles, settingsService.getSettingBoolean("createpsid", false), fullPath);
			} else if (inFiles.size() == 1 && FilenameUtils.isExtension(inFiles.get(0).getLeft().toLowerCase(), new String[]{"d64", "d71", "d81"}))
			{
				// A single d64, d71 or d81 entry is sent as it is, with no conversion.
				f = inFiles.get(0).getRight();
			} else
			{
				// Mixed lists reach this branch. If any name ends with "sid", the preferred player
				// is inserted at index 0, which changes the caller's list; e.g. ["a.prg", "b.sid"]
				// becomes three entries, player first, before D64Converter builds the image.
				long cntOfSids = inFiles.stream().filter(item -> item.getLeft().toLowerCase().endsWith("sid")).count();
				if (cntOfSids > 0)
					inFiles.add(0, sidCreationService.getPreferrablePlayer());
				f = D64Converter.createD64FromPrgs(inFiles, fullPath);
			}
			// The returned file is the image given to sendInsertDisk; its upload and mount run in
			// the lambda that method hands to ExecutorUtil.executeAsync.
			sendInsertDisk(f, run);
			return f;
		} catch (IOException e)
		{
			LOGGER.error("Ultimate64: cannot send RESET: {} ", e.getMessage(), e);
			throw e;
		}
	}

	//TODO: Remove
	public void sendFileAndRun(File file) throws IOException
	{
		runPrg(file, false);
	}

	public void downloadAndPlaySid(SidifyTrack selectedItem)
	{
		downloadAndPlaySid(selectedItem, 0);
	}

	/**
	 * Fetches the tune through downloadService on the caller's thread and then plays it; an
	 * initialSong above zero is sent as songnr.
	 */
	public void downloadAndPlaySid(SidifyTrack selectedItem, int initialSong)
	{
		File sid = downloadService.downloadTo(Support.getSid(selectedItem), selectedItem.getItemId(), selectedItem.getCategoryId(), selectedItem.getFileId());
		// 0 or less means no start song was chosen, so song 1 plays.
		if (initialSong > 0)
		{
			runSid(sid, initialSong);
		}
		else
		{
			runSid(sid);
		}
	}

	/**
	 * Any failure, including one thrown while building or sending the image, ends in a single
	 * error notice instead of an exception.
	 */
	public void downloadAndMountSid(SidifyTrack track, boolean run)
	{
		try
		{
			List<SidifyTrack> tmp = new ArrayList<>();
			tmp.add(track);
			downloadAndMountSids(tmp, run);
		} catch (Exception e)
		{
			FlashNotificationSupport.flashNotificationTextError("Unable to send Sid to Ultimate");
		}
	}

	/**
	 * Prepends the preferred player to sids, so the list must be mutable, builds a D64 from all
	 * entries and passes it through the single-file mountInU64 without running it.
	 */
	public void mountSidsInU64(U64Device device, List<Pair<String, File>> sids) throws IOException
	{
		sids.add(0, sidCreationService.getPreferrablePlayer());
		mountInU64(D64Converter.createD64FromPrgs(sids), false);
	}

	/**
	 * Downloads the entry with downloadService and mounts it; any exception is shown in an error
	 * dialog rather than thrown.
	 */
	public void mountInU64(ContentEntry selectedItem, SearchResultItem searchedItem, String customPath, boolean run)
	{
		try
		{
			File f = downloadService.downloadItem(searchedItem.getItemId(), searchedItem.getCategoryId(), selectedItem.getPathId(), searchedItem.getName(), selectedItem.getPathId(), searchedItem.getCategoryShortName(), Support.FILE_ACTION.DOWNLOAD, customPath);
			mountInU64(f, run);
		} catch (Exception e)
		{
			GenericMessageDialogController.withErrorProps("Error mounting in u64", "Msg:" + e.getMessage(), true).show();
		}
	}

	public void downloadAndMountSids(List<SidifyTrack> selectedItems, boolean run)
	{
		//Create a list of sids, probably need to persist them (read: base64)
		List<Pair<String, File>> items = selectedItems.stream().map(item -> {
			// A failed download is only logged; the entry is still added, pointing at
			// Support.getSid(item), so one bad download does not stop the others.
			try
			{
				downloadService.downloadTo(Support.getSid(item), item.getItemId(), item.getCategoryId(), item.getFileId());
			} catch (Exception e1)
			{
				LOGGER.error("Unable to download {}", e1.getMessage());
			}
			return Pair.of(item.getFilename(), Support.getSid(item));
		}).collect(Collectors.toList());
		try
		{
			mountInU64(items, run, null);
		} catch (Exception e)
		{
			FlashNotificationSupport.flashNotificationTextError("Unable to send Sid to Ultimate");
		}
	}

	/**
	 * The enum constant's lower-case name goes straight into the path, e.g. streams/audio:start,
	 * with ip sent as a query parameter.
	 */
	public void startStream(String ip, STREAM type)
	{
		ExecutorUtil.executeAsync(() -> {
			U64ResponseContainer<U64Response> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path("streams").path(type.name() + ":start").queryParam("ip", ip).request().put(NULL_BODY), U64Response.class);
			flashResponseOnError(response, "Failed to init stream");
		});
	}

	/**
	 * Stops the named stream; no address is sent.
	 */
	public void stopStream(STREAM type)
	{
		ExecutorUtil.executeAsync(() -> {
			U64ResponseContainer<U64Response> response = consume(() -> Support.getClient().target(getHttpHost()).path(VERSION).path("streams").path(type.name() + ":stop").request().put(NULL_BODY), U64Response.class);
			flashResponseOnError(response, "Failed to stop stream");
		});
	}

	//TODO: Remove this
	public void runPrg(File file, boolean skipNotification) throws IOException
	{
		// Reads the whole file into memory and delegates to runPrg(byte[]).
		runPrg(FileUtils.readFileToByteArray(file));
	}

	/**
	 * sendReset sends its reboot request on the caller's thread first, and only then do the file
	 * bytes go to the PRG runner; the shared lock keeps the two REST requests from overlapping.
	 */
	public void sendResetAndAndRunFile(U64Device device, File file) throws IOException
	{
		sendReset();
		sendFileAndRun(file);
	}


	/**
	 * Lets request lambdas throw checked exceptions, which consume catches.
	 */
	@FunctionalInterface
	public interface U64Supplier<T>
	{
		T get() throws Exception;
	}


	/**
	 * Reads the body once as a String and parses it into responseClass. If the JSON cannot be
	 * parsed, the container holds a null response together with the raw Response and body text,
	 * and the status line is not logged.
	 */
	private <T extends U64Response> U64ResponseContainer consumeResponse(final Response responseToConsume, final Class<T> responseClass)
	{
		String res = responseToConsume.readEntity(String.class);
		T u64Response;
		try
		{
			u64Response = objectMapper.readValue(res, responseClass);
		} catch (JsonProcessingException je)
		{
			LOGGER.warn("Unable to get U64Response");
			return new U64ResponseContainer(null, responseToConsume, res);
		}
		LOGGER.info("Http Status: {}, U64 Response {}", responseToConsume.getStatus(), res);
		return new U64ResponseContainer<T>(u64Response, responseToConsume, res);
	}

	private <T extends U64Response> U64ResponseContainer<T> consume(final U64Supplier<Response> supplier, final Class<T> responseClass)
	{
		try
		{
			final U64ResponseContainer u64ResponseContainer;
			synchronized (lock)
			{
				// The request is built and executed inside supplier.get(), so lock covers the
				// whole exchange including reading the body, and requests from this instance go
				// out one at a time.
				u64ResponseContainer = consumeResponse(supplier.get(), responseClass);
			}
			return u64ResponseContainer;
		} catch (Exception e)
		{
			// Any failure, from connecting through to parsing, is swallowed here and turned into
			// U64ResponseContainer.error().
			return U64ResponseContainer.error();
		}
	}


	enum DISK_TRACKS
	{
		_35,
		_40;
	}

	public enum DISK_TYPE
	{
		/**
		 * Each constant carries the extension that createDisk puts on the path.
		 */
		D64(".d64"),
		D71(".d71"),
		D81(".d81");

		String extension;

		DISK_TYPE(String extension)
		{
			this.extension = extension;
		}

		public static DISK_TYPE fromName(String name)
		{
			// Matches constant names ignoring case, e.g. "d81" gives D81; an unknown name throws
			// IllegalArgumentException with that name in its message.
			return Arrays.stream(DISK_TYPE.values()).filter(item -> name.equalsIgnoreCase(item.name())).findFirst().orElseThrow(() -> new IllegalArgumentException(String.format("No value present for %s", name)));
		}

		public String getExtension()
		{
			return extension;
		}
	}

	public enum RUN_TYPES
	{
		PRG, CRT;
	}

	public enum STREAM
	{
		video, audio, debug;
	}
}
