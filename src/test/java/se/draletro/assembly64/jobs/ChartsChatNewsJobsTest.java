/*
 * Exercises charts, chat, live notices and news against the local servers through the program's
 * services and controllers, using two helpers. Listener, registered with MessagingService, records
 * what the program publishes under five message types. Peer is a raw socket client logged in as a
 * second user; it writes commands as JSON and reads one JSON object per line. Each test logs in
 * its own users by email, and deregisters its Listener and any ChatService it made in finally, so
 * later tests in the same JVM are not fed by leftover subscribers. Checks use
 * TestEnvironment.waitFor because published messages arrive on other threads.
 */
package se.draletro.assembly64.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.TestEnvironment;
import se.draletro.assembly64.fx.ChartsController;
import se.draletro.assembly64.fx.ChatController;
import se.draletro.assembly64.fx.FileViewerSearchController;
import se.draletro.assembly64.messaging.command.MessageInfo;
import se.draletro.assembly64.model.Chart;
import se.draletro.assembly64.model.ContentEntry;
import se.draletro.assembly64.model.ContentEntryContainer;
import se.draletro.assembly64.model.FlashNotification;
import se.draletro.assembly64.model.NewsItem;
import se.draletro.assembly64.model.SearchResultItem;
import se.draletro.assembly64.model.SidifyChartItem;
import se.draletro.assembly64.model.SidifyTrack;
import se.draletro.assembly64.model.event.Message;
import se.draletro.assembly64.service.ChatService;
import se.draletro.assembly64.service.GlobalRepoService;
import se.draletro.assembly64.service.MessagingService;
import se.draletro.assembly64.service.NewsService;
import se.draletro.assembly64.service.PathService;
import se.draletro.assembly64.service.PlaylistService;
import se.draletro.assembly64.service.SearchService;
import se.draletro.assembly64.service.UserService;
import stubs.servers.backend.Catalogue;

/** Jobs 70-76: charts, chat with live notices, news and news administration. */
class ChartsChatNewsJobsTest {

    /**
     * Shared by Peer for writing commands and parsing replies, and by the news test for the
     * request body and the returned id.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Collects what the chat service hands on to the program. */
    public static class Listener {
        /**
         * Copy-on-write lists, because delivery threads append while the test thread streams over
         * them inside waitFor.
         */
        final List<MessageInfo> messages = new CopyOnWriteArrayList<>();
        final List<Object> flashes = new CopyOnWriteArrayList<>();
        final List<Integer> newsBadges = new CopyOnWriteArrayList<>();
        /**
         * volatile so the test thread polling in waitFor sees the flag set by the delivering
         * thread.
         */
        volatile boolean history;

        @Message(type = "messages_info_list")
        public void history(List<MessageInfo> list) {
            // Only records that the history arrived; the list itself is not kept.
            history = true;
        }

        @Message(type = "message_info")
        public void message(MessageInfo info) {
            messages.add(info);
        }

        @Message(type = "flash_notification")
        public void flash(Object notification) {
            // Typed Object; notices() later casts each entry to FlashNotification.
            flashes.add(notification);
        }

        @Message(type = "unread_news_badges")
        public void newsBadge(Integer count) {
            newsBadges.add(count);
        }

        final List<Integer> chatBadges = new CopyOnWriteArrayList<>();

        @Message(type = "unread_chat_badges")
        public void chatBadge(Integer count) {
            chatBadges.add(count);
        }
    }

    /** A second chat user speaking the wire protocol over a plain socket. */
    private static final class Peer implements AutoCloseable {
        final Socket socket = new Socket(System.getProperty("chat.host", "127.0.0.1"), 8081);
        final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

        Peer(String email, String token) throws Exception {
            // A 10-second read timeout makes next() throw instead of blocking the test forever
            // when an expected action never comes.
            socket.setSoTimeout(10000);
            // Logs in with the session token from TestEnvironment.login; callers then read the
            // login-response.
            send(Map.of("action", "login-request", "email", email, "session", token));
        }

        void send(Object command) throws Exception {
            OutputStream out = socket.getOutputStream();
            out.write(MAPPER.writeValueAsBytes(command));
            out.flush();
        }

