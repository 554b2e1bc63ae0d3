/*
 * Describes a short-lived on-screen notification: up to two image views with an image size, a
 * display duration, a kind and the text. It is built only through a Builder, which newBuilder()
 * fills with defaults and newBuilder(copy) seeds from an existing notification. Values are fixed
 * once built.
 */
package se.draletro.assembly64.model;

import javafx.scene.image.ImageView;

public class FlashNotificationInfo {

    /**
     * Each constant carries a long duration value ordered from shortest to longest, running from
     * 1000 for SUPER_SHORT up to 8000 for SUPERLONG.
     */
    public enum NOTIFICATIONTEXT_DURATION {
        SUPER_SHORT(1000),
        SHORT(1700),
        ABIT_MORE(2200),
        STANDARD(3000),
        LONG(5000),
        SUPERLONG(8000);
        private long duration;

        NOTIFICATIONTEXT_DURATION(long duration) {
            this.duration = duration;
        }

        public long getDuration() {
            return duration;
        }

    }

    public enum NOTIFICATION_TYPE {
        INFO,
        OK,
        ERROR,
        STANBOT,
        ULTIMATE
    }

    private ImageView imageView;
    private ImageView imageView2;
    private Integer imageWidth;
    private Integer imageHeight;
    private NOTIFICATIONTEXT_DURATION duration;
    private NOTIFICATION_TYPE notificationType;
    private String text;
    /**
     * Defaults to false unless the builder sets it.
     */
    private boolean alreadyFormatted;


    private FlashNotificationInfo(Builder builder) {
        this.imageView = builder.imageView;
        this.imageView2 = builder.imageView2;
        this.imageWidth = builder.imageWidth;
        this.imageHeight = builder.imageHeight;
        this.duration = builder.duration;
        this.notificationType = builder.notificationType;
        this.text = builder.text;
        this.alreadyFormatted = builder.alreadyFormatted;
    }

    /**
     * Starts a builder with kind INFO, duration STANDARD (3000) and a 100 by 100 image size.
     * Without these defaults the fields would stay null, and getDuration().getDuration() would
     * throw on unboxing.
     */
    public static Builder newBuilder() {
        final Builder b = new Builder();
        b.notificationType = NOTIFICATION_TYPE.INFO;
        b.duration = NOTIFICATIONTEXT_DURATION.STANDARD;
        b.imageWidth = 100;
        b.imageHeight = 100;
        return b;
    }

    /**
     * Seeds a builder from the copy's image view, image size, duration, kind, text and formatting
     * flag, so the caller can change only what differs before calling build.
     */
    public static Builder newBuilder(final FlashNotificationInfo copy) {
        final Builder builder = new Builder();
        builder.imageView = copy.getImageView();
        builder.imageWidth = copy.getImageWidth();
        builder.imageHeight = copy.getImageHeight();
        builder.duration = copy.getDuration();
        builder.notificationType = copy.getNotificationType();
        builder.text = copy.getText();
        builder.alreadyFormatted = copy.isAlreadyFormatted();
        return builder;
    }

    public ImageView getImageView2() {
        return imageView2;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public Integer getImageWidth() {
        return imageWidth;
    }

    public NOTIFICATION_TYPE getNotificationType() {
        return notificationType;
    }

    public NOTIFICATIONTEXT_DURATION getDuration() {
        return duration;
    }

    public String getText() {
        return text;
    }

    public boolean isAlreadyFormatted() {
        return alreadyFormatted;
    }

    /**
     * Setters return the builder so calls can be chained, and build may be called more than once
     * to create separate instances.
     */
    public static final class Builder {
        private ImageView imageView;
        private ImageView imageView2;
        private Integer imageWidth;
        private Integer imageHeight;
        private NOTIFICATIONTEXT_DURATION duration;
        private NOTIFICATION_TYPE notificationType;
        private String text;
        private boolean alreadyFormatted;

        private Builder() {
        }

        public Builder imageView(ImageView val) {
            imageView = val;
            return this;
        }

        public Builder imageView2(ImageView val) {
            imageView2 = val;
            return this;
        }

        public Builder imageWidth(Integer val) {
            imageWidth = val;
            return this;
        }

        public Builder imageHeight(Integer val) {
            imageHeight = val;
            return this;
        }

        public Builder duration(NOTIFICATIONTEXT_DURATION val) {
            duration = val;
            return this;
        }

        public Builder notificationType(NOTIFICATION_TYPE val) {
            notificationType = val;
            return this;
        }

        public Builder text(String val) {
            text = val;
            return this;
        }

        public Builder alreadyFormatted(boolean val) {
            alreadyFormatted = val;
            return this;
        }

        public FlashNotificationInfo build() {
            return new FlashNotificationInfo(this);
        }
    }
}
