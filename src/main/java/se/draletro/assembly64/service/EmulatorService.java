/*
 * Keeps a list of emulator entries that is read lazily from a JSON file and written back after
 * stores, deletions and moves. Each write sets every entry's id to its list index. It also starts
 * an external emulator process for a chosen entry, with a command line built for that entry's
 * type. The single shared instance registers with the messaging service, so a kill message can end
 * any process whose command line contains the last launched file path. The selected emulator is a
 * 0-based index kept in the settings service; the digit keys and the 1-based position setter
 * change it. List changes and selection changes publish a "refresh_tree" event for the emulator
 * area.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.GenericMessageDialogController;
import se.draletro.assembly64.model.ArgumentBuilder;
import se.draletro.assembly64.model.ArgumentBuilder.Builder;
import se.draletro.assembly64.model.Emulator;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.event.RefreshTreeEvent;
import se.draletro.assembly64.util.D64Converter;
import se.draletro.assembly64.util.ExecutorUtil;

public class EmulatorService {
	
	/**
	 * Settings key under which the 0-based selected index is stored, so the selection survives
	 * restarts.
	 */
	public static final String EMULATOR_CURRENT_POSITION = "emulator_current_position";
	public static final String AUTOLOAD = "-autoload";
	public static final String MOUNTDISK = "-mountdisk";
	public static final String MOUNTPREFIX = ":";
	/**
	 * Lower-cased Hoxs item names have this suffix trimmed before they are passed as the mount
	 * name.
	 */
	public static final String SUFFIX_REMOVAL = ".prg";
	public static final String DQUOTE = "\"";
	private static Logger LOGGER = LoggerFactory.getLogger(EmulatorService.class);
	/**
	 * Created eagerly when the class loads, so the messaging, settings, path and persistence
	 * singletons must already be usable at that point.
	 */
	private static EmulatorService instance = new EmulatorService();
	private UserService userService;
	private PlatformInfoService platformService;
	private EmulatorService emulatorService;
	/**
	 * Null until getEmulators or readEmulators fills it; methods that read the field directly
	 * assume one of them has run.
	 */
	private List<Emulator> emulators;
	private JsonPersistService jsonPersistService;
	private PathService pathService;
	private SettingsService settingService;
	private int currentLauncherPosition;
	/**
	 * Serialises the re-tagging of ids and the file write, so two writers cannot store a
	 * half-tagged list.
	 */
	private Object writeLock = new Object();
	/**
	 * Absolute path of the file last given to an emulator, or of the prg or disk image converted
	 * from it; the kill handler matches process command lines against this path.
	 */
	private String lastLaunchedFile;

	private EmulatorService() {
		MessagingService.getInstance().register(this);
		jsonPersistService = JsonPersistService.getInstance();
		pathService = PathService.getInstance();
		currentLauncherPosition = 0;
		userService = UserService.getInstance();
		platformService = PlatformInfoService.getInstance();
		settingService = SettingsService.getInstance();
		// Overrides the 0 set above with the persisted index; 0 is used when no setting exists.
		currentLauncherPosition = settingService.getSettingInteger(EMULATOR_CURRENT_POSITION, 0);
	}

	public static EmulatorService getInstance() {
		return instance;
	}
	
	/**
	 * Forcibly destroys every visible process whose readable command line contains the path as a
	 * substring, and skips processes whose command line is not available. An AtomicBoolean is used
	 * because the lambda cannot assign a local variable; it decides whether the user is notified.
	 */
	private static void killProcessContainingPath(String path) {
		AtomicBoolean killedProcesses = new AtomicBoolean();
		ProcessHandle.allProcesses()
        .filter(item -> item.info().commandLine().isPresent() && item.info().commandLine().get().contains(path))
        .forEach(item -> {
        	killedProcesses.set(true);
        	item.destroyForcibly();
        });
		if (killedProcesses.get()) {
			FlashNotificationSupport.flashNotificationTextInfo("Emulator process was terminated");
		}
	}
	
	@Message
	public void ____killEmulator() {
		// Before any file has been launched there is nothing to match, so the message is ignored.
		if (lastLaunchedFile != null) {
			killProcessContainingPath(lastLaunchedFile);
		}
	}

	public Emulator getEmulator(int position) {
		// -1 means the current selection; any other value is used directly as a list index.
		return position == -1 ? emulators.get(getCurrentLauncherPosition()) : emulators.get(position);
	}
	
	public int getCurrentLauncherPosition() {
		return currentLauncherPosition;
	}

	public List<Emulator> getEmulators() {
		return getEmulators(false);
	}
	
	public boolean okToAddEmulator() {
		// Caps the list at 8 entries, matching the digit keys 1 to 8 used for selection.
		return getEmulators().size() < 8;
	}

	/**
	 * A forced refresh replaces the list object, so references returned earlier no longer reflect
	 * later changes.
	 */
	public List<Emulator> getEmulators(boolean forceRefresh) {
		if (emulators != null && !forceRefresh) {
			return emulators;
		}
		readEmulators(pathService.getEmulatorsFile());
		return emulators;
	}

	private void readEmulators(File file) {
		try {
			emulators = JsonPersistService.getInstance().getObjectMapper().readValue(FileUtils.readFileToString(file),
					JsonPersistService.getInstance().getObjectMapper().getTypeFactory()
							.constructCollectionLikeType(ArrayList.class, Emulator.class));
			tagEmulators();
		}
		catch (Exception e) {
			emulators = new ArrayList<>();
			flushToDisk();
		}
	}

	public void deleteEmulator(Emulator emulator) {
		// Matching is by id, not identity, so an edited copy with the same id removes the stored
		// entry.
		Optional<Emulator> emulOptional = emulators.stream().filter(item -> item.getId() == emulator.getId())
				.findFirst();
		if (emulOptional.isPresent()) {
			emulators.remove(emulOptional.get());
			// Clamps the selection after removal, e.g. with 3 entries selected at index 2, any
			// deletion leaves 2 entries and moves the selection to 1; an empty list gives 0.
			if (currentLauncherPosition >= emulators.size()) {
				currentLauncherPosition = Math.max(0, emulators.size() - 1);
				settingService.addSetting(EMULATOR_CURRENT_POSITION, currentLauncherPosition);
			}
			// Re-tagging here shifts the ids of entries after the removed one down by one.
			flushToDisk();
			MessagingService.getInstance().publish("refresh_tree",
					RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.EMULATORS));
			FlashNotificationSupport.flashNotificationTextOk("Emulator " + emulator.getRenderedName() + " was deleted");
		}
	}
	
	public void insertEmulatorBefore(Emulator source, Emulator insertBefore) {
		// The selected object is captured first, so the selection follows that entry to its new
		// index after the move.
		Emulator selectedEmulator = getEmulator(-1);
		int idx = emulators.indexOf(insertBefore);
		if (idx != -1) {
			int sourceIdx = emulators.indexOf(source);
			// Removing an earlier source shifts the target left. For example, moving A before C in
			// [A,B,C,D]: idx 2 becomes 1, removal gives [B,C,D], insertion gives [B,A,C,D].
			if (sourceIdx != -1 && sourceIdx < idx) {
				idx--;
			}
			emulators.remove(source);
			emulators.add(idx, source);
			MessagingService.getInstance().publish("refresh_tree",
					RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.EMULATORS));
			FlashNotificationSupport.flashNotificationTextOk("Emulator " + source.getRenderedName() + " was moved");
		}
		// indexOf is 0-based and the setter is 1-based, hence the +1.
		setCurrentEmulatorPosition(emulators.indexOf(selectedEmulator) + 1);
		flushToDisk();
	}

	public void storeEmulator(Emulator emulator) {
		// An id of -1 marks a new entry, which is appended; any other entry is only written out,
		// on the assumption that it is already in the list.
		if (emulator.getId() == -1) {
			emulators.add(emulator);
		}
		flushToDisk();
		FlashNotificationSupport.flashNotificationTextOk("Emulator " + emulator.getRenderedName() + " was stored");
	}

	private void flushToDisk() {
		synchronized (writeLock) {
			tagEmulators();
			jsonPersistService.store(emulators, pathService.getEmulatorsFile());
		}
		// The event is published outside the lock, so tree listeners never run while the write
		// lock is held.
		MessagingService.getInstance().publish("refresh_tree",
				RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.EMULATORS));
	}

	private void tagEmulators() {
		for (int i = 0; i < emulators.size(); i++) {
			emulators.get(i).setId(i);
		}
	}

	public void addDigitZeroToFiveKeyListener(Node... nodes) {
		// Adds a key-release handler to each node; the boolean result of the digit check is
		// discarded.
		Arrays.stream(nodes).forEach(node -> {
			node.addEventHandler(KeyEvent.KEY_RELEASED, event -> {
				isDigitZeroToEightPressed(KeyOrEnterEvent.of(event));
			});
		});
	}

	/*
	 * Allow keys 0 - 8 = size of emulators available
	 */
	public boolean isDigitZeroToEightPressed(KeyOrEnterEvent event) {
		if (event.isDigitZeroToEight()) {
			// The key text is the digit itself, used as a 1-based position; 0 shows the list of
			// positions instead.
			EmulatorService.getInstance().setCurrentEmulatorPosition(Integer.parseInt(event.getKeyEvent().getText()));
			return true;
		}
		return false;
	}

	/*
	 * Position is 1 => emulator getCurrent is 0
	 */
	public void setCurrentEmulatorPosition(int currentLauncherPosition) {
		// Position 0 only shows which emulator sits at each 1-based position; nothing is selected
		// or refreshed.
		if (currentLauncherPosition == 0) {
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < emulators.size(); i++) {
				stringBuilder.append("Pos " + (i + 1) + ": " + getEmulator(i).getRenderedName() + "\n");
			}
			FlashNotificationSupport.flashFormattedNotificationTextInfo(stringBuilder.toString());
		}
		else {
			int position = currentLauncherPosition - 1;
			// For example, key 3 with at least 3 entries selects index 2; with fewer entries the
			// selection is left unchanged and a message is shown.
			if (position < emulators.size()) {
				Emulator emulator = getEmulator(position);
				this.currentLauncherPosition = position;
				settingService.addSetting(EMULATOR_CURRENT_POSITION, position);
				FlashNotificationSupport
						.flashNotificationTextSuperShortInfo("Will use Emulator " + emulator.getRenderedName() + " (" + currentLauncherPosition + ")");
			}
			else {
				FlashNotificationSupport
						.flashNotificationTextSuperShortInfo("No emulator is registered at position " + (position + 1));
			}
			MessagingService.getInstance().publish("refresh_tree",
					RefreshTreeEvent.refreshBothTreesForAreas(Support.TREE_AREAS.EMULATORS));
		}
	}

	private void addD81ArgsIfD81(File f, Builder cmds) {
		if (FilenameUtils.getExtension(f.getName().toLowerCase()).equals("d81")) {
			// Disk images with a .d81 extension make drive 8 a 1581 drive.
			cmds.addArgument("-drive8type").addArgument("1581");
		}
	}

	public boolean hasEmulatorPath() {
		// True when any entry is of a type other than "none".
		return getEmulators().stream().anyMatch(emulator -> !emulator.isNone());
	}

	private String singleQuotePreAndSuff(String path) {
		// Wraps the path in double quotes despite the method name; Hoxs gets these quotes as part
		// of its arguments.
		return DQUOTE + path + DQUOTE;
	}

	private boolean isOsxApp(Emulator emulator) {
		return emulator.getPath().toLowerCase().endsWith(".app");
	}
	
	/**
	 *  On OSX an .app bundle is started through "open -a", with the emulator arguments after "--args"
	 */
	private void addOsxAppPadding(Builder argumentBuilder, Emulator emulator) {
		if (isOsxApp(emulator) && platformService.isOSX()) {
			argumentBuilder.addArgument("open");
			argumentBuilder.addArgument("-a");
			argumentBuilder.addArgument(emulator.getPath());
			argumentBuilder.addArgument("--args");
		}
		else {
			argumentBuilder.addArgument(emulator.getPath());
		}
	}

	/**
	 * Used for VirtualC64. It omits the --args separator, so the following arguments go to open
	 * itself rather than after --args.
	 */
	private void addOsxAppPaddingNoArgsSwitch(Builder argumentBuilder, Emulator emulator) {
		if (isOsxApp(emulator) && platformService.isOSX()) {
			argumentBuilder.addArgument("open");
			argumentBuilder.addArgument("-a");
			argumentBuilder.addArgument(emulator.getPath());
		}
		else {
			argumentBuilder.addArgument(emulator.getPath());
		}
	}

	public void launchEmulator(File f) {
		// Uses the current selection and autoload, with no item inside the file.
		launchEmulator(f, null, true, currentLauncherPosition);
	}

	public void launchEmulator(File f, String item, boolean autoload) {
		launchEmulator(f, item, autoload, currentLauncherPosition);
	}
	
	private boolean assertEmulatorsPresent() {
		if (emulators.size() == 0) {
			FlashNotificationSupport.flashNotificationTextError(
					"No Emulators are registered. Right Click 'Emulators' to Add");
			return false;
		}
		return true;
	}

	/**
	 * The parameter is a list position, with -1 meaning the current selection; only the configured
	 * arguments are passed and no file is given.
	 */
	public void launchEmulator(int emulatorId) {
		if (!assertEmulatorsPresent()) {
			return;
		}
		Emulator emulator = getEmulator(emulatorId);
		Builder argumentBuilder = ArgumentBuilder.newBuilder();

		addOsxAppPadding(argumentBuilder, emulator);
		injectArgs(emulator, argumentBuilder);
		runProcess(argumentBuilder.build().getArguments(), emulator);
	}

	public void launchEmulator(File fileToLaunch, String item, boolean autoload, int selectedPosition) {
		// Set before the empty-list check, so the kill handler targets this path even when nothing
		// was started.
		lastLaunchedFile = fileToLaunch.getAbsolutePath();
		if (!assertEmulatorsPresent()) {
			return;
		}
		Emulator emulator = getEmulator(selectedPosition);

		if (emulator.isVirtualC64()) {
			Builder argumentBuilder = ArgumentBuilder.newBuilder();
			File d64OrPrg = fileToLaunch;
			// When an item inside an image is chosen, it is first extracted to a standalone prg,
			// and the kill path follows the new file.
			if (item != null) {
				d64OrPrg = D64Converter.createPrgFromD64(fileToLaunch, item);
				lastLaunchedFile = d64OrPrg.getAbsolutePath();
			}
			addOsxAppPaddingNoArgsSwitch(argumentBuilder, emulator);
			injectArgs(emulator, argumentBuilder);
			argumentBuilder.addArgument(d64OrPrg.getAbsolutePath());
			runProcess(argumentBuilder.build().getArguments(), emulator);
		}
		else if (emulator.isC64Debugger()) {
			Builder argumentBuilder = ArgumentBuilder.newBuilder();
			File d64OrPrg = fileToLaunch;
			if (item != null) {
				d64OrPrg = D64Converter.createPrgFromD64(fileToLaunch, item);
				lastLaunchedFile = d64OrPrg.getAbsolutePath();
			}
			addOsxAppPadding(argumentBuilder, emulator);
			injectArgs(emulator, argumentBuilder);
			if (platformService.isWin()) {
				// On Windows the debugger gets a switch named after the lower-cased extension,
				// e.g. "-prg" or "-d64", ahead of the file.
				argumentBuilder.addArgument("-" + FilenameUtils.getExtension(d64OrPrg.getAbsolutePath().toLowerCase()));
			}
			argumentBuilder.addArgument(d64OrPrg.getAbsolutePath());
			runProcess(argumentBuilder.build().getArguments(), emulator);
		}
		else if (emulator.isDenise()) {
			File d64OrPrg = fileToLaunch;
			if (item != null) {
				d64OrPrg = D64Converter.createPrgFromD64(fileToLaunch, item);
				lastLaunchedFile = d64OrPrg.getAbsolutePath();
			}
			Builder argumentBuilder = ArgumentBuilder.newBuilder();
			addOsxAppPadding(argumentBuilder, emulator);
			injectArgs(emulator, argumentBuilder);
			argumentBuilder.addArgument(d64OrPrg.getAbsolutePath());
			runProcess(argumentBuilder.build().getArguments(), emulator);
		}
		else if (emulator.isHoxs()) {
			Builder argumentBuilder = ArgumentBuilder.newBuilder();
			// The Hoxs path is added directly, without the .app handling.
			argumentBuilder.addArgument(emulator.getPath());
			injectArgs(emulator, argumentBuilder);
			if (autoload) {
				argumentBuilder.addArgument(AUTOLOAD);
				// For example, item "GAME.PRG" gives the arguments -autoload, "\"<path>\"" and
				// "\":game\"".
				argumentBuilder.addArgument(singleQuotePreAndSuff(fileToLaunch.getAbsolutePath()));
				if (item != null) {
					argumentBuilder.addArgument(
							singleQuotePreAndSuff(MOUNTPREFIX + StringUtils.removeEnd(item.toLowerCase(), SUFFIX_REMOVAL)));
				}
			}
			else {
				argumentBuilder.addArgument(MOUNTDISK);
				argumentBuilder.addArgument(singleQuotePreAndSuff(fileToLaunch.getAbsolutePath()));
			}
			runProcess(argumentBuilder.build().getArguments(), emulator);
		}
		else if (emulator.isVice()) {
			List<Pair<String, File>> d64Items;
			if (!autoload) {
				// Without autoload, any chosen item is ignored and the image itself is attached.
				item = null;
			}

			Builder argumentBuilder = ArgumentBuilder.newBuilder();
			// The target is built separately because it must follow the emulator path, the user
			// arguments and any drive switches.
			argumentBuilder.addArgument(
					item == null ? fileToLaunch.getAbsolutePath() : fileToLaunch.getAbsolutePath() + ":" + item.toLowerCase());
			
			Builder viceArgs = ArgumentBuilder.newBuilder();
			if (autoload) {
				addOsxAppPadding(viceArgs, emulator);
				injectArgs(emulator, viceArgs);
				addD81ArgsIfD81(fileToLaunch, viceArgs);
				viceArgs.addArguments(argumentBuilder.build().getArguments());
			}
			else {
				// A lone prg is first wrapped into a newly created disk image; because item is
				// null here, only the image path is used.
				if (Support.isFilePrg(fileToLaunch)) {
					d64Items = new ArrayList<>();
					d64Items.add(Pair.of(fileToLaunch.getName(), fileToLaunch));
					fileToLaunch = D64Converter.createD64FromPrgs(d64Items);
					lastLaunchedFile = fileToLaunch.getAbsolutePath();
					argumentBuilder = ArgumentBuilder.newBuilder();
					argumentBuilder.addArgument(item == null ? fileToLaunch.getAbsolutePath()
							: fileToLaunch.getAbsolutePath() + ":" + item.toLowerCase());
				}
				addOsxAppPadding(viceArgs, emulator);
				injectArgs(emulator, viceArgs);
				addD81ArgsIfD81(fileToLaunch, viceArgs);
				// Cartridge files get no -8 switch; every other file is preceded by it.
				if (!Support.isFileCrt(fileToLaunch)) {
					viceArgs.addArgument("-8");
				}
				viceArgs.addArguments(argumentBuilder.build().getArguments());
			}

			runProcess(viceArgs.build().getArguments(), emulator);
		}
		else if (emulator.isOther()) {
			File d64OrPrg = fileToLaunch;
			if (item != null) {
				d64OrPrg = D64Converter.createPrgFromD64(fileToLaunch, item);
				lastLaunchedFile = d64OrPrg.getAbsolutePath();
			}
			Builder argumentBuilder = ArgumentBuilder.newBuilder();
			argumentBuilder.addArgument(emulator.getPath());
			// An argument equal to "${target}" is replaced by the file path; without that token,
			// or when the type disallows arguments, no file is passed.
			injectArgsResolveEmulatorTarget(emulator, argumentBuilder, d64OrPrg.getAbsolutePath());
			runProcess(argumentBuilder.build().getArguments(), emulator);
		}
		else {
			// Reached for any type not matched above.
			GenericMessageDialogController.withErrorProps("Oopss...", "Please set the vicepath in Settingsdialog").show();
		}
	}

	private void injectArgs(Emulator emulator, Builder argumentBuilder) {
		// Arguments are split on single spaces, so a single argument cannot contain a space.
		if (emulator.getType().isAllowArgs() && StringUtils.isNoneEmpty(emulator.getArgs())) {
			Arrays.stream(emulator.getArgs().split(" ")).forEach(item -> argumentBuilder.addArgument(item));
		}
	}
	
	private void injectArgsResolveEmulatorTarget(Emulator emulator, Builder argumentBuilder, String file) {
		if (emulator.getType().isAllowArgs() && StringUtils.isNoneEmpty(emulator.getArgs())) {
			Arrays.stream(emulator.getArgs().split(" ")).forEach(item -> argumentBuilder.addArgument("${target}".equals(item) ? file : item));
		}
	}

	private void runProcess(String[] args, Emulator emulator) {
		try {
			LOGGER.info("Command: {}", Arrays.stream(args).collect(Collectors.joining(" ")));
			// Output and error are discarded, so the child cannot block on pipe buffers that
			// nothing reads.
			ProcessBuilder processBuilder = new ProcessBuilder().command(args)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
			Process emulatorProcess = processBuilder.start();
			// The child's stdin and stdout pipes are closed everywhere except on OSX, where only
			// VICE entries detected as 3.6.0 get this.
			if ((!platformService.isOSX() || platformService.isOSX() && isEmulatorVice360(emulator))) {
				ExecutorUtil.executeSilently(() -> emulatorProcess.getOutputStream().close());
				ExecutorUtil.executeSilently(() -> emulatorProcess.getInputStream().close());
			}
		}
		catch (Exception e) {
			// Start failures such as a bad path are shown in a dialog scheduled on the JavaFX
			// thread, because this may run on another thread.
			Platform.runLater(() -> GenericMessageDialogController.withErrorPropsTextArea("Oopss...", e.getMessage()).show());
		}
	}

	private boolean isEmulatorVice360(Emulator emulator) {
		// Detected only by substring: the path contains "3.6.0" or "360" and the type is VICE.
		return (emulator.getPath().contains("3.6.0") || emulator.getPath().contains("360"))
				&& emulator.getType() == Emulator.TYPE.VICE;
	}
}