        /** The next object of that action, skipping others. */
        JsonNode next(String action) throws Exception {
            // Reads one line per object and loops until the action matches, dropping broadcasts of
            // other kinds; the only ways out are a match or an exception such as the read timeout.
            while (true) {
                JsonNode node = MAPPER.readTree(in.readLine());
                if (action.equals(node.path("action").asText())) {
                    return node;
                }
            }
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    @Test
    void chartsShowSixListsAndSidTopListCountsHits() throws Exception {
        TestEnvironment.login("charts@example.org");
        Parent charts = TestEnvironment.onFx(() -> ChartsController.inflate().getLeft());
        // Seven table views in the inflated charts pane, while SearchService reports six charts in
        // chartEntryOpensWithItsFiles.
        assertEquals(7, TestEnvironment.onFx(() -> charts.lookupAll(".table-view").size()));

        // Picks a release with exactly one .sid file, so a hit with that file and a hit without a
        // file refer to the same tune.
        Catalogue.Release tune = TestEnvironment.backend().catalogue.withSids(2).stream()
                .filter(r -> r.files.keySet().stream().filter(f -> f.endsWith(".sid")).count() == 1).findFirst().orElseThrow();
        String sid = tune.files.keySet().stream().filter(f -> f.endsWith(".sid")).findFirst().orElseThrow();
        // Compared as a difference, so hits the backend already holds for this tune do not matter.
        int before = hits(tune.id);
        PlaylistService.getInstance().registerHit(new SidifyTrack(tune.id, tune.category, sid));
        // Played from Charts, a release's only tune is registered without its file.
        PlaylistService.getInstance().registerHit(new SidifyTrack(tune.id, tune.category, null));
        // before + 2: both registrations count toward the same item, one with the file and one
        // without.
        assertTrue(TestEnvironment.waitFor(() -> hits(tune.id) == before + 2, 5));
        // The two hits fold into one chart row for the item rather than one row per file variant.
        assertEquals(1, PlaylistService.getInstance().getCharts().stream().filter(c -> tune.id.equals(c.getItemId())).count(), "one row a tune");
        List<SidifyChartItem> top = PlaylistService.getInstance().getCharts();
        // Each neighbouring pair must be non-increasing in hits: 5, 5, 3 passes, while 3, 5 fails.
        for (int i = 1; i < top.size(); i++) {
            assertTrue(top.get(i - 1).getHits() >= top.get(i).getHits(), "most played first");
        }
    }

    private static int hits(String itemId) {
        // Sums hits over all rows of the item, so it returns 0 when the item is not charted at
        // all.
        return PlaylistService.getInstance().getCharts().stream().filter(c -> itemId.equals(c.getItemId()))
                .mapToInt(SidifyChartItem::getHits).sum();
    }

    @Test
    void chartEntryOpensWithItsFiles() throws Exception {
        TestEnvironment.login("charts@example.org");
        List<Chart> charts = SearchService.getInstance().getCharts();
        assertEquals(6, charts.size());
        // Opens the first entry of the first chart.
        SearchResultItem entry = charts.get(0).getEntries().get(0);
        ContentEntryContainer container = SearchService.getInstance().getSearchItems(entry.getItemId(), entry.getCategoryId());
        List<String> files = container.getContentEntry().stream().map(ContentEntry::getPathId).toList();
        // A List comparison, so the files must come back in the catalogue's order as well as with
        // the same names.
        assertEquals(List.copyOf(TestEnvironment.backend().catalogue.find(entry.getItemId()).files.keySet()), files);

        // The charts file view lays itself out again once shown, on the FX thread.
        TestEnvironment.mainArea();
        // Records, for each change of the pane's layoutX, whether that change happened on the FX
        // thread.
        List<Boolean> movedOnFxThread = new CopyOnWriteArrayList<>();
        TestEnvironment.onFx(() -> {
            FileViewerSearchController view = FileViewerSearchController.inflateSearch().getRight();
            // Reaches the private pane by reflection. Setting layoutX to -1 first means the later
            // relayout is a real change that the listener sees.
            Field pane = FileViewerSearchController.class.getDeclaredField("pane");
            pane.setAccessible(true);
            ((Pane) pane.get(view)).setLayoutX(-1);
            ((Pane) pane.get(view)).layoutXProperty().addListener((o, was, now) -> movedOnFxThread.add(Platform.isFxApplicationThread()));
            // Fills the view with the container and entry; ___init then causes the relayout that
            // the assertions wait for.
            view.___setFileViewerData(null, null, container, entry);
            view.___init();
            return null;
        });
        assertTrue(TestEnvironment.waitFor(() -> !movedOnFxThread.isEmpty(), 5));
        // Exactly one move, made on the FX thread; a second move or a move from a worker thread
        // fails the equality.
        assertEquals(List.of(true), movedOnFxThread);
    }

    @Test
    void chatReadsSendsAndReceivesBetweenTwoUsers() throws Exception {
        // The peer's token is kept for its socket login, and the program's session ends as
        // chatter, whose id marks its own broadcasts.
        String peerToken = TestEnvironment.login("chatpeer@example.org");
        TestEnvironment.login("chatter@example.org");
        Long me = UserService.getInstance().getUser().getId();
        Listener listener = new Listener();
        MessagingService.getInstance().register(listener);
        // Created here, then deregistered and shut down in finally.
        ChatService chat = new ChatService();
        try (Peer peer = new Peer("chatpeer@example.org", peerToken)) {
            // validated true means the chat server accepted the peer's email and token.
            assertTrue(peer.next("login-response").path("validated").asBoolean());
            // Waits for the program's history so its chat session is up before anything is
            // published.
            assertTrue(TestEnvironment.waitFor(() -> listener.history, 10), "history after login");

            // An empty message is not sent: the peer's next broadcast is the real one.
            MessagingService.getInstance().publish("public_chat_message", "");
            MessagingService.getInstance().publish("public_chat_message", "hello from the program");
            // Chat services that earlier tests' programs left connected relay the same message as their users.
            JsonNode mine = peer.next("published-message-broadcast").path("messageInfo");
            // Skips broadcasts from other senders until one carries this program user's id.
            while (mine.path("id").asLong() != me.longValue()) {
                mine = peer.next("published-message-broadcast").path("messageInfo");
            }
            assertEquals("hello from the program", mine.path("message").asText());

            peer.send(Map.of("action", "publish-message-request", "messageInfo", Map.of("message", "hello from the peer")));
            // Requires a sender id other than this user's, so the program's own messages cannot
            // satisfy the check.
            assertTrue(TestEnvironment.waitFor(() -> listener.messages.stream()
                    .anyMatch(m -> "hello from the peer".equals(m.getMessageDecoded()) && !me.equals(m.getId())), 10));

            // The peer picks an avatar: its next message and the history of its earlier ones carry the new name.
            Long peerId = listener.messages.stream().filter(m -> "hello from the peer".equals(m.getMessageDecoded())).findFirst().orElseThrow().getId();
            // Uploads an avatar for the peer through the backend REST API, with the base64-encoded
            // file name in the path and the peer's email and token as headers; the three body
            // bytes are an arbitrary payload.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Support.getBackendServer() + "/leet/user/avatar/" + Support.base64Encode("peer.png")))
                    .header("email", "chatpeer@example.org").header("token", peerToken).PUT(HttpRequest.BodyPublishers.ofByteArray(new byte[] {1, 2, 3})).build(),
                    HttpResponse.BodyHandlers.discarding());
            // The avatar name the backend now reports for the peer, read through the program's
            // UserService.
            String avatar = UserService.getInstance().getAvatarImageName(peerId);
            peer.send(Map.of("action", "publish-message-request", "messageInfo", Map.of("message", "with an avatar")));
            assertTrue(TestEnvironment.waitFor(() -> listener.messages.stream()
                    .anyMatch(m -> "with an avatar".equals(m.getMessageDecoded()) && avatar.equals(m.getAvatarName())), 10));
            // A second connection of the same peer receives the history broadcast, and each of the
            // peer's entries in it must carry the new avatar name.
            try (Peer later = new Peer("chatpeer@example.org", peerToken)) {
                for (JsonNode m : later.next("publish-message-history-broadcast").path("messagesInfo")) {
                    // Entries from other users are skipped.
                    if (m.path("id").asLong() == peerId) {
                        assertEquals(avatar, m.path("avatarName").asText());
                    }
                }
            }
        } finally {
            // Both are deregistered before shutdown so neither receives messages during later
            // tests.
            MessagingService.getInstance().deRegister(chat);
            MessagingService.getInstance().deRegister(listener);
            chat.shutdown();
        }
    }

