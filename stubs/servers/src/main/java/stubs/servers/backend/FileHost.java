// Local replacement of the artifact file host: an FTP server (Apache FtpServer) serving the artifact zips and their deltas.
package stubs.servers.backend;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

public class FileHost {

    private final Path root;
    private FtpServer server;

    public FileHost() throws Exception {
        root = Files.createTempDirectory("filehost");
        root.toFile().deleteOnExit();
    }

    /** Writes every category's full package and its deltas under baseDir (and baseDir/delta). */
    public synchronized void publish(Catalogue catalogue) throws Exception {
        for (Catalogue.Category c : catalogue.categories) {
            Path base = root.resolve(catalogue.artifactBaseDir(c).substring(1));
            Files.createDirectories(base.resolve("delta"));
            Files.write(base.resolve(catalogue.artifactFile(c)), Catalogue.zip(catalogue.packageEntries(c, null)));
            for (Integer v : catalogue.deltaVersions(c)) {
                Files.write(base.resolve("delta").resolve(catalogue.deltaFile(c, v)), Catalogue.zip(catalogue.packageEntries(c, v)));
            }
        }
    }

    public void start(String host, int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(host);
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        // Any login is accepted: the client's own user and password stand as they are.
        factory.setUserManager(new AbstractUserManager() {
            public User authenticate(Authentication auth) {
                String name = auth instanceof UsernamePasswordAuthentication u ? u.getUsername() : "anonymous";
                return getUserByName(name);
            }

            public User getUserByName(String name) {
                BaseUser user = new BaseUser();
                user.setName(name);
                user.setHomeDirectory(root.toString());
                user.setAuthorities(List.of(new ConcurrentLoginPermission(0, 0)));
                return user;
            }

            public String[] getAllUserNames() {
                return new String[0];
            }

            public void delete(String name) {
            }

            public void save(User user) {
            }

            public boolean doesExist(String name) {
                return true;
            }
        });
        server = factory.createServer();
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop();
        }
        org.apache.commons.io.FileUtils.deleteQuietly(new File(root.toString()));
    }
}
