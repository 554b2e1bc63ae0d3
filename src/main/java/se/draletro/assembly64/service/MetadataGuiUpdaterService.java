/*
 * Fills detail labels and image views with resolved metadata without resolving on the JavaFX
 * thread. Callers queue a ContentMetaDataUpdateFields request with
 * resolveAndPopulateMetadataFields. Worker threads take requests, call MetadataService.resolve and
 * push label changes through Platform.runLater, then show either a single faded-in image or a
 * repeating slideshow that loopImages drives on the shared loopScheduler. The draining instance
 * runs one worker and keeps only the newest queued request; the non-draining instance runs five
 * workers and handles every request. Each instance tracks its slideshow futures in
 * launchedScheduledFuture, and starting a new slideshow cancels all earlier ones.
 */
package se.draletro.assembly64.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.fx.images.ImageResolveService;
import se.draletro.assembly64.fx.mdresolve.Metadata;
import se.draletro.assembly64.fx.mdresolve.MetadataService;
import se.draletro.assembly64.model.ContentKey;
import se.draletro.assembly64.model.ContentMetaDataUpdateFields;
import se.draletro.assembly64.model.NonReturningTask;
import se.draletro.assembly64.model.ObjectContainer;
import se.draletro.assembly64.model.ReturningTask;
import se.draletro.assembly64.model.TargetAndPath;
import se.draletro.assembly64.util.ExecutorUtil;
import se.draletro.assembly64.util.GuiUtils2;

public class MetadataGuiUpdaterService {

    private static Logger LOGGER = LoggerFactory.getLogger(MetadataGuiUpdaterService.class);

    /**
     * Both singletons are built during class initialisation, so the workers of both start as soon
     * as either instance is first asked for.
     */
    private static final MetadataGuiUpdaterService instance = new MetadataGuiUpdaterService(true);

    private static final MetadataGuiUpdaterService nonDrainingInstance = new MetadataGuiUpdaterService(false);

    /**
     * One thread serves slideshow ticks for both instances; each tick hands image fetches and
     * fades to other threads, so a slow download does not hold it up.
     */
    private static final ScheduledExecutorService loopScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Futures of running slideshows; being listed here is what wasCancelled checks, and every
     * access is synchronized on the list itself.
     */
    private List<ScheduledFuture> launchedScheduledFuture;

    /**
     * True for the single-worker instance that drops superseded requests, false for the
     * five-worker instance that processes all of them.
     */
    private boolean draining;

    private BlockingQueue<ContentMetaDataUpdateFields> workQueue;
    private List<Worker> workers;

    private MetadataGuiUpdaterService(boolean draining) {
        this.draining = draining;
        this.launchedScheduledFuture = new ArrayList<>();
        this.workQueue = new LinkedBlockingQueue<>();
        this.workers = new ArrayList<Worker>();

        // Workers run on Support.getExecutor and loop forever; the draining instance gets one, so
        // its requests are handled strictly one at a time.
        if (draining) {
            final Worker worker = new Worker();
            Support.getExecutor().execute(worker);
        } else {
            for (int i = 0; i < 5; i++) {
                final Worker worker = new Worker();
                Support.getExecutor().execute(worker);
            }
        }
    }

    public static MetadataGuiUpdaterService getInstance() {
        return getInstance(true);
    }

    public static MetadataGuiUpdaterService getInstance(boolean draining) {
        return draining ? instance : nonDrainingInstance;
    }

    /**
     * The image is set and the 0.8 s fade from opacity 0 to 1 is played on the FX thread.
     */
    private static void fadeUpImage(ImageView imageView, Image image) {
        final FadeTransition fadeInTransition = new FadeTransition(Duration.seconds(0.8), imageView);
        fadeInTransition.setFromValue(0.0);
        fadeInTransition.setToValue(1.0);
        Platform.runLater(() -> {
            imageView.setImage(image);
            fadeInTransition.play();
        });
    }

    /**
     * Interrupts the slideshow future and drops it from the list, which makes wasCancelled true
     * for it, so a fade-out task already waiting stops before it plays.
     */
    public void cancelScheduledFuture(ScheduledFuture scheduledFuture) {
        synchronized (launchedScheduledFuture) {
            scheduledFuture.cancel(true);
            launchedScheduledFuture.remove(scheduledFuture);
        }
    }