    @Test
    void chatBadgeCountsAMessageFromAnotherUserWhileOnAnotherTab() throws Exception {
        String peerToken = TestEnvironment.login("badgepeer@example.org");
        TestEnvironment.login("badge@example.org");
        TestEnvironment.mainArea();
        // The read marker holds the newest id this user read in an earlier session of the chat server.
        FileUtils.writeStringToFile(new File(PathService.getInstance().getTmpFolder(), "latestReadChat.ctrl"), "5", StandardCharsets.UTF_8);
        // Marks main as the last active tab, so chat is not the tab in view when the peer's
        // message arrives.
        GlobalRepoService.getInstance().put("LAST_ACTIVE_TAB_FROM_BAR", "main");
        Listener listener = new Listener();
        MessagingService.getInstance().register(listener);
        // The controller is the right half of the pair and is deregistered in finally.
        Pair<Parent, Object> view = TestEnvironment.onFx(() -> ChatController.inflate());
        Object chat = view.getRight();
        ((ChatController) chat).refreshMessages(true);
        // The clear icon empties the input field without an error from its length limiter.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        TestEnvironment.onFx(() -> {
            // JavaFX hands exceptions thrown by change listeners to the current thread's
            // uncaught-exception handler instead of throwing them, so the handler is swapped to
            // collect them and then restored in finally.
            Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error));
            try {
                ((TextField) view.getLeft().lookup("#inputField")).setText("typed");
                ((ChatController) chat).resetField();
            } finally {
                Thread.currentThread().setUncaughtExceptionHandler(handler);
            }
            return null;
        });
        // Any collected errors are printed in the failure message.
        assertTrue(errors.isEmpty(), errors.toString());
        try (Peer peer = new Peer("badgepeer@example.org", peerToken)) {
            peer.next("login-response");
            assertTrue(TestEnvironment.waitFor(() -> listener.history, 10));
            peer.send(Map.of("action", "publish-message-request", "messageInfo", Map.of("message", "did you see this?")));
            // One message from another user must publish a chat badge of 1.
            assertTrue(TestEnvironment.waitFor(() -> listener.chatBadges.contains(1), 10), "Chat (1)");
        } finally {
            // The ChatController is removed as well as the listener, so the inflated view stops
            // receiving chat traffic.
            MessagingService.getInstance().deRegister(chat);
            MessagingService.getInstance().deRegister(listener);
        }
    }

    @Test
    void liveNoticesShowLoginsAndRecountNewsBadge() throws Exception {
        String peerToken = TestEnvironment.login("noticepeer@example.org");
        // Preferences > General of two more users: one does not broadcast its login, one is anonymous.
        String quietToken = TestEnvironment.login("quiet@example.org");
        // Applies to quiet, the user just logged in, and storeSettings saves it; the same pattern
        // makes hidden anonymous below.
        UserService.getInstance().getSettings().setBroadcastLogin(false);
        UserService.getInstance().storeSettings();
        String anonymousToken = TestEnvironment.login("hidden@example.org");
        UserService.getInstance().getSettings().setAnonymous(true);
        UserService.getInstance().storeSettings();
        // The admin logs in last, so the program's session belongs to the admin and its token
        // authorizes the news PUT.
        String adminToken = TestEnvironment.login("admin@example.org");
        Listener listener = new Listener();
        MessagingService.getInstance().register(listener);
        ChatService chat = new ChatService();
        Long added = null;
        try {
            assertTrue(TestEnvironment.waitFor(() -> listener.history, 10));
            try (Peer peer = new Peer("noticepeer@example.org", peerToken)) {
                peer.next("login-response");
                // The peer's login must show up as an online notice.
                assertTrue(TestEnvironment.waitFor(() -> notices(listener).contains("noticepeer is online"), 10), "online notice");
            }
            // Both log in while the listener is active. The anonymous user may appear only as
            // Anonymous, and neither the quiet name nor the hidden name may appear in any notice.
            try (Peer quiet = new Peer("quiet@example.org", quietToken); Peer anonymous = new Peer("hidden@example.org", anonymousToken)) {
                quiet.next("login-response");
                anonymous.next("login-response");
                assertTrue(TestEnvironment.waitFor(() -> notices(listener).contains("Anonymous is online"), 10), "anonymous notice");
                assertFalse(notices(listener).stream().anyMatch(n -> n.contains("quiet") || n.contains("hidden")), notices(listener).toString());
            }
            // News changes elsewhere (not through this client's cache): the pushed news-request recounts the badge.
            int visible = NewsService.getInstance().getNewsItems(true).size();
            // Deleting the read marker makes every visible item unread, so the expected badge is
            // the visible count plus the new item: for example, 3 visible items give an expected
            // badge of 4.
            new File(PathService.getInstance().getTmpFolder(), "latestReadNews.ctrl").delete();
            // Cleared so only badges published after the change are counted.
            listener.newsBadges.clear();
            HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Support.getBackendServer() + "/leet/news"))
                    .header("email", "admin@example.org").header("token", adminToken).header("Content-Type", "application/json")
                    .PUT(HttpRequest.BodyPublishers.ofString(MAPPER.writeValueAsString(newsItem("Live notice", "Y")))).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The created item's id is kept so finally can delete it even if the badge wait fails.
            added = MAPPER.readTree(put.body()).path("id").asLong();
            assertTrue(TestEnvironment.waitFor(() -> listener.newsBadges.contains(visible + 1), 10), "news badge");
        } finally {
            // added stays null when the PUT was never reached, and then nothing is deleted.
            if (added != null) {
                NewsService.getInstance().deleteNewsItem(added);
            }
            MessagingService.getInstance().deRegister(chat);
            MessagingService.getInstance().deRegister(listener);
            chat.shutdown();
        }
    }

    private static List<String> notices(Listener listener) {
        // Builds each notice's text by calling its producer; an entry that is not a
        // FlashNotification throws ClassCastException here.
        return listener.flashes.stream().map(n -> ((FlashNotification) n).getFlashNotificationInfoProducer().call().getText()).toList();
    }

    /**
     * A minimal item; visible takes the "Y"/"N" flag that the news tests filter on.
     */
    private static NewsItem newsItem(String header, String visible) {
        NewsItem item = new NewsItem();
        item.setHeader(header);
        item.setIngress("ingress");
        item.setText("text");
        item.setVisible(visible);
        item.setImagePosition("LEFT");
        item.setImageScaling("N");
        return item;
    }

    @Test
    void newsListsVisibleItemsNewestFirstAndReadingClearsBadge() throws Exception {
        TestEnvironment.login("news@example.org");
        Listener listener = new Listener();
        MessagingService.getInstance().register(listener);
        try {
            List<NewsItem> news = NewsService.getInstance().getNewsItems(true);
            assertFalse(news.isEmpty());
            // Only items marked Y, in any case, may come back from getNewsItems(true).
            assertTrue(news.stream().allMatch(n -> "Y".equalsIgnoreCase(n.getVisible())));
            for (int i = 1; i < news.size(); i++) {
                // Strictly falling sortOrder, so two items with equal order fail.
                assertTrue(news.get(i - 1).getSortOrder() > news.get(i).getSortOrder());
            }
            listener.newsBadges.clear();
            // Reading must publish a badge of 0.
            NewsService.getInstance().resetUnread();
            assertTrue(TestEnvironment.waitFor(() -> listener.newsBadges.contains(0), 5));
        } finally {
            MessagingService.getInstance().deRegister(listener);
        }
    }

    @Test
    void adminCreatesHidesMovesAndDeletesNewsOthersMayNot() throws Exception {
        TestEnvironment.login("newsreader@example.org");
        // A non-admin user is refused the full list, which includes hidden items.
        assertThrows(Exception.class, () -> NewsService.getInstance().getAllNewsItems());

        TestEnvironment.login("admin@example.org");
        NewsService news = NewsService.getInstance();
        NewsItem shown = news.createNewsItem(newsItem("Admin shown", "Y"));
        NewsItem hidden = news.createNewsItem(newsItem("Admin hidden", "N"));
        try {
            assertTrue(news.getAllNewsItems().stream().anyMatch(n -> hidden.getId().equals(n.getId())));
            // The hidden item is in the admin list but not in the reader's list.
            assertTrue(news.getNewsItems(true).stream().noneMatch(n -> hidden.getId().equals(n.getId())), "hidden is not read");

            news.uploadImage(shown.getId(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
            // Four bytes uploaded, four bytes read back.
            assertEquals(4, news.getNewsImage(shown.getId()).length);

            // Dragging the older item onto the newer one puts it above.
            news.moveNewsItem(shown, hidden, true);
            List<Long> order = news.getAllNewsItems().stream().map(NewsItem::getId).toList();
            // shown was created first, and after the move it must come before hidden in the admin
            // order.
            assertTrue(order.indexOf(shown.getId()) < order.indexOf(hidden.getId()));
        } finally {
            // Both items are deleted in finally, and the last assertion checks that neither
            // remains.
            news.deleteNewsItem(shown.getId());
            news.deleteNewsItem(hidden.getId());
        }
        assertTrue(news.getAllNewsItems().stream().noneMatch(n -> shown.getId().equals(n.getId()) || hidden.getId().equals(n.getId())));
    }
}
