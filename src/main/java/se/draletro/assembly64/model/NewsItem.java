/*
 * News post read from and written to JSON by Jackson, which ignores unknown properties. It carries
 * text fields and display settings: a visibility flag, image position and scaling, a sort order
 * and an image version. The Canvas and Image fields are in-memory UI data only, and their
 * accessors are marked @JsonIgnore so JSON mapping skips them. hasImage reports only whether that
 * in-memory Image is set.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javafx.scene.canvas.Canvas;
import javafx.scene.image.Image;

/**
 * Article / News / Information
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewsItem implements Serializable {
    private Long id;
    private String header;
    private String ingress;
    private String text;
    private String visible;
    /**
     * Starts at 0 rather than null, so callers reading it before any JSON value arrives get 0.
     */
    private Long imageVersion = 0L;
    private Canvas newsCanvas;
    private Image image;
    private Long sortOrder;
    private String imagePosition;
    /**
     * Defaults to "N" and is kept when the JSON has no value for it.
     */
    private String imageScaling = "N"; 
    private String postCreated;

    public NewsItem() {
        // Jackson calls this no-argument constructor, so these defaults hold unless the JSON
        // overwrites them.
        visible = "Y"; 
        imagePosition = "LEFT"; 
    }

    public Long getImageVersion() {
        return imageVersion;
    }

    public void setImageVersion(Long imageVersion) {
        this.imageVersion = imageVersion;
    }

    public String getVisible() {
        // Null reads as "Y", and other values are uppercased, so a stored "n" is read back as "N".
        // The setter keeps the raw value.
        return visible == null ? "Y" : visible.toUpperCase();
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getIngress() {
        return ingress;
    }

    public void setIngress(String ingress) {
        this.ingress = ingress;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Temporary storage for the post canvas.
     */
    @JsonIgnore
    public Canvas getNewsCanvas() {
        return newsCanvas;
    }

    @JsonIgnore
    public void setNewsCanvas(Canvas newsCanvas) {
        this.newsCanvas = newsCanvas;
    }

    @JsonIgnore
    public void setImage(Image image) {
        this.image = image;
    }

    @JsonIgnore
    public Image getImage() {
        return image;
    }

    public boolean hasImage() {
        // Checks only the in-memory Image, which JSON mapping never fills.
        return image != null;
    }

    public Long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Long sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getImageScaling() {
        return imageScaling;
    }

    public void setImageScaling(String imageScaling) {
        this.imageScaling = imageScaling;
    }

    public String getImagePosition() {
        return imagePosition;
    }

    public void setImagePosition(String imagePosition) {
        this.imagePosition = imagePosition;
    }
    public String getPostCreated() {
        return postCreated;
    }

    public void setPostCreated(String postCreated) {
        this.postCreated = postCreated;
    }
}
