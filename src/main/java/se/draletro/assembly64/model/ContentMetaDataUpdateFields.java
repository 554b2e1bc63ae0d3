/*
 * Bundles the JavaFX controls and shared holders that a metadata update needs for one ContentKey,
 * so a single object can be handed to the code that fills them. Value labels sit beside caption
 * labels that describe them, and image views, a site-link holder and button, a scheduled-future
 * holder and a post hook travel along. This class assigns fields only in its constructor. The
 * getters hand out the same instances, so callers change the shared controls directly.
 */
package se.draletro.assembly64.model;

import java.util.concurrent.ScheduledFuture;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

public class ContentMetaDataUpdateFields {
    ContentKey contentKey;
    Label releaseName;
    Label eventName;
    Label date;
    Label group;
    Label rating;
    Label place;

    Label eventNameLabel;
    Label dateLabel;
    Label groupLabel;
    Label ratingLabel;
    Label placeLabel;
    Label partOfCollection;
    Label partOfCollectionLabel;
    ImageView contentSourceImageView;
    /**
     * Shared String holder paired with toSiteButton. Because the container is shared, a value put
     * into it later is visible to every holder of the same container.
     */
    ObjectContainer<String> toSiteContainer;
    Button toSiteButton;
    ImageView loopableImages;
    /**
     * Holds a ScheduledFuture in a container the caller also keeps, so a task stored there after
     * construction can still be read or replaced through either reference.
     */
    ObjectContainer<ScheduledFuture> scheduledFutureObjectContainer;
    /**
     * Caller-supplied Runnable. Nothing in this class runs it; the consumer of these fields
     * decides when.
     */
    Runnable postHook;

    /**
     * Shorter form for views without caption labels. It passes null for the event, date, group,
     * rating and place captions, so those getters return null and consumers must check before use.
     */
    public ContentMetaDataUpdateFields(ContentKey contentKey, Label releaseName, Label eventName
            , Label date, Label group, Label rating, Label place, Label partOfCollection
            , Label partOfCollectionLabel, ImageView contentSourceImageView
            , ObjectContainer<String> toSiteContainer, Button toSiteButton, ImageView loopableImages
            , ObjectContainer<ScheduledFuture> scheduledFutureObjectContainer, Runnable postHook) {
        this(contentKey, releaseName, eventName, date, group, rating, place,
                null,null,null,null, null,
                partOfCollection, partOfCollectionLabel, contentSourceImageView, toSiteContainer, toSiteButton,
                loopableImages, scheduledFutureObjectContainer, postHook);
    }

    /**
     * Takes value labels first, then their captions in the same order (event, date, group, rating,
     * place), then the collection label pair. Swapping two arguments still compiles because they
     * are all Label, so positions must be kept exactly.
     */
    public ContentMetaDataUpdateFields(ContentKey contentKey
            , Label releaseName, Label eventName, Label date, Label group, Label rating, Label place
            , Label eventNameLabel, Label dateLabel, Label groupLabel, Label ratingLabel, Label placeLabel
            , Label partOfCollection
            , Label partOfCollectionLabel, ImageView contentSourceImageView
            , ObjectContainer<String> toSiteContainer, Button toSiteButton, ImageView loopableImages
            , ObjectContainer<ScheduledFuture> scheduledFutureObjectContainer, Runnable postHook) {
        this.contentKey = contentKey;
        this.releaseName = releaseName;
        this.eventName = eventName;
        this.eventNameLabel = eventNameLabel;

        this.date = date;
        this.dateLabel = dateLabel;
        this.group = group;
        this.groupLabel = groupLabel;

        this.rating = rating;
        this.ratingLabel = ratingLabel;

        this.place = place;
        this.partOfCollection = partOfCollection;
        this.partOfCollectionLabel = partOfCollectionLabel;
        this.placeLabel = placeLabel;

        this.contentSourceImageView = contentSourceImageView;
        this.toSiteContainer = toSiteContainer;
        this.toSiteButton = toSiteButton;
        this.loopableImages = loopableImages;
        this.scheduledFutureObjectContainer = scheduledFutureObjectContainer;
        this.postHook = postHook;

    }

    public ContentKey getContentKey() {
        return contentKey;
    }

    public Label getReleaseName() {
        return releaseName;
    }

    public Label getEventName() {
        return eventName;
    }

    public Label getDate() {
        return date;
    }

    public Label getGroup() {
        return group;
    }

    public Label getRating() {
        return rating;
    }

    public Label getPlace() {
        return place;
    }

    public Label getEventNameLabel() {
        return eventNameLabel;
    }

    public Label getDateLabel() {
        return dateLabel;
    }

    public Label getGroupLabel() {
        return groupLabel;
    }

    public Label getRatingLabel() {
        return ratingLabel;
    }

    public Label getPlaceLabel() {
        return placeLabel;
    }

    public Label getPartOfCollection() {
        return partOfCollection;
    }

    public Label getPartOfCollectionLabel() {
        return partOfCollectionLabel;
    }

    public ImageView getContentSourceImageView() {
        return contentSourceImageView;
    }

    public ObjectContainer<String> getToSiteContainer() {
        return toSiteContainer;
    }

    public Button getToSiteButton() {
        return toSiteButton;
    }

    public ImageView getLoopableImages() {
        return loopableImages;
    }

    public ObjectContainer<ScheduledFuture> getScheduledFutureObjectContainer() {
        return scheduledFutureObjectContainer;
    }

    public Runnable getPostHook() {
        return postHook;
    }
}
