// Starts the local replacements of the outside parties: backend, file host, chat server and the Ultimate device stand-in.
package stubs.servers;

import java.net.URI;

import stubs.servers.backend.Backend;
import stubs.servers.backend.FileHost;
import stubs.servers.chat.ChatServer;
import stubs.servers.ultimate.UltimateDevice;

public class LocalServers {

    private static Backend backend;

    public static void main(String[] args) throws Exception {
        startAll();
        Thread.currentThread().join();
    }

    /** Starts everything once on the addresses of the settings (DESIGN.md "Addresses"); later calls do nothing. */
    public static synchronized void startAll() throws Exception {
        if (backend != null) {
            return;
        }
        URI url = URI.create(System.getProperty("backend.url", "http://127.0.0.1:8080"));
        Backend b = new Backend();
        FileHost fileHost = new FileHost();
        fileHost.start(System.getProperty("fileserver.host", "127.0.0.1"), 21);
        b.start(url.getHost(), url.getPort() < 0 ? 80 : url.getPort(), fileHost);
        ChatServer chat = new ChatServer(b);
        chat.start(System.getProperty("chat.host", url.getHost()), 8081);
        b.onNewsChanged = chat::broadcastNewsRequest;
        b.onNewContent = chat::broadcastRefreshTree;
        new UltimateDevice().start(System.getProperty("u64.discovery.address", "127.0.0.2"));
        backend = b;
    }

    /** The running backend (null before startAll), so tests can reach its test hooks. */
    public static Backend backend() {
        return backend;
    }
}
