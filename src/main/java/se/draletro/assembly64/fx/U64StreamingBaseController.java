/*
 * Shows a live video and audio stream from an Ultimate device in a JavaFX window and forwards
 * keyboard, mouse and drag-and-drop input back to it. setup binds two UDP sockets, starts one
 * receiver thread for each, and asks the device to stream to streamTargetIp on those ports. The
 * video thread decodes 4-bit line packets through PALEmulation into a WritableImage and, at each
 * frame end, pushes a scaled copy onto the ImageQueue, which a looping PauseTransition on the FX
 * thread pulls and paints onto the canvas. The videoRunning and audioRunning flags, together with
 * closing the sockets, end the receive loops; PAL and scaling choices are saved under keys
 * suffixed per device.
 */
package se.draletro.assembly64.fx;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.IntBuffer;
import java.util.List;

import javafx.animation.Animation;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import libsidplay.common.CPUClock;
import libsidplay.common.VICChipModel;
import libsidplay.components.mos656x.IPalette;
import libsidplay.components.mos656x.PALEmulation;
import libsidplay.config.ISidPlay2Section;
import libsidplay.sidtune.SidTune;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.Support;
import se.draletro.assembly64.U64KeyMappings;
import se.draletro.assembly64.U64Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.jsidplay.ImageQueue;
import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.DragDropHolder;
import se.draletro.assembly64.model.FlashNotificationInfo;
import se.draletro.assembly64.model.KeyOrEnterEvent;
import se.draletro.assembly64.model.ObjectContainer;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.ExecuteFileService;
import se.draletro.assembly64.service.JSidPlay2Service;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.SettingsService;
import se.draletro.assembly64.service.U64Service;
import se.draletro.assembly64.service.u64.UltimateOperations;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

import sidplay.audio.AudioConfig;
import sidplay.audio.JavaSound;
import sidplay.ini.IniConfig;

public abstract class U64StreamingBaseController extends BaseGuiController {
    /**
     * Setting-key prefixes; each is combined with getComponentInstanceSuffix so every device keeps
     * its own PAL, scaling and frameless choices.
     */
    public static final String U_STREAM_PAL_EMULATION = "uStream.palEmulation";
    public static final String U_STREAM_SCALING = "uStream.scaling";
    public static final String U_STREAM_BARE = "uStream.bare";

    /**
     * Audio output format handed to JavaSound: 48000 frames per second over two channels.
     */
    protected static final int FRAME_RATE = 48000;
    protected static final int CHANNELS = 2;
    protected static final int AUDIO_BUFFER_SIZE = 4096;
    protected static final double RATIO = 1.411764;
    /**
     * Milliseconds a drag must last before a drop only mounts the file instead of mounting and
     * running it; also how long the mount image stays visible after a drop.
     */
    protected static final int MOUNT_ONLY_TIME = 2000;
    /**
     * Number of audio packets collected between writes to the sound system, trading latency for
     * smoother playback.
     */
    protected static final int BUFFER_SIZE = 16;
    /**
     * Upper bound on zoomLevel checked by the Zoom In menu condition.
     */
    protected static final int STACK_MAX = 5;
    private static final Logger logger = LoggerFactory.getLogger(U64StreamingBaseController.class);
    private final ObjectContainer<ContextMenu> contextMenu;
    protected boolean videoRunning;
    protected U64Device streamSource;
    protected String streamTargetIp;
    protected boolean audioRunning;
    @FXML
    protected Canvas screen;
    @FXML
    protected AnchorPane pane;
    @FXML
    protected ImageView mountImage;
    protected U64Service u64Service;
    protected long dragEnterTime = 0;
    protected ImageQueue imageQueue;
    protected PauseTransition pauseTransition;
    protected SequentialTransition sequentialTransition;
    protected PALEmulation palEmulation;