    /**
     * A future counts as cancelled once it is no longer listed, whether cancelScheduledFuture
     * removed it or addScheduledFuture cleared it when a newer slideshow started.
     */
    private boolean wasCancelled(ScheduledFuture future) {
        synchronized (launchedScheduledFuture) {
            return !launchedScheduledFuture.contains(future);
        }
    }

    /**
     * Shorthand for the overload without a postHook; the request is only queued, so the labels
     * change later, on the FX thread.
     */
    public void resolveAndPopulateMetadataFields(ContentKey contentKey, Label releaseName, Label eventName, Label date, Label group, Label rating, Label place, Label partOfCollection, Label partOfCollectionLabel, ImageView contentSourceImageView, ObjectContainer<String> toSiteContainer, Button toSiteButton, ImageView loopableImages, ObjectContainer<ScheduledFuture> scheduledFutureObjectContainer) {
        resolveAndPopulateMetadataFields(contentKey, releaseName, eventName, date, group, rating, place, partOfCollection, partOfCollectionLabel, contentSourceImageView, toSiteContainer, toSiteButton, loopableImages, scheduledFutureObjectContainer, null);
    }

    public void resolveAndPopulateMetadataFields(ContentKey contentKey, Label releaseName, Label eventName, Label date, Label group, Label rating, Label place, Label partOfCollection, Label partOfCollectionLabel, ImageView contentSourceImageView, ObjectContainer<String> toSiteContainer, Button toSiteButton, ImageView loopableImages, ObjectContainer<ScheduledFuture> scheduledFutureObjectContainer, Runnable postHook) {
        workQueue.offer(new ContentMetaDataUpdateFields(contentKey, releaseName, eventName, date, group, rating, place, partOfCollection, partOfCollectionLabel, contentSourceImageView, toSiteContainer, toSiteButton, loopableImages, scheduledFutureObjectContainer, postHook));
    }

    /**
     * Variant that also passes the caption labels for event, date, group, rating and place, so the
     * worker can hide each value together with its caption.
     */
    public void resolveAndPopulateMetadataFields(ContentKey contentKey, Label releaseName, Label eventName, Label date, Label group, Label rating, Label place, Label eventNameLabel, Label dateLabel, Label groupLabel, Label ratingLabel, Label placeLabel, Label partOfCollection, Label partOfCollectionLabel, ImageView contentSourceImageView, ObjectContainer<String> toSiteContainer, Button toSiteButton, ImageView loopableImages, ObjectContainer<ScheduledFuture> scheduledFutureObjectContainer, Runnable postHook) {
        workQueue.offer(new ContentMetaDataUpdateFields(contentKey, releaseName, eventName, date, group, rating, place, eventNameLabel, dateLabel, groupLabel, ratingLabel, placeLabel, partOfCollection, partOfCollectionLabel, contentSourceImageView, toSiteContainer, toSiteButton, loopableImages, scheduledFutureObjectContainer, postHook));
    }

    /**
     * Blocks for up to one hour; a timeout or an interrupt yields null, and the worker simply
     * calls again.
     */
    private ContentMetaDataUpdateFields getAndDrainQueue() {
        ContentMetaDataUpdateFields entry = null;
        try {
            entry = workQueue.poll(1, TimeUnit.HOURS); //TODO VERY LONG
        } catch (Exception e) {
        }
        if (entry != null) {
            // In draining mode, with A, B and C queued, A is polled, [B, C] is drained and C is
            // returned, while A and B are dropped.
            if (!draining) {
                return entry;
            } else {
                List<ContentMetaDataUpdateFields> collection = new ArrayList<>();
                workQueue.drainTo(collection);
                if (collection.size() == 0) {
                    return entry;
                } else {
                    return collection.get(collection.size() - 1); //Using newest in batch
                }
            }
        }
        return null;
    }

