/*
 * Opens the application's image-based help guides, one public method per topic, each passing
 * GenericGuideController.openGuide the primary stage, a window title, an optional key and one or
 * two suppliers. The first supplier yields the page images, loaded by file name through
 * ImageResolveService, and the welcome guide adds a second supplier of clickable GuideLink
 * entries. The suppliers are lambdas, so no image is fetched here until the controller invokes
 * them. The stage is read only once, when the lazily created singleton is first requested, so
 * GlobalRepoService must already hold it by then.
 */
package se.draletro.assembly64.service;

import java.util.Arrays;

import javafx.stage.Stage;

import se.draletro.assembly64.fx.GenericGuideController;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.model.GuideLink;

public class GuideService {

    /**
     * Shared invite address, used as the target of both the QR-code image link and the text link
     * in the welcome guide, so changing it here updates both.
     */
    public static final String DISCORD_LINK = "https://discord.gg/ExampleInvite";

    /**
     * Captured in the constructor and never refreshed, so a stage set in GlobalRepoService after
     * the first getInstance call is not seen here.
     */
    private Stage primaryStage;
    private static GuideService guideService;

    private GuideService() {
        primaryStage = GlobalRepoService.getInstance().getPrimaryStage();
    }

    /**
     * Creates the instance on the first call and returns that same one on every later call; the
     * check-then-create step holds no lock.
     */
    public static GuideService getInstance() {
        if (guideService == null) {
            guideService = new GuideService();
        }
        return guideService;
    }

    /**
     * With forceDisplay true, null replaces the visited key, so the controller receives no key for
     * this call; with false it receives this guide's own key. Every open method here follows the
     * same pattern, each with a distinct key string.
     */
    public void openWelcomeGuide(boolean forceDisplay) {
        GenericGuideController.openGuide(primaryStage, "Getting started",
                forceDisplay ? null : "guide_welcomeVisited",
                () -> {
                    // Pages are listed in file-name order, page 1 through page 5.
                    return Arrays.asList(
                            ImageResolveService.getInstance().getImage("guide-welcome-page-1.png"),
                            ImageResolveService.getInstance().getImage("guide-welcome-page-2.png"),
                            ImageResolveService.getInstance().getImage("guide-welcome-page-3.png"),
                            ImageResolveService.getInstance().getImage("guide-welcome-page-4.png"),
                            ImageResolveService.getInstance().getImage("guide-welcome-page-5.png")
                    );
                }, () -> {
                    // Both links share the same target, one as a clickable QR-code image and one
                    // as text; the leading GuideLink argument and the coordinate pairs are passed
                    // to the controller as given.
                    return Arrays.asList(
                            GuideLink.ofImageLink(5,
                                    ImageResolveService.getInstance().getImage("guide-discord-qrcode.png"), DISCORD_LINK, 325, 300),
                            GuideLink.ofLink(5, "Take me to Discord!", DISCORD_LINK, 317, 465)
                    );
                });
    }

    /**
     * Fourteen pages, the longest guide, and unlike the welcome guide it passes no link supplier.
     */
    public void openAqlGuide(boolean forceDisplay) {
        GenericGuideController.openGuide(primaryStage, "AQL Guide",
                forceDisplay ? null : "guide_aqlVisited",
                () -> {
                    return Arrays.asList(
                            ImageResolveService.getInstance().getImage("guide-aql-page-1.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-2.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-3.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-4.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-5.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-6.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-7.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-8.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-9.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-10.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-11.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-12.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-13.png"),
                            ImageResolveService.getInstance().getImage("guide-aql-page-14.png")
                    );
                });
    }

    /**
     * Single-page guide; the same one-image pattern repeats for each remaining guide below.
     */
    public void openFoldersGuide(boolean forceDisplay) {
        GenericGuideController.openGuide(primaryStage, "Folders",
                forceDisplay ? null : "guide_foldersVisited",
                () -> {
                    return Arrays.asList(
                            ImageResolveService.getInstance().getImage("guide-folders-page-1.png")
                    );
                });
    }

    public void openEmulatorsGuide(boolean forceDisplay) {
        GenericGuideController.openGuide(primaryStage, "Emulators",
                forceDisplay ? null : "guide_emulatorsVisited",
                () -> {
                    return Arrays.asList(
                            ImageResolveService.getInstance().getImage("guide-emulators-page-1.png")
                    );
                });
    }

    public void openDevicesGuide(boolean forceDisplay) {
        GenericGuideController.openGuide(primaryStage, "Devices",
                forceDisplay ? null : "guide_deviceVisited",
                () -> {
                    return Arrays.asList(
                            ImageResolveService.getInstance().getImage("guide-devices-page-1.png")
                    );
                });
    }

    public void openFavouritesGuide(boolean forceDisplay) {
        GenericGuideController.openGuide(primaryStage, "Favourites",
                forceDisplay ? null : "guide_favouritesVisited",
                () -> {
                    return Arrays.asList(
                            ImageResolveService.getInstance().getImage("guide-favourites-page-1.png")
                    );
                });
    }

    public void openPublicCollectionsGuide(boolean forceDisplay) {
        GenericGuideController.openGuide(primaryStage, "Public Collections",
                forceDisplay ? null : "guide_pubCollectionsVisited",
                () -> {
                    return Arrays.asList(
                            ImageResolveService.getInstance().getImage("guide-public-collections-page-1.png")
                    );
                });
    }

    /**
     * Unlike the other keys, this one ends in a digit, and it must be passed exactly as written
     * because any change makes it a different key.
     */
    public void openLatestReleasesGuide(boolean forceDisplay) {
        GenericGuideController.openGuide(primaryStage, "Latest Releases",
                forceDisplay ? null : "guide_latestRelVisited2",
                () -> {
                    return Arrays.asList(
                            ImageResolveService.getInstance().getImage("guide-latest-releases-page-1.png")
                    );
                });
    }

}
