/*
 * Tracks Ultimate devices on the local network, keeps their online state current and saves the
 * known device list to a JSON file in the database folder. The constructor loads the stored
 * devices and starts three background loops that share one UDP socket. One loop broadcasts a
 * discovery request every four seconds. One receives replies and republishes them as
 * "u64_broadcast_event" messages. One probes hosts that have gone quiet and marks them offline.
 * ___consumeU64Broadcast handles those messages, adds unknown senders and marks devices online,
 * while per-host timing and transition flags in u64StateMap are shared by the loops and the
 * handler.
 */
package se.draletro.assembly64.service;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.FlashNotificationSupport;
import se.draletro.assembly64.model.FlashNotificationInfo;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.model.exception.NoUltimateDeviceOnlineException;
import se.draletro.assembly64.model.u64.U64Device;
import se.draletro.assembly64.model.u64.U64DeviceInfo;
import se.draletro.assembly64.service.u64.UltimateOperations;
import se.draletro.assembly64.util.ExecutorUtil;

public class U64Service {

    /**
     * Map of u64 keyed by hostname
     */
    private Map<String, U64State> u64StateMap;

    /**
     * lastUpdated is -1 until a reply arrives, so a seeded host is stale at once. The two flags
     * act as latches: each transition publishes its event once, until the opposite transition
     * resets it.
     */
    private static class U64State {
        volatile Long lastUpdated = -1L;
        volatile boolean onlineStateHandled = false;
        volatile boolean offLineStateHandled = false;
    }
    /**
     * Used as the Socket.connect timeout in checkOnline, so milliseconds, and as the default
     * timeout for the isDeviceOnline overloads.
     */
    public static final int U64_TIMEOUT_SHORT = 200;

    private static final String U64_DEVICE_FILE = "u64devices.json";
    private static final String AUTO_CONF_STREAMAOT = "autoConfStreamaot";
    public static final String STREAMALOT_VIDEOPORT = "streamalot_videoport";
    public static final String STREAMALOT_AUDIOPORT = "streamalot_audioport";
    private static final String ASSEMBLY64_BROADCAST_ID = "Assembly64";
    public static final String JSON_PREFIX = "json";

    /**
     * Fixed device-info payload with placeholder fields. The offline loop publishes it for a host
     * that accepts TCP on port 64 but has sent no broadcast reply for six seconds, and it reaches
     * ___consumeU64Broadcast in place of a real reply.
     */
    private static final String NON_RESOVED_ULT = "{\n" +
            "  \"product\" : \"Ultimate\",\n" +
            "  \"firmware_version\" : \"n/a\",\n" +
            "  \"fpga_version\" : \"n/a\",\n" +
            "  \"core_version\" : \"n/a\",\n" +
            "  \"hostname\" : \"Ultimate-64\",\n" +
            "  \"menu_header\" : \"** Ultimate\",\n" +
            "  \"your_string\" : \"Assembly64\",\n" +
            "  \"uid\" : \"\"\n" +
            "}\n";
    private static U64Service instance;
    private static Logger LOGGER = LoggerFactory.getLogger(U64Service.class);
    private JsonPersistService jsonPersistService;
    private List<U64Device> devices;
    private U64Device recentPrimaryU64;
    private File u64DeviceFile;
    private boolean updateU64DeviceLoopRunning;
    private long recentTimestampForU64Online = -1;
    private UltimateOperations onlineCheckUltimateOperations;
    private SettingsService settingsService;
    private DatagramSocket udpServer;

