package se.draletro.assembly64.service;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;

import javafx.scene.image.Image;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.NewsItem;
import se.draletro.assembly64.util.ExecutorUtil;

/**
 * Singleton that caches the backend news list and stores each news image on disk under the images
 * folder.
 */
public class NewsService {
    private static final Logger logger = LoggerFactory.getLogger(NewsService.class);
    private static NewsService instance = new NewsService();
    private List<NewsItem> newsItems;
    private PathService pathService = PathService.getInstance();
    /**
     * Holds the highest news id the user has read, as plain text.
     */
    private File latestNewsHolder = new File(pathService.getTmpFolder() + "/latestReadNews.ctrl");

    private NewsService() {
    }

    public static NewsService getInstance() {
        return instance;
    }

    /**
     * Forces a refetch, then publishes "reload_news" so listeners redraw.
     */
    public void reload() {
        getNewsItems(true);
        MessagingService.getInstance().publish("reload_news", Boolean.FALSE);
    }

    public List<NewsItem> getNewsItems() {
        return getNewsItems(false);
    }

    /**
     * Fetches the full list and replaces the cached one. No badge is pushed on this path.
     */
    public List<NewsItem> getAllNewsItems() {
        return getNewsItems(false, true);
    }

    public List<NewsItem> getNewsItems(boolean refresh) {
        return getNewsItems(refresh, false);
    }

    /**
     * With no marker file, every item counts as unread. Otherwise only ids above the stored one
     * count: stored 12 with ids 10..15 gives 3. An unreadable marker is deleted, so the next push
     * counts all items.
     */
    public void pushNewsBadge() {
        ExecutorUtil.executeAsync(() -> {
            List<NewsItem> newsItems = getNewsItems();
            if (!latestNewsHolder.exists()) {
                MessagingService.getInstance().publish("unread_news_badges", Integer.valueOf(newsItems.size()));
            } else {
                try {
                    int latestRead = Integer.valueOf(FileUtils.readFileToString(latestNewsHolder));
                    MessagingService.getInstance().publish("unread_news_badges", Integer.valueOf((int) newsItems.stream().filter(item -> item.getId() > latestRead).count()));
                } catch (Exception e) {
                    latestNewsHolder.delete();
                    logger.error("Unable to read latest newsid", e);
                }
            }
        });
    }

    /**
     * Requires a loaded, non-empty list. Without one, get() or the stream fails before anything is
     * written.
     */
    public void resetUnread() {
        Long maxNewsId = newsItems.stream().max(Comparator.comparing(NewsItem::getId)).map(NewsItem::getId).get();
        ExecutorUtil.executeSilently(() -> FileUtils.writeStringToFile(latestNewsHolder, String.valueOf(maxNewsId)));
        pushNewsBadge();
    }

    /**
     * Synchronized so concurrent callers don't fetch twice. It refetches when nothing is cached,
     * on refresh, or whenever "all" is requested.
     */
    public synchronized List<NewsItem> getNewsItems(boolean refresh, boolean all) {
        if (newsItems == null || refresh || all) {
            if (all) {
                newsItems = Support.getClient().target(Support.getBackendServer()).path("leet").path("news").path("all").request()
                        .get(new GenericType<List<NewsItem>>() {
                        });
            } else {
                newsItems = Support.getClient().target(Support.getBackendServer()).path("leet").path("news").request().get(new GenericType<List<NewsItem>>() {
                });
                pushNewsBadge();
            }
        }
        String imagesFolderAsString = PathService.getInstance().getImagesFolderAsString();
        newsItems.forEach(item -> {
            // The image version is part of the file name, so a new version is fetched into a new
            // file. Files for older versions stay on disk.
            File storedNewsImage = new File(imagesFolderAsString + "news_" + item.getId() + "_" + item.getImageVersion() + ".png");
            if (!storedNewsImage.exists()) {
                byte[] data = getNewsImage(item.getId());
                // A null or empty response stores nothing, and the item keeps no image.
                if (data != null && data.length > 0) {
                    try {
                        FileUtils.writeByteArrayToFile(storedNewsImage, data);
                        logger.info("Retrieved and stored newsimage {}", storedNewsImage.getAbsolutePath());
                    } catch (Exception e) {
                        logger.error("Unable to store {}", storedNewsImage.getAbsolutePath(), e);
                    }
                }
            }
            if (storedNewsImage.exists()) {
                try (InputStream in = FileUtils.openInputStream(storedNewsImage)) {
                    item.setImage(new Image(in));
                } catch (IOException ioe) {
                    logger.error("Unable to load {}", storedNewsImage.getAbsolutePath(), ioe);
                }
            }
        });
        return newsItems;
    }

    public NewsItem getNewsItem(Long id) {
        // Throws NoSuchElementException when no cached item has this id.
        return getNewsItems().stream().filter(item -> id.equals(item.getId())).findFirst().get();
    }

    public NewsItem createNewsItem(NewsItem newsitem) {
        // Clears the cache so the next read refetches and includes the new item.
        newsItems = null;
        return Support.getClient().target(Support.getBackendServer()).path("leet").path("news").request().put(Entity.json(newsitem)).readEntity(NewsItem.class);
    }

    public void uploadImage(Long id, byte[] data) {
        Response response = Support.getClient().target(Support.getBackendServer()).path("leet").path("news").path("image")
                .path(String.valueOf(id)).request().post(Entity.entity(data, "application/octet-stream"));
        if (!response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            throw new RuntimeException("unable to store avatar");
        }
    }

    /**
     * Returns null when the response body can't be read.
     */
    public byte[] getNewsImage(Long id) {
        Response response = Support.getClient().target(Support.getBackendServer()).path("leet").path("news").path("image")
                .path(String.valueOf(id)).request().get();
        try {
            return IOUtils.toByteArray(response.readEntity(InputStream.class));
        } catch (Exception e) {
            logger.error("Unable to get image", e);
            return null;
        }
    }

    public void deleteNewsItem(Long id) {
        Support.getClient().target(Support.getBackendServer()).path("leet").path("news").path(String.valueOf(id)).request().delete();
    }

    public void moveNewsItem(NewsItem source, NewsItem target, boolean moveUp) {
        // The last path segment encodes direction: "y" moves up, "n" moves down.
        Support.getClient().target(Support.getBackendServer()).path("leet").path("news").path("move").path(String.valueOf(source.getId())).path(String.valueOf(target.getId())).path(moveUp ? "y" : "n").request().post(Entity.json(""));
    }
}
