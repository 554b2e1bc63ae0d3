/*
 * Describes one element placed on a guide page at a layout position: an image, a clickable image
 * or a text link. The three factories set the right fields to null for each kind, and the
 * is-methods read the kind back from which fields are null.
 */
package se.draletro.assembly64.model;

import javafx.scene.image.Image;

public record GuideLink(int page, String link, Image image, String text, int layoutX, int layoutY) {

    public static GuideLink ofImageLink(int page, Image image, String link, int layoutX, int layoutY) {
        return new GuideLink(page, link, image, null, layoutX, layoutY);
    }

    public static GuideLink ofImage(int page, Image image, int layoutX, int layoutY) {
        return new GuideLink(page, null, image, null, layoutX, layoutY);
    }

    public static GuideLink ofLink(int page, String text, String link, int layoutX, int layoutY) {
        return new GuideLink(page, link, null, text, layoutX, layoutY);
    }

    /**
     * For ofImage the link is null, so this is true. For ofImageLink both fields are set, so this
     * is false and isImageLink is true.
     */
    public boolean isImage() {
        return image != null && link == null;
    }

    public boolean isImageLink() {
        return image != null && link != null;
    }

    /**
     * Only ofLink sets text, so a record from ofLink with non-null text and link passes this test
     * and fails both image tests, since its image is null.
     */
    public boolean isLink() {
        return text != null && link != null;
    }
}