    private U64Service() {
        MessagingService.getInstance().register(this);
        this.jsonPersistService = JsonPersistService.getInstance();
        u64DeviceFile = new File(PathService.getInstance().getDbFolderAsString() + U64_DEVICE_FILE);
        u64StateMap = new ConcurrentHashMap<>();
        this.onlineCheckUltimateOperations = new UltimateOperations();
        this.devices = jsonPersistService.readList(U64Device.class, u64DeviceFile);
        this.settingsService = SettingsService.getInstance();

        // A single buffer is reused for every packet. A datagram longer than 256 bytes is
        // truncated, and the string is built before the next receive overwrites the buffer.
        byte[] buf = new byte[256];

        try {
            // Port 0 binds an ephemeral port. The same socket sends requests and receives replies
            // addressed back to that sender port.
            udpServer = new DatagramSocket(0);

            // Broadcast-listening loop
            ExecutorUtil.executeAsync(() -> {
                while (true) {
                    // Receive a packet
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        udpServer.receive(packet);

                        // Convert the contents to a string
                        String receivedMessage = new String(packet.getData(), 0, packet.getLength());

                        // The sender's IP becomes the device key. Publishing routes real replies
                        // through the same path as the offline loop's fixed payload.
                        MessagingService.getInstance().publish("u64_broadcast_event", Pair.of(packet.getAddress().getHostAddress(), receivedMessage));

                    } catch (Exception e) {
                        LOGGER.error("Exception in udpreceive", e);
                    }
                }
            });

            // Broadcast-send loop
            // send request
            ExecutorUtil.executeAsync(() -> {
                // Defaults to the limited broadcast address. The u64.discovery.address system
                // property can name another target, such as a subnet broadcast or a single device.
                InetAddress address = InetAddress.getByName(System.getProperty("u64.discovery.address", "255.255.255.255"));
                ExecutorUtil.sleep(1000);
                while (true) {
                    ExecutorUtil.executeSilently(() -> {
                        // Payload is "json" followed by "Assembly64", sent to UDP port 64.
                        byte[] sendBuf = new String(JSON_PREFIX + ASSEMBLY64_BROADCAST_ID).getBytes();
                        DatagramPacket packet = new DatagramPacket(sendBuf, sendBuf.length, address, 64);
                        udpServer.send(packet);
                    });
                    ExecutorUtil.sleep(4000);
                }
            });


            // Offline status loop
            ExecutorUtil.executeAsync(() -> {
                // Seeds a state entry for each stored device, so devices that never reply are
                // still tracked and can be marked offline.
                devices.stream().forEach(device -> getStateMapData(device.getIpAddress()));
                while (true) {
                    try {
                        for (Map.Entry<String, U64State> u64State : u64StateMap.entrySet()) {
                            String hostname = u64State.getKey();
                            U64State state = u64State.getValue();
                            // A host silent for over 6 s is probed over TCP. If it answers, the
                            // fixed payload is published as a reply, which refreshes lastUpdated
                            // through the handler.
                            if (state.lastUpdated < System.currentTimeMillis() - 6_000) {
                                boolean online = checkOnline(hostname, U64_TIMEOUT_SHORT);
                                if (online) {
                                    MessagingService.getInstance().publish("u64_broadcast_event", Pair.of(hostname, NON_RESOVED_ULT));
                                }
                            }
                            // After 10 s without an update, the host is marked offline once, and
                            // the latch prevents "ultimate_online" false from repeating each pass.
                            // Example: last reply at t=0; probing starts after t=6000, and the
                            // offline transition fires on the first 2.5 s pass after t=10000.
                            if (state.lastUpdated < System.currentTimeMillis() - 10_000 && !state.offLineStateHandled) {
                                state.offLineStateHandled = true;
                                state.onlineStateHandled = false;
                                U64Device u64Device = getU64ByHostname(hostname);
                                u64Device.setOnline(false);
                                u64Device.updateUltimateImage();
                                MessagingService.getInstance().publish("ultimate_online", false);
                                LOGGER.info("U64 is offline");
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("Exception in offline loop", e);
                    }

                    ExecutorUtil.sleep(2500);
                }
            });

        } catch (Exception e) {
            // If the socket cannot be created, none of the loops starts. Devices are then never
            // marked online or offline by broadcasts, though stored devices and direct probes
            // still work.
            LOGGER.error("Unable to start UDP Server", e);

        }

    }

    public static synchronized U64Service getInstance() {
        if (instance == null) {
            instance = new U64Service();
        }
        return instance;
    }

    /**
     * Plain TCP connect to port 64. Any exception, including a timeout or an unresolvable host,
     * gives false.
     */
    public boolean checkOnline(String ipAddress, int timeout) {
        try (Socket socket = new Socket()) {
            InetSocketAddress inetSocketAddress = new InetSocketAddress(ipAddress, 64);
            socket.connect(inetSocketAddress, timeout);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private U64DeviceInfo resolveDeviceInfo(String payload) {
        return jsonPersistService.readObject(U64DeviceInfo.class, payload);
    }

    /**
     * Handles both real replies and the offline loop's fixed payload. The left side of the pair is
     * the sender IP and the right side is the JSON text.
     */
    @Message(type = "u64_broadcast_event")
    public void ___consumeU64Broadcast(Pair<String, String> u64BroadcastMessage) {
        U64DeviceInfo u64DeviceInfo = resolveDeviceInfo(u64BroadcastMessage.getRight());
        if (!ASSEMBLY64_BROADCAST_ID.equals(u64DeviceInfo.callerId())) {
            LOGGER.info("Wrong callerid {}", u64DeviceInfo.callerId());
            return;
        }

        Optional<U64Device> u64 = this.devices.stream().filter(item -> u64BroadcastMessage.getLeft().equals(item.getIpAddress())).findFirst();
        boolean notificationSent = false;
        // Unknown sender: it is added under its IP, with the reported product as its name, then
        // saved, a tree refresh is signalled and a "new Ultimate" notification is shown.
        // notificationSent suppresses the online notification later in this same call.
        if (!u64.isPresent()) {
            u64 = Optional.of(U64Device.newBuilder().ipAddress(u64BroadcastMessage.getLeft()).name(u64DeviceInfo.product()).build());
            addDevice(u64.get(), true);
            MessagingService.getInstance().sendSignal("ultimate_refresh_tree");
            FlashNotificationSupport.flashNotificationTextWithImage("Aloha new Ultimate. You're now added!", FlashNotificationInfo.NOTIFICATIONTEXT_DURATION.STANDARD, "ultimate-message-icon.png");
            notificationSent = true;
        }
        U64Device u64Device = u64.get();
        U64State u64State = getStateMapData(u64Device.getIpAddress());


        u64Device.setU64DeviceInfo(u64DeviceInfo);
        u64State.lastUpdated = System.currentTimeMillis();
        // Runs only on the first reply after startup, after addDevice or after an offline
        // transition. Later replies just refresh lastUpdated and the device info.
        if (!u64State.onlineStateHandled) {
            u64State.onlineStateHandled = true;
            u64State.offLineStateHandled = false;
            u64Device.setOnline(true);
            u64Device.updateUltimateImage();
            MessagingService.getInstance().publish("ultimate_online", true);
            LOGGER.info("Ultimate {} is now online", u64Device.getIpAddress());
            if (!notificationSent) {
                FlashNotificationSupport.flashNotificationTextWithImage("Aloha! " + u64Device.getNameOrIp() + " is now online!", FlashNotificationInfo.NOTIFICATIONTEXT_DURATION.STANDARD, "ultimate-message-icon.png");
            }
        }

    }

    private U64State getStateMapData(String host) {
        U64State u64State = u64StateMap.get(host);
        if (u64State == null) {
            u64StateMap.put(host, new U64State());
        }
        return u64StateMap.get(host);
    }

    public List<U64Device> getDevices() {
        return devices;
    }

    private U64Device getU64ByHostname(String host) {
        return this.devices.stream().filter(item -> host.equals(item.getIpAddress())).findFirst().get();
    }

    public Pair<Boolean, Boolean> isDeviceOnline(U64Device device) {
        return isDeviceOnline(device.getIpAddress(), U64_TIMEOUT_SHORT);
    }

    public Pair<Boolean, Boolean> isDeviceOnline(U64Device device, int timeout) {
        return isDeviceOnline(device.getIpAddress(), timeout);
    }

    public Pair<Boolean, Boolean> isDeviceOnline(String ipAddress) {
        return isDeviceOnline(ipAddress, U64_TIMEOUT_SHORT);
    }

    public boolean isDeviceOnlineBool(String ipAddress) {
        return isDeviceOnline(ipAddress, U64_TIMEOUT_SHORT).getLeft();
    }

    /**
     * The state entry is removed first so the offline loop stops tracking the host. Every device
     * with that IP is then removed and the file is rewritten.
     */
    public void deleteDevice(U64Device u64Device) {
        u64StateMap.remove(u64Device.getIpAddress());
        this.devices.removeIf(item -> item.getIpAddress().equals(u64Device.getIpAddress()));
        this.jsonPersistService.store(this.devices, u64DeviceFile);
    }

    /**
     * The left value comes from UltimateOperations.isOnline; the right value is always true.
     */
    public Pair<Boolean, Boolean> isDeviceOnline(String ipAddress, int timeout) {
        return Pair.of(onlineCheckUltimateOperations.isOnline(ipAddress, timeout), true);
    }

    public void storeDevices() {
        this.jsonPersistService.store(this.devices, u64DeviceFile);
    }

    /**
     * A device with the same IP is replaced by a copy of itself, which takes only the new name
     * when overrideName is set; other fields of the argument are ignored. Both latches are
     * cleared, so the next reply publishes an online transition again.
     */
    public void addDevice(U64Device u64Device, boolean overrideName) {
        Optional<U64Device> device = this.devices.stream().filter(item -> item.getIpAddress().equals(u64Device.getIpAddress())).findFirst();
        if (device.isPresent()) {
            U64Device foundDevice = device.get();
            this.devices.remove(foundDevice);
            if (overrideName) {
                this.devices.add(U64Device.newBuilder(foundDevice).name(u64Device.getName()).build());
            } else {
                this.devices.add(U64Device.newBuilder(foundDevice).build());
            }

        } else {
            this.devices.add(u64Device);
        }

        getStateMapData(u64Device.getIpAddress()).offLineStateHandled = false;
        getStateMapData(u64Device.getIpAddress()).onlineStateHandled = false;


        storeDevices();

    }

    public boolean isPrimaryDeviceOnline() {
        try {
            getPrimaryDeviceOnline();
            return true;
        } catch (NoUltimateDeviceOnlineException e) {
            return false;
        }

    }

    public Boolean getRunDoubleclickedFilesOnU64() {
        return (Boolean) settingsService.getSettingBoolean("run_doubleclicked_on_u64", true);
    }

    public void setRunDoubleclickedFilesOnU64(Boolean state) {
        settingsService.addSetting("run_doubleclicked_on_u64", state);
    }

    public U64Device getPrimaryDeviceOnline() throws NoUltimateDeviceOnlineException {
        return getPrimaryDeviceOnline(U64_TIMEOUT_SHORT);
    }

    public boolean isAutoConfigureStreamalot() {
        return (boolean) settingsService.getSettingBoolean(AUTO_CONF_STREAMAOT, true);
    }

    /**
     * Left is the video port (default 11000) and right is the audio port (default 11001).
     */
    public Pair<Integer, Integer> getStreamalotAudioAndVideoPorts() {
        return Pair.of(settingsService.getSettingInteger(STREAMALOT_VIDEOPORT, 11000), settingsService.getSettingInteger(STREAMALOT_AUDIOPORT, 11001));
    }

    public void setAutoConfStreamalot(boolean autoconfig) {
        settingsService.addSetting(AUTO_CONF_STREAMAOT, autoconfig);
    }

    public void setStreamalotAudioAndVideoPorts(int video, int audio) {
        settingsService.addSetting(STREAMALOT_VIDEOPORT, video);
        settingsService.addSetting(STREAMALOT_AUDIOPORT, audio);
    }


    /**
     * Results are cached for 5 s: a device found at t=1000 is returned without probing until
     * t=6000. Otherwise devices are probed in list order and the first reachable one becomes
     * primary. If none answers, the cache is cleared and NoUltimateDeviceOnlineException is
     * thrown.
     */
    public U64Device getPrimaryDeviceOnline(int connectTimeout) throws NoUltimateDeviceOnlineException {
        if (recentTimestampForU64Online != -1 && (System.currentTimeMillis() - 5_000) < recentTimestampForU64Online && recentPrimaryU64 != null) {
            return recentPrimaryU64;
        }

        for (U64Device device : getDevices()) {
            if (isDeviceOnline(device, connectTimeout).getLeft()) {
                recentTimestampForU64Online = System.currentTimeMillis();
                recentPrimaryU64 = device;
                return device;
            }
        }
        recentPrimaryU64 = null;
        recentTimestampForU64Online = -1;
        throw new NoUltimateDeviceOnlineException();

    }


}