    /**
     * Last frame painted on the canvas; written on the FX thread and read by screenshot, hence
     * volatile.
     */
    protected volatile Image renderedImage;
    /**
     * False until the first end-of-frame packet arrives, so that the first frame drawn starts at
     * the top line rather than mid-frame.
     */
    protected boolean frameStart;
    protected BaseGuiController u64Keyboard;
    protected boolean emulatePal;
    protected int width;
    protected int height;
    protected boolean mouseHidden;
    protected int zoomLevel;
    private SettingsService settingsService;
    private boolean bare;
    private int scaling = 2;
    /**
     * Replaced whenever a listener is set up and closed from the UI thread to end the matching
     * receive loop, so it is volatile.
     */
    private volatile DatagramSocket videoSocket;
    private volatile DatagramSocket audioSocket;

    public U64StreamingBaseController(Stage stage, boolean bare, U64Device streamSource, String streamTargetIp, int width, int height) {
        super(stage);
        this.settingsService = SettingsService.getInstance();
        this.u64Service = U64Service.getInstance();
        this.contextMenu = new ObjectContainer<>();
        this.bare = bare;
        this.streamSource = streamSource;
        this.streamTargetIp = streamTargetIp;
        this.videoRunning = true;
        this.audioRunning = true;
        this.width = width;
        this.height = height;
    }

    public static String getComponentInstanceSuffix(U64Device streamSource) {
        // Suffix is an underscore followed by the device IP address, so setting keys such as
        // uStream.scaling plus suffix differ per device.
        return "_" + streamSource.getIpAddress();
    }

