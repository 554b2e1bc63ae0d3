package se.draletro.assembly64;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;

import droid64.d64.DiskImage;
import droidext.ExtDroidUtils;
import se.draletro.assembly64.fx.Main;
import se.draletro.assembly64.fx.tentacle.TentacleLayoutManager;
import se.draletro.assembly64.fx.tentacle.registry.TentacleBaseRegistryMain;
import se.draletro.assembly64.model.Emulator;
import se.draletro.assembly64.model.HttpException;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.EmulatorService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.UserService;
import se.draletro.assembly64.util.D64Converter;
import stubs.servers.LocalServers;
import stubs.servers.backend.Backend;

/**
 * Starts the local servers and the JavaFX toolkit once per test JVM (the addresses come from the
 * system properties that the pom gives Surefire), and logs users in the way LoginController does.
 */
public final class TestEnvironment {

    public static final String PASSWORD = "secret12";

    private static boolean started;

    private TestEnvironment() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        LocalServers.startAll();
        try {
            Platform.startup(() -> {
            });
        }
        catch (IllegalStateException alreadyRunning) {
        }
        Platform.setImplicitExit(false);
        // Dialogs resolve the application controller that Main.start registers first.
        Main main = new Main();
        main.init();
        GlobalRepoService.getInstance().put("applicationController", main);
        started = true;
    }

    public static Backend backend() throws Exception {
        start();
        return LocalServers.backend();
    }

    /** Registers the user once, logs in with the program's UserService and stores the session. */
    public static String login(String email) throws Exception {
        start();
        UserService userService = UserService.getInstance();
        try {
            userService.register(email, PASSWORD);
        }
        catch (HttpException alreadyRegistered) {
        }
        String token = userService.loginEmail(email, PASSWORD);
        Support.putSessionInfo(token, email);
        userService.invalidateUserDb();
        return token;
    }

    /** The Ultimate device stand-in's address, from the settings. */
    public static final String DEVICE_IP = System.getProperty("u64.discovery.address", "127.0.0.2");

    /** The program's entry for the device stand-in once discovery has found it online, failing the test after 15 seconds. */
    public static U64Device onlineDevice() throws Exception {
        assertTrue(waitFor(() -> U64Service.getInstance().getDevices().stream()
                .anyMatch(d -> DEVICE_IP.equals(d.getIpAddress()) && d.getOnline()), 15), "device online");
        return U64Service.getInstance().getDevices().stream().filter(d -> DEVICE_IP.equals(d.getIpAddress())).findFirst().orElseThrow();
    }

    /** Runs the call on the FX thread and waits for its result. */
    public static <T> T onFx(Callable<T> call) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            }
            catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Waits until the FX thread has run everything queued so far. */
    public static void waitForFx() throws Exception {
        onFx(() -> null);
    }

    /**
     * Polls the condition until it holds or the seconds have passed, stretched three times: on a loaded machine the
     * program's five message workers can lag several seconds behind.
     */
    public static boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 3000L;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(100);
        }
        return Boolean.TRUE.equals(condition.call());
    }

    private static Pane mainArea;

    /**
     * Builds and registers the "main" tab once, as Main.start and viewPrimary do, shown in a window titled
     * "Main tab", and returns its content area (layouts the program activates show up in it).
     */
    public static synchronized Pane mainArea() throws Exception {
        start();
        if (mainArea == null) {
            Pane area = onFx(Pane::new);
            TentacleBaseRegistryMain tab = new TentacleBaseRegistryMain(area);
            tab.initComponents();
            onFx(() -> {
                area.setPrefSize(1400, 900);
                GlobalRepoService.getInstance().put("tabPane", area);
                TentacleLayoutManager.getInstance().registerTab("main", "Main", tab);
                Stage stage = new Stage();
                stage.setTitle("Main tab");
                stage.setScene(new Scene(area, 1400, 900));
                if (GlobalRepoService.getInstance().getPrimaryStage() == null) {
                    GlobalRepoService.getInstance().put("primaryStage", stage);
                }
                stage.show();
                return null;
            });
            mainArea = area;
        }
        return mainArea;
    }

    /** The node with the fx:id in the showing window of that title, or null; call on the FX thread. */
    public static Node lookupNow(String windowTitle, String fxId) {
        return Window.getWindows().stream()
                .filter(w -> w instanceof Stage && windowTitle.equals(((Stage) w).getTitle()))
                .map(w -> w.getScene().lookup("#" + fxId))
                .filter(n -> n != null)
                .findFirst().orElse(null);
    }

    /** The item at the path of menu texts ("Rip", "To New D64..."), failing the test when one is missing. */
    public static MenuItem menuItem(List<MenuItem> menu, String... path) {
        MenuItem found = menu.stream().filter(i -> path[0].equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError(path[0]));
        return path.length == 1 ? found : menuItem(((Menu) found).getItems(), java.util.Arrays.copyOfRange(path, 1, path.length));
    }

    /** Waits up to 10 seconds for the showing window of that title, failing the test without it. */
    public static Stage showing(String title) throws Exception {
        Stage[] stage = new Stage[1];
        waitFor(() -> onFx(() -> (stage[0] = (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())).findFirst().orElse(null)) != null), 10);
        assertNotNull(stage[0], title);
        return stage[0];
    }

    /** A D64 made by the program's D64Converter from small PRGs with the given names, in the folder. */
    public static File diskWith(Path dir, String name, String... prgs) throws Exception {
        List<Pair<String, File>> files = new ArrayList<>();
        for (String prg : prgs) {
            File f = dir.resolve(prg.toLowerCase() + ".prg").toFile();
            FileUtils.writeByteArrayToFile(f, new byte[] {0x01, 0x08, (byte) prg.length(), 0x00});
            files.add(Pair.of(f.getName(), f));
        }
        return D64Converter.createD64FromPrgs(files, dir.resolve(name).toString());
    }

    /** The entry names of a disk image, as the program's droid64 layer reads them. */
    public static List<String> diskEntries(File image) throws Exception {
        DiskImage disk = ExtDroidUtils.openDiskImage(image);
        disk.readDirectory();
        return disk.getDisk().getDiskFiles().stream().map(f -> f.getName().trim()).collect(Collectors.toList());
    }

    /** The emulator stand-in's log, as stubs/bin/emulator computes it from its environment. */
    private static final Path EMULATOR_LOG = Path.of(System.getenv("EMULATOR_STANDIN_LOG") != null
            ? System.getenv("EMULATOR_STANDIN_LOG") : System.getenv("HOME") + "/emulator-standin.log");

    /** Adds stubs/bin/emulator as a VICE emulator and makes it the current one, as Emulators > Add Emulator and choosing it do. */
    public static Emulator useEmulatorStandIn(String name) {
        EmulatorService service = EmulatorService.getInstance();
        service.getEmulators();
        Emulator standIn = new Emulator(Emulator.TYPE.VICE, "stubs/bin/emulator", "", name);
        service.storeEmulator(standIn);
        service.setCurrentEmulatorPosition(standIn.getId() + 1);
        return standIn;
    }

    /** The stand-in's log lines so far (none before its first start). */
    public static List<String> emulatorLog() throws Exception {
        return Files.exists(EMULATOR_LOG) ? Files.readAllLines(EMULATOR_LOG, StandardCharsets.UTF_8) : List.of();
    }

    /** Runs the action, waits for the stand-in's new log line naming the file, kills the started process and returns the line. */
    public static String emulatorStartFor(File file, Runnable action) throws Exception {
        int before = emulatorLog().size();
        action.run();
        String[] line = new String[1];
        waitFor(() -> {
            List<String> log = emulatorLog();
            log.subList(Math.min(before, log.size()), log.size()).stream()
                    .filter(l -> l.contains(file.getAbsolutePath())).findFirst().ifPresent(l -> line[0] = l);
            return line[0] != null;
        }, 10);
        EmulatorService.getInstance().____killEmulator();
        // The kill names the requested file; a PRG wrapped in a temporary D64 is ended here.
        ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains(file.getAbsolutePath()))
                .forEach(ProcessHandle::destroyForcibly);
        return line[0];
    }
}