    /**
     * Starts a slideshow over images and returns its future so the caller can cancel it. Each
     * Image is cached in imgObjs by index after its first fetch, so later rounds reuse it without
     * another download.
     */
    private ScheduledFuture loopImages(ImageView imageView, Set<TargetAndPath> images) {
        final ObjectContainer<ScheduledFuture> scheduledFutureObjectContainer = new ObjectContainer<>();
        final TargetAndPath[] imgs = images.toArray(new TargetAndPath[0]);
        final Image[] imgObjs = new Image[imgs.length];

        final AtomicInteger ctr = new AtomicInteger();

        final FadeTransition fadeInTransition = new FadeTransition(Duration.seconds(0.8), imageView);
        fadeInTransition.setFromValue(0.0);
        fadeInTransition.setToValue(1.0);

        Runnable r = () -> {
            // The counter advances before an image is shown and wraps at the last index: with 3
            // images the ticks show indexes 1, 2, 0, 1, so index 0 first appears on the third
            // tick.
            if (ctr.get() == imgs.length - 1) {
                ctr.set(0);
            } else {
                ctr.incrementAndGet();
            }

            // An image not yet cached is fetched on another thread and shown when it arrives; a
            // cached one is shown straight away.
            if (imgObjs[ctr.get()] == null) {
                ReturningTask<Void> fetchImageTask = () -> {
                    Image image = new Image(ExternalImageService.getInstance().getImage(imgs[ctr.get()]));
                    imgObjs[ctr.get()] = image;
                    Platform.runLater(() -> imageView.setImage(image));
                    return null;
                };
                ExecutorUtil.executeAsync(fetchImageTask);
            } else {
                Image image = imgObjs[ctr.get()];
                Platform.runLater(() -> imageView.setImage(image));
            }

            // Checked after the image is set, so a cancelled slideshow starts no further fade
            // cycle.
            if (wasCancelled(scheduledFutureObjectContainer.getPayload())) {
                return;
            }

            // Each cycle fades in over 0.8 s, holds for 3 s, then fades out over 0.8 s and clears
            // the image, 4.6 s in all, which fits inside the 5000 ms tick period. The handler is
            // replaced on every tick.
            fadeInTransition.setOnFinished(eventHandler -> {
                ExecutorUtil.executeAsync(() -> {
                    Thread.sleep(3000);
                    if (wasCancelled(scheduledFutureObjectContainer.getPayload())) {
                        return;
                    }
                    // Fade out current
                    final FadeTransition fadeOutTransition = new FadeTransition(Duration.seconds(0.8), imageView);
                    fadeOutTransition.setOnFinished(event -> {
                        imageView.setImage(null);
                    });
                    fadeOutTransition.setFromValue(1.0);
                    fadeOutTransition.setToValue(0.0);
                    Platform.runLater(() -> fadeOutTransition.play());
                });
            });
            Platform.runLater(() -> fadeInTransition.play());
        };

        // Loops share one scheduler, and cancelling the returned future stops its ticks.
        final ScheduledFuture scheduledFuture = loopScheduler.scheduleAtFixedRate(r, 0l, 5000, TimeUnit.MILLISECONDS);
        // The tick reads the future from this container when it calls wasCancelled.
        scheduledFutureObjectContainer.setPayload(scheduledFuture);
        addScheduledFuture(scheduledFuture);
        return scheduledFuture;
    }

    /**
     * Keeps at most one slideshow per instance: any futures already listed are cancelled and
     * forgotten before the new one is added, so their ticks and pending fade-outs find themselves
     * cancelled.
     */
    private void addScheduledFuture(ScheduledFuture scheduledFuture) {
        synchronized (launchedScheduledFuture) {
            if (launchedScheduledFuture.size() > 0) {
                LOGGER.info("Clearing old futures!");
                launchedScheduledFuture.stream().forEach(item -> {
                    ExecutorUtil.executeSilently(() -> item.cancel(true));
                });
                launchedScheduledFuture.clear();
            }
            launchedScheduledFuture.add(scheduledFuture);
        }
    }

    private final class Worker implements Runnable {

