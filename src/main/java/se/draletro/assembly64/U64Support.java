/*
 * Static helpers for an Ultimate device: some open device-specific views (stream, keyboard,
 * remote, debug, config) through GuiUtils2.showDialog, passing the U64Device and sometimes this
 * machine's IP as controller constructor arguments. Others add entries to a caller-supplied
 * ContextMenuBuilder, and each of those adds nothing unless the device reports itself online when
 * called. The menu actions capture the device and call its U64Operations only when clicked, and
 * risky flash or reset actions run only after a confirm dialog. bindServerSocket finds a free
 * local UDP port for receiving data and returns both the socket and the port it used.
 */
package se.draletro.assembly64;

import static java.lang.Boolean.TRUE;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.capitalize;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static se.draletro.assembly64.fx.GenericMessageDialogController.ButtonType.CONFIRM;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.fx.GenericControllerResponseCallback;
import se.draletro.assembly64.fx.GenericMessageDialogController;
import se.draletro.assembly64.fx.ViewFileFromDiskController;
import se.draletro.assembly64.fx.util.ContextMenuBuilder;
import se.draletro.assembly64.model.DialogProperties;
import se.draletro.assembly64.model.u64.DriveDeviceInfo;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.util.GuiUtils2;

public class U64Support {

    /**
     * Base and width of the random start port: nextInt(999) yields 0..998, so the first attempt
     * lands in 9000..9998.
     */
    public static final int PORT_START = 9000;
    public static final int PORT_RANGE = 999;
    private static final Logger logger = LoggerFactory.getLogger(U64Support.class);