    /**
     * Needs the FXML fields screen, pane and mountImage injected before it runs, since it draws on
     * and attaches handlers to them.
     */
    protected void setup() {
        imageQueue = new ImageQueue();
        pauseTransition = new PauseTransition();
        sequentialTransition = new SequentialTransition(pauseTransition);
        // Saved PAL and scaling choices are restored here before the listeners start, so the first
        // PALEmulation and copyImage calls already use them.
        emulatePal = settingsService.getSettingBoolean(U_STREAM_PAL_EMULATION + getComponentInstanceSuffix(), Boolean.FALSE);
        scaling = settingsService.getSettingInteger(U_STREAM_SCALING + getComponentInstanceSuffix(), 2);
        // Render an image from the image buffer and attach it to the JavaFX view.
        pauseTransition.setOnFinished(evt -> {
            Image image;
            // Pull returns null when no new frame is queued, in which case the canvas keeps
            // showing the previous frame.
            image = (Image) imageQueue.pull();
            if (image != null) {
                renderedImage = image;
                screen.getGraphicsContext2D().clearRect(0, 0, screen.widthProperty().get(), screen.heightProperty().get());
                // The whole image is stretched onto the current canvas size, so the canvas can be
                // resized independently of the stream resolution.
                screen.getGraphicsContext2D().drawImage(image, 0, 0, image.getWidth(), image.getHeight(), 0.0, 0, screen.getWidth(), screen.getHeight());
            }
        });

        // An indefinite cycle of one pause makes the finish handler above fire once per pause
        // duration for as long as the window lives.
        sequentialTransition.setCycleCount(Animation.INDEFINITE);

        SidTune tune = JSidPlay2Service.getInstance().getPlayer().getTune();
        CPUClock cpuClock = CPUClock.getCPUClock(IniConfig.getDefault().getEmulationSection(), tune);
        // One pull per screen refresh of the configured clock; for example a refresh of 50 gives a
        // 20 ms pause between canvas updates.
        pauseTransition.setDuration(Duration.millis((1000. / cpuClock.getScreenRefresh())));
        screen.getGraphicsContext2D().clearRect(0, 0, screen.widthProperty().get(), screen.heightProperty().get());
        sequentialTransition.playFromStart();
        mountImage.setVisible(false);
        // Deferred with runLater because the stage's scene may not yet be attached when setup
        // runs.
        Platform.runLater(() -> {
            getStage().getScene().setOnDragOver(event -> over(event));
            // Entering and exiting both reset dragEnterTime, so the two-second mount-only timer
            // always starts from the latest entry into the window.
            getStage().getScene().setOnDragEntered(event -> init());
            getStage().getScene().setOnDragDropped(event -> drop(event));
            getStage().getScene().setOnDragExited(event -> {
                mountImage.setVisible(false);
                init();
            });
            // An event filter sees key presses before any control can consume them; keys without a
            // C64 mapping produce null and are ignored.
            getStage().getScene().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
                try {
                    Pair<String, byte[]> stringPair = U64KeyMappings.convertToC64ByteWithChar(event);
                    if (stringPair != null) {
                        streamSource.getU64Operations().sendCommand(stringPair.getRight(), false);
                        MessagingService.getInstance().publish("ultimate_key_pressed", Pair.of(stringPair.getKey(), true));
                    }
                } catch (Exception e1) {
                    logger.error("Error when pressing key", e1);
                }
            });
            // Release only publishes the key-up state for listeners such as the keyboard view;
            // nothing is sent to the device on release.
            getStage().getScene().addEventFilter(KeyEvent.KEY_RELEASED, event -> {
                {
                    Pair<String, byte[]> stringPair = U64KeyMappings.convertToC64ByteWithChar(event);
                    if (stringPair != null) {
                        MessagingService.getInstance().publish("ultimate_key_pressed", Pair.of(stringPair.getKey(), false));
                    }
                }
            });
            // The context menu is rebuilt on every right press so its labels and conditions
            // reflect the current PAL, scaling, mute and mouse state; any earlier menu is hidden
            // first.
            pane.addEventHandler(MouseEvent.MOUSE_PRESSED, e1 -> {
                KeyOrEnterEvent event = KeyOrEnterEvent.of(e1);
                if (event.isRightClickEvent()) {
                    if (contextMenu.getPayload() != null) {
                        contextMenu.getPayload().hide();
                    }
                    ContextMenuBuilder contextMenuBuilder = ContextMenuBuilder.newBuilder()
                            .addMenuItem(emulatePal ? "/Disable PAL Filter" : "/Enable PAL Filter", () -> videoRunning, action -> {
                                toggleEmulatePal();
                                restartStream();
                            });
                    // Quality items only change scaling; the new value takes effect on the next
                    // frame copied by copyImage, and the current choice is marked with (*).
                    contextMenuBuilder
                            .addMenuItem("/Quality/Standard" + (scaling == 1 ? " (*)" : ""), action -> scaling = 1)
                            .addMenuItem("/Quality/High" + (scaling == 2 ? " (*)" : ""), action -> scaling = 2)
                            .addMenuItem("/Quality/Leet" + (scaling == 3 ? " (*)" : ""), action -> scaling = 3)
                            .addMenuItem("/Zoom/In", () -> bare && videoRunning && zoomLevel < STACK_MAX, action -> zoomIn())
                            .addMenuItem("/Zoom/Out", () -> bare && videoRunning && zoomLevel > 0, action -> zoomOut())
                            .addMenuItem(videoRunning ? "/Mute Video" : "/Enable Video", action -> muteVideo())
                            .addMenuItem(audioRunning ? "/Mute Audio" : "/Enable Audio", action -> muteSound())
                            .addMenuItem("/Hide Mouse", () -> bare && !mouseHidden, action -> {
                                // For some reason we must first SHOW and then HIDE the mouse
                                getStage().getScene().setCursor(Cursor.DEFAULT);
                                getStage().getScene().setCursor(Cursor.NONE);
                                mouseHidden = true;
                            }).addMenuItem("/Show Mouse", () -> bare && mouseHidden, action -> {
                                getStage().getScene().setCursor(Cursor.NONE);
                                getStage().getScene().setCursor(Cursor.DEFAULT);
                                mouseHidden = false;
                            }).addMenuItem("/Snapshot", () -> videoRunning, action -> screenshot())
                            .addSeparator();
                    U64Support.attachUConfig(contextMenuBuilder, streamSource);
                    contextMenuBuilder.addMenuItem("/uKeyboard", action -> {
                        keyboard();
                    });
                    U64Support.attachPauseReset(contextMenuBuilder, streamSource);
                    contextMenuBuilder
                            .addSeparator(() -> bare && videoRunning)
                            .addMenuItem(bare ? "/Open as Dialog" : "/Open as Frameless", action -> {
                                // The current mode is stored before closing, then the window is
                                // reopened in the opposite mode: a frameless window reopens as a
                                // dialog and vice versa.
                                settingsService.addSetting(U_STREAM_BARE + getComponentInstanceSuffix(), bare);
                                this.close();
                                // Sleep for a brief moment before reopening
                                ExecutorUtil.sleep(100);
                                if (bare) {
                                    U64Support.startUStream(streamSource);
                                } else {
                                    U64Support.startUStreamBare(streamSource);
                                }
                            })
                            .addMenuItem("/Close", action -> {
                                this.close();
                            })
                            .build();
                    contextMenu.setPayload(contextMenuBuilder.build());
                    // The handler captures the mouse event of this right press, so the menu
                    // appears where the user clicked.
                    pane.setOnContextMenuRequested(ev -> {
                        contextMenu.getPayload().show(screen, event.getMouseEvent().getScreenX(), event.getMouseEvent().getScreenY());
                    });
                } else if (event.isSingleClickEvent()) {
                    if (contextMenu.getPayload() != null) {
                        contextMenu.getPayload().hide();
                    }
                }
            });
        });
        try {
            // The audio listener is bound before the video listener; the notification reports both
            // bound ports and the local host address the device streams to.
            Pair<DatagramSocket, Integer> audioListener = setupAudioListener();
            Pair<DatagramSocket, Integer> videoListener = setupVideoListener();
            FlashNotificationSupport.flashNotificationTextWithImage("uStream active " + videoListener.getRight() + "(Vic), " + audioListener.getRight() + " (Audio). @Interface " + InetAddress.getLocalHost().getHostAddress(), FlashNotificationInfo.NOTIFICATIONTEXT_DURATION.STANDARD, "ultimate-message-icon.png");
        } catch (Exception e) {
            // Any failure to open sound or bind sockets aborts setup as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    protected boolean toggleEmulatePal() {
        return (emulatePal = !emulatePal);
    }

    /**
     * Clearing videoRunning and closing the old socket ends the old loop. The new listener binds
     * a fresh socket.
     */
    protected void restartStream() {
        // The device is told to stop sending only if video was flowing, so a muted stream is not
        // stopped twice.
        if (videoRunning) {
            streamSource.getU64Operations().stopStream(UltimateOperations.STREAM.video);
        }
        videoRunning = false;
        if (videoSocket != null) {
            videoSocket.close();
        }
        // Gives the old receive thread time to leave its loop before videoRunning becomes true
        // again, since that thread reads the same flag.
        ExecutorUtil.sleep(200);
        videoRunning = true;
        // The new listener creates a fresh PALEmulation from the current emulatePal value, which
        // is how a PAL toggle reaches the display.
        setupVideoListener();
        screen.setVisible(true);
    }

    @Override
    protected void closeDialog() {
        // Clearing both flags first means the receive threads will not loop again once their
        // sockets are closed below.
        videoRunning = false;
        audioRunning = false;
        streamSource.getU64Operations().stopStream(UltimateOperations.STREAM.audio);
        streamSource.getU64Operations().stopStream(UltimateOperations.STREAM.video);
        if (videoSocket != null) {
            videoSocket.close();
        }
        if (audioSocket != null) {
            audioSocket.close();
        }
        if (u64Keyboard != null) {
            u64Keyboard.close();
        }

        // Only PAL and scaling are persisted here; the frameless flag is saved by the menu item
        // that switches modes.
        settingsService.addSetting(U_STREAM_PAL_EMULATION + getComponentInstanceSuffix(), emulatePal);
        settingsService.addSetting(U_STREAM_SCALING + getComponentInstanceSuffix(), scaling);
    }

    protected void init() {
        dragEnterTime = System.currentTimeMillis();
    }

    /**
     * Centres the chosen hint image on the stage: mount-only or mount-and-run, depending on how
     * long the drag has lasted.
     */
    private void showMountImage(boolean mountOnly) {
        mountImage.toFront();
        mountImage.setVisible(true);
        Image image = ImageResolveService.getInstance().getImage(mountOnly ? "ultimate-mount.png" : "ultimate-mount-run.png");
        mountImage.setImage(image);
        mountImage.setX((getStage().getWidth() / 2.) - (image.getWidth() / 2.));
        mountImage.setY((getStage().getHeight() / 2.) - (image.getHeight() / 2.));
    }

    protected void over(DragEvent event) {
        // Accepting MOVE on every drag-over is what allows the drop handler to be called.
        event.acceptTransferModes(TransferMode.MOVE);
        // For example, a drag that entered 2500 ms ago exceeds the 2000 ms limit and shows the
        // mount-only hint; one that entered 500 ms ago shows mount-and-run.
        if (System.currentTimeMillis() - dragEnterTime > MOUNT_ONLY_TIME) {
            showMountImage(true);
        } else {
            showMountImage(false);
        }
    }

    protected void drop(DragEvent event) {
        // Uses the same elapsed-time rule as over, so the executed action matches the hint the
        // user last saw.
        boolean mountOnly = System.currentTimeMillis() - dragEnterTime > MOUNT_ONLY_TIME;
        Platform.runLater(() -> showMountImage(mountOnly));
        // Hides the hint after MOUNT_ONLY_TIME on a background thread so the drop handler itself
        // returns at once.
        ExecutorUtil.executeAsync(() -> {
            Thread.sleep(MOUNT_ONLY_TIME);
            Platform.runLater(() -> mountImage.setVisible(false));
        });
        List<File> files = event.getDragboard().getFiles();
        // Only the first dropped file is sent; when no files are on the dragboard the payload is
        // taken from a tree item drag inside the application, with errors shown in a badge.
        if (files != null && files.size() > 0) {
            ExecuteFileService.getInstance().executeOnUltimate(streamSource, files.get(0), mountOnly);
        } else {
            Support.executeRequestAndHandleExceptionInBadge(() -> ExecuteFileService.getInstance().executeOnUltimate(streamSource, DragDropHolder.getTreeItemPayload(event, true), mountOnly));
        }
        event.setDropCompleted(true);
    }

    /**
     * Binds a socket, starts a thread that decodes packets into frames, then asks the device to
     * start the video stream to that port; returns the socket and port.
     */
    protected Pair<DatagramSocket, Integer> setupVideoListener() {
        Pair<DatagramSocket, Integer> videoSocketAndPort;
        // With auto-configuration a port is chosen by bindServerSocket; otherwise video uses the
        // left value of the configured port pair and audio the right one.
        if (u64Service.isAutoConfigureStreamalot()) {
            videoSocketAndPort = U64Support.bindServerSocket();
        } else {
            Pair<Integer, Integer> streamalotAudioAndVideoPorts = u64Service.getStreamalotAudioAndVideoPorts();
            videoSocketAndPort = U64Support.bindServerSocket(streamalotAudioAndVideoPorts.getLeft());
        }

        videoSocket = videoSocketAndPort.getLeft();
        // Listen for UDP video.
        Runnable r = () -> {
            try {
                ISidPlay2Section sidplay2Section = JSidPlay2Service.getInstance().getConfig().getSidplay2Section();
                logger.info("Server inited, videoport bound to {}", videoSocketAndPort.getRight());
                // A frameless window uses an image of half the given width and height, so packets
                // wider or taller than that are dropped by the check below.
                WritableImage image = new WritableImage(bare ? width / 2 : width, bare ? height / 2 : height);
                // The palette is rebuilt from the player settings each time a listener starts, so
                // settings changed meanwhile apply after a stream restart.
                palEmulation = new PALEmulation(VICChipModel.MOS6567R8);
                palEmulation.setPalEmulationEnable(emulatePal);
                IPalette palette = palEmulation.getPalette();
                palette.setBrightness(sidplay2Section.getBrightness());
                palette.setContrast(sidplay2Section.getContrast());
                palette.setGamma(sidplay2Section.getGamma());
                palette.setSaturation(sidplay2Section.getSaturation());
                palette.setPhaseShift(sidplay2Section.getPhaseShift());
                palette.setOffset(sidplay2Section.getOffset());
                palette.setTint(sidplay2Section.getTint());
                palette.setLuminanceC(sidplay2Section.getBlur());
                palette.setDotCreep(sidplay2Section.getBleed());
                palEmulation.updatePalette();
                frameStart = false;

                while (videoRunning) {
                    // The buffer holds a 12-byte header followed by up to 768 bytes of pixel data.
                    byte[] receiveData = new byte[780];
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    // Blocks until a packet arrives; closing videoSocket from another thread makes
                    // this throw, which ends the thread through the catch and finally blocks.
                    videoSocketAndPort.getLeft().receive(receivePacket);

                    int lineNo = ((receivePacket.getData()[5] & 0xff) << 8) | (receivePacket.getData()[4] & 0xff);
                    boolean isLastPacketOfFrame = (lineNo & 0x8000) != 0;
                    lineNo &= lineNo & ~0x8000;
                    int pixelsPerLine = ((receivePacket.getData()[7] & 0xff) << 8) | (receivePacket.getData()[6] & 0xff);
                    int linesPerPacket = receivePacket.getData()[8] & 0xff;
                    int bitsPerPixel = receivePacket.getData()[9] & 0xff;
                    int encodingType = ((receivePacket.getData()[11] & 0xff) << 8) | (receivePacket.getData()[10] & 0xff);
                    // Packets are skipped unless they use 4 bits per pixel, fit inside the image,
                    // and carry at least the pixel bytes the header declares after the 12-byte
                    // header.
                    if (bitsPerPixel != 4 || pixelsPerLine > (int) image.getWidth() || lineNo + linesPerPacket > (int) image.getHeight()
                            || 12 + (linesPerPacket * pixelsPerLine * bitsPerPixel) / 8 > receivePacket.getLength()) {
                        continue;
                    }
                    byte[] pixelData = new byte[(linesPerPacket * pixelsPerLine * bitsPerPixel) / 8];
                    System.arraycopy(receivePacket.getData(), 12, pixelData, 0, pixelData.length);
                    // These asserts document the expected packet format and are only checked when
                    // assertions are enabled.
                    assert pixelsPerLine == width;
                    assert linesPerPacket == 4;
                    assert bitsPerPixel == 4;
                    assert encodingType == 0;
                    if (frameStart) {
                        // Holds the ARGB values for all lines of this packet, filled in order by
                        // drawPixels and written to the image in one call.
                        IntBuffer pixels = IntBuffer.allocate(pixelsPerLine * linesPerPacket);
                        int graphicsDataBuffer = 0 , pixelDataOffset = 0;
                        for (int y = 0; y < linesPerPacket; y++) {
                            int rasterY = lineNo + y;
                            // Lets the PAL emulation pick the palette for each raster line before
                            // its pixels are drawn.
                            palEmulation.determineCurrentPalette(rasterY, rasterY == 0);
                            for (int x = 0; x < pixelsPerLine; x++) {
                                graphicsDataBuffer <<= 4;
                                // Two pixels share a byte with the even pixel in the low nibble;
                                // for example with offset 0, pixel 3 reads byte 1 shifted right by
                                // 4. Nibbles accumulate in a shifting int until eight are held.
                                graphicsDataBuffer |= (pixelData[(pixelDataOffset + x) >> 1] >> ((x & 1) << 2)) & 0x0f;
                                // Every eighth pixel hands the eight collected nibbles to
                                // drawPixels, which emits their colours into the buffer.
                                if (((x + 1) & 0x07) == 0) {
                                    palEmulation.drawPixels(graphicsDataBuffer, color -> pixels.put(color));
                                }
                            }
                            // The offset counts pixels, not bytes, so halving it in the index
                            // above locates the next line's bytes.
                            pixelDataOffset += pixelsPerLine;
                        }
                        image.getPixelWriter().setPixels(0, lineNo, pixelsPerLine, linesPerPacket, PixelFormat.getIntArgbInstance(), pixels.array(), 0, pixelsPerLine);

                        if (isLastPacketOfFrame) {
                            // A copy is queued so the displayed frame stays unchanged while this
                            // image is overwritten by the next frame's packets.
                            imageQueue.push(copyImage(image));
                        }
                    }
                    if (isLastPacketOfFrame) {
                        frameStart = true;
                    }
                }
                logger.info("Closing serversocket for imagelistener");
            } catch (Exception e) {
                // The rethrow ends only this receiver thread; the finally block still closes its
                // socket.
                throw new RuntimeException("Exception occured", e);
            } finally {
                ExecutorUtil.executeSuperSilently(() -> {
                    if (videoSocketAndPort != null) {
                        videoSocketAndPort.getLeft().close();
                    }
                });
            }
        };
        Thread t = new Thread(r);
        t.start();
        initStreaming(videoSocketAndPort.getRight(), UltimateOperations.STREAM.video);
        return videoSocketAndPort;
    }

    /**
     * Opens the sound output, binds a socket and starts a thread that copies packet payloads into
     * the sound buffer, then asks the device to start the audio stream; returns the socket and
     * port.
     */
    protected Pair<DatagramSocket, Integer> setupAudioListener() throws Exception {
        // Open sound system.
        JavaSound javaSound = new JavaSound();
        javaSound.open(new AudioConfig(FRAME_RATE, CHANNELS, AUDIO_BUFFER_SIZE), null);
        Pair<DatagramSocket, Integer> audioSocketAndPort;
        if (u64Service.isAutoConfigureStreamalot()) {
            audioSocketAndPort = U64Support.bindServerSocket();
        } else {
            Pair<Integer, Integer> streamalotAudioAndVideoPorts = u64Service.getStreamalotAudioAndVideoPorts();
            audioSocketAndPort = U64Support.bindServerSocket(streamalotAudioAndVideoPorts.getRight());
        }

        audioSocket = audioSocketAndPort.getLeft();
        // Listen for UDP Audio
        Runnable r = () -> {
            try {
                logger.info("Server inited, audioport bound to {}", audioSocketAndPort.getRight());
                int ctr = 0;
                while (audioRunning) {
                    // Each packet is 770 bytes: two leading sequence bytes followed by 768 bytes
                    // of audio.
                    byte[] receiveData = new byte[770];
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    audioSocketAndPort.getLeft().receive(receivePacket);
                    // Normally we skip the first two bytes, which is the sequence number in the U64.
                    byte[] audioData = new byte[768];
                    System.arraycopy(receivePacket.getData(), 2, audioData, 0, audioData.length);
                    // Stuff the bytes into the soundbuffer.
                    javaSound.buffer().put(audioData);
                    /* Take every 16th byteframe and write to soundsystem. Adjust if needed,
                     * it's a matter of hearing pleasure vs latency. */
                    if (ctr >= BUFFER_SIZE) {
                        javaSound.write();
                        javaSound.buffer().clear();
                        ctr = 0;
                    }
                    ctr++;
                }
                logger.info("Closing serversocket for soundlistener");
            } catch (Exception e) {
                // Unlike the video loop, errors here are only logged; the finally block still
                // closes the socket and the sound output.
                logger.error("Exception in soundloop", e);
            } finally {
                ExecutorUtil.executeSuperSilently(() -> {
                    if (audioSocketAndPort != null) {
                        audioSocketAndPort.getLeft().close();
                    }
                    javaSound.close();
                });
            }
        };
        Thread t = new Thread(r);
        t.start();
        initStreaming(audioSocketAndPort.getRight(), UltimateOperations.STREAM.audio);
        return audioSocketAndPort;
    }

    /**
     * The device is given streamTargetIp and the bound port joined by a colon as the destination.
     */
    private void initStreaming(int port, UltimateOperations.STREAM type) {
        // Call init streaming.
        streamSource.getU64Operations().startStream(streamTargetIp + ":" + port, type);
    }

    private WritableImage copyImage(WritableImage image) {
        // Frames are enlarged only when PAL emulation is off and the window is either a dialog or
        // zoomed past level 1; otherwise the scale is 1.
        int scale = !emulatePal && (!bare || zoomLevel > 1) ? scaling : 1;
        PixelReader pixelReader = image.getPixelReader();
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();

        // Each source pixel becomes a scale-by-scale block; for example a 200x100 frame at scaling
        // 3 becomes 600x300.
        WritableImage writableImage = new WritableImage(width * scale, height * scale);
        PixelWriter pixelWriter = writableImage.getPixelWriter();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int j = 0; j < scale; j++) {
                    for (int i = 0; i < scale; i++) {
                        pixelWriter.setColor(x * scale + i, y * scale + j, pixelReader.getColor(x, y));
                    }
                }
            }
        }
        return writableImage;
    }

    private void setScaling(int scaling) {
    }

    /**
     * Muting stops the device stream and closes the socket to end the loop; unmuting binds a new
     * listener. The flag is flipped after either branch.
     */
    protected void muteSound() {
        if (audioRunning) {
            streamSource.getU64Operations().stopStream(UltimateOperations.STREAM.audio);
            if (audioSocket != null) {
                audioSocket.close();
            }
        } else {
            ExecutorUtil.executeSilently(() -> setupAudioListener());
        }
        audioRunning = !audioRunning;
    }

    protected void muteVideo() {
        if (videoRunning) {
            streamSource.getU64Operations().stopStream(UltimateOperations.STREAM.video);
            if (videoSocket != null) {
                videoSocket.close();
            }
        } else {
            ExecutorUtil.executeSilently(() -> setupVideoListener());
        }
        videoRunning = !videoRunning;
        if (!videoRunning) {
            // Queuing the muted image makes the next animation tick paint it in place of the last
            // video frame.
            Platform.runLater(() -> {
                Image muted = ImageResolveService.getInstance().getImage("ultimate-video-muted.png");
                imageQueue.push(muted);
            });
        }
    }

    protected void keyboard() {
        // Any open keyboard window is closed first, with errors ignored, including when none
        // exists yet, so only one keyboard stays open per stream.
        ExecutorUtil.executeSuperSilently(() -> {
            u64Keyboard.close();
            u64Keyboard = null;
        });
        u64Keyboard = U64KeyboardController.launchKeyboard(streamSource);
    }

    public void screenshot() {
        try {
            // Uses the last painted frame, so the snapshot matches what the canvas showed rather
            // than a frame still being decoded.
            BufferedImage copy = SwingFXUtils.fromFXImage(renderedImage, null);
            Graphics2D graphics = copy.createGraphics();
            graphics.drawImage(copy, 0, 0, null);
            graphics.dispose();
            // Runs after the file dialog closes; the PNG is written on a background thread only
            // when the user did not cancel.
            GenericControllerResponseCallback callback = ctrl -> {
                ExecutorUtil.executeAsync(() -> {
                    ChooseFolderAndFileController chooseNameController = (ChooseFolderAndFileController) ctrl;
                    if (!chooseNameController.isCancelled()) {
                        File targetFile = chooseNameController.getPath();
                        ImageIO.write(copy, "png", new File(targetFile.getAbsolutePath()));
                    }
                });
            };
            GuiUtils2.showDialog(DialogProperties.newBuilder("choose-folder-and-file-view.fxml")
                    .title("Choose location to save screenshot")
                    .params("snapshot.png", "streamerSnapshotDir", Support.copyImage(renderedImage))
                    .onCloseCallback(callback)
                    .owner(NullWindowOwner.of())
                    .build()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hooks called by the Zoom menu items; subclasses supply the zoom behaviour and maintain
     * zoomLevel.
     */
    protected void zoomIn() {
        // Override
    }

    protected void zoomOut() {
        // Override
    }

    @Override
    public String getComponentInstanceSuffix() {
        return getComponentInstanceSuffix(streamSource);
    }
}