        @Override
        public void run() {
            while (true) {
                try {
                    // In draining mode this is the newest queued request, not necessarily the
                    // oldest.
                    final ContentMetaDataUpdateFields entry = getAndDrainQueue();
                    if (entry != null) {
                        // Resolution runs on the worker thread, and only the resulting UI updates
                        // go to the FX thread.
                        Metadata metadata = MetadataService.getInstance().resolve(entry.getContentKey());
                        // If newer requests arrived while resolve ran, the draining worker
                        // discards this result and loops back to take the newest, so only the
                        // latest request updates the view.
                        if (workQueue.size() != 0 && draining) {
                            continue;
                        }
                        Platform.runLater(() -> {
                            // On a resolve error the value fields and captions are hidden, the
                            // release name and source image are cleared, the site button is
                            // hidden, and the postHook still runs, so the hook fires whether or
                            // not resolution succeeded.
                            if (metadata.isResolveError()) {
                                if (entry.getEventName() != null) {
                                    GuiUtils2.hide(entry.getEventName(), entry.getEventNameLabel());
                                }
                                Optional.ofNullable(entry.getReleaseName()).ifPresent(releaseName -> releaseName.setText(null));
                                GuiUtils2.hide(entry.getDate(), entry.getDateLabel(), entry.getGroup(), entry.getGroupLabel(), entry.getRating(), entry.getRatingLabel(), entry.getPlace(), entry.getPlaceLabel());
                                if (entry.getContentSourceImageView() != null) {
                                    entry.getContentSourceImageView().setImage(null);
                                }
                                if (entry.getToSiteButton() != null) {
                                    entry.getToSiteButton().setVisible(false);
                                }
                                if (entry.getPostHook() != null) {
                                    ExecutorUtil.executeSilently(() -> entry.getPostHook().run());
                                }
                                return;
                            }
                            if (entry.getEventName() != null) {
                                // The event name is shown only when both the event and its type
                                // are non-empty, passed through StringUtils.capitalize, so an
                                // event "x party" appears as "X party".
                                if (StringUtils.isNotEmpty(metadata.getEvent()) && StringUtils.isNotEmpty(metadata.getEventType())) {
                                    entry.getEventName().setText(StringUtils.capitalize(metadata.getEvent()));
                                    entry.getEventName().setVisible(true);
                                } else {
                                    entry.getEventName().setText(null);
                                    entry.getEventName().setVisible(false);
                                }
                            }

                            Optional.ofNullable(entry.getDate()).ifPresent(field -> {
                                if (StringUtils.isNotEmpty(metadata.getReleaseDate())) {
                                    GuiUtils2.setTextAndShow(metadata.getReleaseDate(), field);
                                } else {
                                    GuiUtils2.hide(field);
                                }
                            });

                            Optional.ofNullable(entry.getReleaseName()).ifPresent(field -> {
                                // Name and group need Support.isFieldResolved to be shown, while
                                // date, rating and place only need a non-empty string.
                                if (Support.isFieldResolved(metadata.getName())) {
                                    GuiUtils2.setTextAndShow(Support.formatSidTitle(metadata.getName()), field);
                                } else {
                                    GuiUtils2.hide(field);
                                }
                            });

                            Optional.ofNullable(entry.getGroup()).ifPresent(field -> {
                                if (Support.isFieldResolved(metadata.getGroup())) {
                                    GuiUtils2.setTextAndShow(StringUtils.capitalize(metadata.getGroup()), field);
                                } else {
                                    GuiUtils2.hide(field);
                                }
                            });

                            Optional.ofNullable(entry.getRating()).ifPresent(field -> {
                                if (StringUtils.isNotEmpty(metadata.getRating())) {
                                    GuiUtils2.setTextAndShow(metadata.getRating(), field);
                                } else {
                                    GuiUtils2.hide(field);
                                }
                            });

                            Optional.ofNullable(entry.getPlace()).ifPresent(field -> {
                                if (StringUtils.isNotEmpty(metadata.getPlace()) && entry.getPlace() != null) {
                                    // The place is shown with a hash prefix, so a place of 3
                                    // appears as #3.
                                    GuiUtils2.setTextAndShow("#" + metadata.getPlace(), field);
                                } else {
                                    GuiUtils2.hide(field);
                                }
                            });

                            Optional.ofNullable(entry.getPartOfCollection()).ifPresent(field -> {
                                // Collection membership comes from ContentCollectionService, not
                                // from the resolved metadata; a non-empty name list shows both the
                                // list and the Favourite caption, and an empty one hides both.
                                final String collectionNames = ContentCollectionService.getInstance().getContentCollectionNamesForId(entry.getContentKey().getItemId());
                                if (collectionNames.length() > 0) {
                                    GuiUtils2.setTextAndShow(collectionNames, field);
                                    GuiUtils2.setTextAndShow("Favourite", entry.getPartOfCollectionLabel());
                                } else {
                                    GuiUtils2.hide(field, entry.getPartOfCollectionLabel());
                                }
                            });

                            Optional.ofNullable(entry.getContentSourceImageView()).ifPresent(field -> {
                                // The source image is fetched from ImageResolveService on the FX
                                // thread; a failed fetch is logged and leaves the view visible
                                // with its previous image.
                                Optional.ofNullable(metadata.getSiteImage()).ifPresentOrElse(metaImg -> {
                                    GuiUtils2.visible(true, field);
                                    try {
                                        field.setImage(ImageResolveService.getInstance().getImage(metaImg));
                                    } catch (Exception e) {
                                        LOGGER.error("Unable to set image", e);
                                    }
                                }, () -> {
                                    GuiUtils2.hide(field);
                                });
                            });

                            Optional.ofNullable(entry.getToSiteContainer()).ifPresent(container -> {
                                // With a URL, the container receives it and the button is shown if
                                // there is one; with no URL the button is hidden and the container
                                // keeps its old value.
                                Optional.ofNullable(metadata.getUrl()).ifPresentOrElse(field -> {
                                    container.setPayload(metadata.getUrl());
                                    GuiUtils2.visible(entry.getToSiteButton() != null, entry.getToSiteButton());
                                }, () -> {
                                    GuiUtils2.hide(entry.getToSiteButton());
                                });
                            });

                            // Runs after every field update on the FX thread, wrapped in
                            // ExecutorUtil.executeSilently.
                            if (entry.getPostHook() != null) {
                                ExecutorUtil.executeSilently(() -> entry.getPostHook().run());
                            }
                        });

                        // Image handling happens on the worker thread, outside runLater. A single
                        // image, or any image list in non-draining mode, is shown once with a
                        // fade-in, so non-draining mode uses only the first of several images.
                        // Only the draining instance with more than one image starts a slideshow;
                        // with no images it fades in the no-preview image instead.
                        if (entry.getLoopableImages() != null) {
                            if (metadata.getImages().size() == 1 || !draining) {
                                try {
                                    NonReturningTask task2 = () -> {
                                        // With no images, or when loading the first one fails, the
                                        // no-content placeholder from ExternalImageService is
                                        // faded in; local targets load through
                                        // ImageResolveService, others through
                                        // ExternalImageService.
                                        if (metadata.getImages().size() > 0) {
                                            final TargetAndPath name = metadata.getImages().iterator().next();
                                            try {
                                                if (name.isLocalTarget()) {
                                                    fadeUpImage(entry.getLoopableImages(), ImageResolveService.getInstance().getImage(name.getTarget()));
                                                } else {
                                                    fadeUpImage(entry.getLoopableImages(), new Image(ExternalImageService.getInstance().getImage(name)));
                                                }
                                            } catch (Exception e) {
                                                fadeUpImage(entry.getLoopableImages(), new Image(ExternalImageService.getInstance().getImageNoContent()));
                                            }
                                        } else {
                                            fadeUpImage(entry.getLoopableImages(), new Image(ExternalImageService.getInstance().getImageNoContent()));
                                        }
                                    };
                                    // The load is handed to ExecutorUtil.executeAsyncWithRetry
                                    // rather than run inline.
                                    ExecutorUtil.executeAsyncWithRetry(task2);
                                } catch (Exception e) {
                                    entry.getLoopableImages().setImage(MetadataService.getInstance().getNoPreview());
                                }
                            } else {
                                if (metadata.getImages().size() > 1) {
                                    if (entry.getScheduledFutureObjectContainer() != null) {
                                        // The slideshow future is stored only when the request
                                        // supplied a container, and starting the slideshow cancels
                                        // any slideshow this instance had running.
                                        entry.getScheduledFutureObjectContainer().setPayload(loopImages(entry.getLoopableImages(), metadata.getImages()));
                                    }
                                } else {
                                    fadeUpImage(entry.getLoopableImages(), MetadataService.getInstance().getNoPreview());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure is printed and the worker loops again, so an error in one
                    // request does not stop the thread.
                    e.printStackTrace();
                }
            }
        }
    }
}