    /**
     * Opens the resizable stream view with the device and the local IP from Support.getMyIp() as
     * constructor arguments.
     */
    public static void startUStream(U64Device u64Device) {
        GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("uStream-view.fxml")
                .title(format("uStream (%s)", u64Device.getNameOrIp()))
                .resizeable(true)
                .constructorArgs(u64Device, Support.getMyIp())
                .build()
        );
    }

    /**
     * Same view setup as startUStream but with a different FXML file and the bare() dialog option
     * added.
     */
    public static void startUStreamBare(U64Device u64Device) {
        GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("uStream-bare-view.fxml")
                .title(format("uStream (%s)", u64Device.getNameOrIp()))
                .resizeable(true)
                .bare()
                .constructorArgs(u64Device, Support.getMyIp())
                .build()
        );
    }


    public static void launchUKeyboard(U64Device u64Device) {
        GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("uKeyboard-view.fxml")
                .title(format("uKeyboard (%s)", u64Device.getNameOrIp()))
                .constructorArgs(u64Device)
                .build());
    }

    public static void launchRemote(U64Device u64Device) {
        GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("uRemote-view.fxml")
                .title(format("uRemote (%s)", u64Device.getNameOrIp()))
                .constructorArgs(u64Device)
                .build());
    }

    public static void launchUDebug(U64Device u64Device) {
        GuiUtils2.showDialog(DialogProperties.newBuilder()
                .fxml("uDebug-view.fxml")
                .title(format("uDebug (%s)", u64Device.getNameOrIp()))
                .constructorArgs(u64Device)
                .build());
    }

    /**
     * Picks a random start port, e.g. nextInt returning 123 gives 9123, and delegates to the
     * retrying overload.
     */
    public static Pair<DatagramSocket, Integer> bindServerSocket() {
        return bindServerSocket(new Random().nextInt(U64Support.PORT_RANGE) + U64Support.PORT_START);
    }

    /**
     * Tries port, port+1, port+2 and so on until a DatagramSocket binds, returning the port
     * actually bound because it can differ from the one requested.
     */
    public static Pair<DatagramSocket, Integer> bindServerSocket(int port) {
        int bailoutCtr = 0;
        int portToBind = -1;
        while(true) {
            try {
                portToBind = port + bailoutCtr;
                return Pair.of(new DatagramSocket(portToBind), portToBind);
            } catch (Exception e) {
                logger.error("Unable to bind serversocket at port {}", portToBind, e);
                // Any exception counts as a failed bind and is logged. The check runs before the
                // increment, so attempts cover bailoutCtr 0..101 (102 ports) before giving up,
                // e.g. start 9998 can reach 10099, past the random range.
                if (bailoutCtr > 100) {
                    throw new IllegalStateException("Unable to bind listener");
                }
                bailoutCtr++;
            }
        }
    }

    /**
     * Adds a /uConfig submenu to the builder. The category list is fetched from the device once,
     * when this method runs, not when the menu is opened.
     */
    public static void attachUConfig(ContextMenuBuilder u64ContextMenuBuilder, U64Device u64Device) {
        if (u64Device.getOnline()) {
            u64ContextMenuBuilder
                    .addMenu("/uConfig");

            // One item per config category; clicking opens the config view for that category,
            // owned by the primary stage, with the device and category name as constructor
            // arguments.
            u64Device.getU64Operations().getConfigCategories().getCategories().stream()
                    .forEach(item -> u64ContextMenuBuilder.addMenuItem("/uConfig/" + item, action -> {
                        GuiUtils2.showDialog(DialogProperties.newBuilder()
                                .fxml("uConfig-view.fxml")
                                .title(item)
                                .owner(Support.getPrimaryStage())
                                .constructorArgs(u64Device, item)
                                .build());
                    }));

            // Each of these three items takes a supplier of the device's online flag, checked
            // lazily, and its action only shows an "Are you sure?" dialog.
            u64ContextMenuBuilder
                    .addMenuItem("/uConfig/Load Config from Flash", () -> u64Device.getOnline(), event -> {
                        // The device operation runs only when the dialog reports CONFIRM; any
                        // other choice does nothing.
                        GenericControllerResponseCallback<GenericMessageDialogController> callback = ctrl -> {
                            if (ctrl.getSelectedAction() == CONFIRM) {
                                u64Device.getU64Operations().loadConfigFromFlash();
                            }
                        };

                        GenericMessageDialogController.withConfirmProps("", "Are you sure?")
                                .withCallback(callback)
                                .show();
                    })
                    .addMenuItem("/uConfig/Save Config to Flash", () -> u64Device.getOnline(), event -> {
                        GenericControllerResponseCallback<GenericMessageDialogController> callback = ctrl -> {
                            if (ctrl.getSelectedAction() == CONFIRM) {
                                u64Device.getU64Operations().saveConfigToFlash();
                            }
                        };

                        GenericMessageDialogController.withConfirmProps("", "Are you sure?")
                                .withCallback(callback)
                                .show();
                    })
                    .addMenuItem("/uConfig/Reset to Default", () -> u64Device.getOnline(), event -> {
                        GenericControllerResponseCallback<GenericMessageDialogController> callback = ctrl -> {
                            if (ctrl.getSelectedAction() == CONFIRM) {
                                u64Device.getU64Operations().resetConfigToDefault();
                            }
                        };

                        GenericMessageDialogController.withConfirmProps("", "Are you sure?")
                                .withCallback(callback)
                                .show();
                    });
        }
    }

    /**
     * Adds a separator and an info item. All device and drive data is read at click time, not when
     * the menu is built.
     */
    public static void attachUMisc(ContextMenuBuilder u64ContextMenuBuilder, U64Device u64Device) {
        if (u64Device.getOnline()) {
            u64ContextMenuBuilder
                    .addSeparator(() -> u64Device.getOnline())
                    .addMenuItem("/Ultimate Info", action -> {

                        // Builds the info text as alternating heading and value lines, with empty
                        // strings acting as blank spacer lines in the viewer.
                        List<String> u64DeviceInfoText = new ArrayList<>();
                        u64DeviceInfoText.add("Ultimate info");
                        u64DeviceInfoText.add("");
                        u64DeviceInfoText.add("Product");
                        u64DeviceInfoText.add(capitalize(u64Device.getU64DeviceInfo().product()));
                        u64DeviceInfoText.add("");
                        u64DeviceInfoText.add("Firmware Version");
                        u64DeviceInfoText.add(u64Device.getU64DeviceInfo().firmwareVersion());
                        u64DeviceInfoText.add("");
                        // The core version pair is skipped when null, but the following blank line
                        // is added either way.
                        if (u64Device.getU64DeviceInfo().coreVersion() != null) {
                            u64DeviceInfoText.add("Core Version");
                            u64DeviceInfoText.add(u64Device.getU64DeviceInfo().coreVersion());
                        }
                        u64DeviceInfoText.add("");
                        u64DeviceInfoText.add("FPGA Version");
                        u64DeviceInfoText.add(u64Device.getU64DeviceInfo().fpgaVersion());


                        // Drive list fetched from the device on each click; each entry pairs a
                        // drive name (left) with its settings (right).
                        List<Pair<String, DriveDeviceInfo>> driveDeviceIdList = u64Device.getU64Operations().getDriveInfo();
                        u64DeviceInfoText.add("");
                        u64DeviceInfoText.add("");
                        u64DeviceInfoText.add("Drives Configuration");
                        u64DeviceInfoText.add("");
                        for (Pair<String, DriveDeviceInfo> drive : driveDeviceIdList) {
                            DriveDeviceInfo deviceInfo = drive.getRight();
                            u64DeviceInfoText.add(format("Drive  %s", capitalize(drive.getLeft())));
                            u64DeviceInfoText.add(format("Enabled  %b", deviceInfo.enabled()));
                            u64DeviceInfoText.add(format("Bus ID  %d", deviceInfo.busId()));
                            // isNotEmpty is false for both null and "", so image lines appear only
                            // for drives that have an image set.
                            if (isNotEmpty(deviceInfo.imageFile())) {
                                u64DeviceInfoText.add(format("Image File  %s", deviceInfo.imageFile()));
                            }
                            if (isNotEmpty(deviceInfo.imagePath())) {
                                u64DeviceInfoText.add(format("Image Path  %s", deviceInfo.imagePath()));
                            }
                            u64DeviceInfoText.add("");
                        }

                        // Hands the lines and the device's name or IP to the file viewer, which
                        // shows them as read-only text.
                        ViewFileFromDiskController.viewViewFileFromDiskController(u64DeviceInfoText, u64Device.getNameOrIp());
                    });
        }
    }

    /**
     * Adds pause or resume, reset and power-off items, but only for an online device.
     */
    public static void attachPauseReset(ContextMenuBuilder u64ContextMenuBuilder, U64Device u64Device) {
        if (u64Device.getOnline()) {
            // Paused state is read when the menu is built, so the menu shows either Resume or
            // Pause, never both.
            if (u64Device.getU64Operations().isPaused()) {
                u64ContextMenuBuilder
                        .addMenuItem("/Resume", action -> u64Device.getU64Operations().resume());
            } else {
                u64ContextMenuBuilder
                        .addMenuItem("/Pause", action -> u64Device.getU64Operations().pause());
            }

            u64ContextMenuBuilder
                    .addMenuItem("/Reset", () -> u64Device.getOnline(), action -> {
                        // The reset request goes through Support's badge error handler, and then a
                        // stop_sidify message with TRUE is published regardless of its outcome.
                        Support.executeRequestAndHandleExceptionInBadge(() -> u64Device.getU64Operations().sendReset());
                        MessagingService.getInstance().publish("stop_sidify", TRUE);
                    })
                    .addMenuItem("/Power Off", () -> u64Device.getOnline(), action -> {
                        // Marks the device offline locally after powering off, so later calls of
                        // these attach methods add no items for it.
                        u64Device.getU64Operations().powerOff();
                        u64Device.setOnline(false);
                    });
        }
    }

}
