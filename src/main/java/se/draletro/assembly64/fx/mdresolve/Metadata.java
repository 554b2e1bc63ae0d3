/*
 * Maps one release's metadata to and from JSON, both for the backend reply and for the cached
 * file. The text fields map through their plain accessors. The image list is held as an ordered
 * set of TargetAndPath and goes through setImagesJson when read and getImagesJson when written.
 * Writing always uses the object form, so a file written from this class is read back through the
 * map branch of setImagesJson.
 */
package se.draletro.assembly64.fx.mdresolve;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import se.draletro.assembly64.model.MetaDataFields;
import se.draletro.assembly64.model.TargetAndPath;

/**
 * Release metadata from GET leet/metadata/{itemId}/{categoryId} (also the disk cache format).
 * "images" is a JSON list whose items are either a string (an http(s) URL, or else a key into
 * fx/images such as "meta/x.png") or an object {"target", "path", "localTarget": boolean}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Metadata implements MetaDataFields {

    private String name;
    private String group;
    private String event;
    private String eventType;
    private String releaseDate;
    private String rating;
    private String place;
    private String url;
    private String siteImage;

    /**
     * Kept out of direct mapping; the JSON "images" property passes only through the annotated
     * converter methods below.
     */
    @JsonIgnore
    private Set<TargetAndPath> images = new LinkedHashSet<>();
    /**
     * Never written to or read from JSON, so a parsed instance has it false; only ofResolveError
     * sets it.
     */
    @JsonIgnore
    private boolean resolveError;

    public Metadata() {
    }

    /**
     * Gives null text fields and an empty image set, so callers can test isResolveError instead of
     * checking for null.
     */
    public static Metadata ofResolveError() {
        Metadata metadata = new Metadata();
        metadata.resolveError = true;
        return metadata;
    }

    @JsonIgnore
    public boolean isResolveError() {
        return resolveError;
    }

    @JsonIgnore
    public Set<TargetAndPath> getImages() {
        // Returns the live set, so changes made by the caller alter this object.
        return images;
    }

    @JsonSetter("images")
    public void setImagesJson(List<Object> list) {
        // Each call starts a fresh set and replaces any earlier images; a null list leaves it
        // empty, and the LinkedHashSet keeps the JSON order.
        images = new LinkedHashSet<>();
        if (list == null) {
            return;
        }
        for (Object item : list) {
            if (item instanceof String) {
                String s = (String) item;
                images.add(s.startsWith("http://") || s.startsWith("https://") ? TargetAndPath.builder().target(s).build()
                        : TargetAndPath.builder().localTarget(s).build());
            } else if (item instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) item;
                String target = (String) m.get("target");
                // Only a JSON true makes the entry local; a missing value, false or the string
                // "true" gives a remote target. A non-string target or path throws
                // ClassCastException, and list items that are neither strings nor objects are
                // skipped.
                TargetAndPath.Builder b = Boolean.TRUE.equals(m.get("localTarget")) ? TargetAndPath.builder().localTarget(target)
                        : TargetAndPath.builder().target(target);
                images.add(b.path((String) m.get("path")).build());
            }
        }
    }

    @JsonGetter("images")
    public List<Map<String, Object>> getImagesJson() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (TargetAndPath t : images) {
            // Every entry gets all three keys, in the order path, target, localTarget.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("path", t.getPath());
            m.put("target", t.getTarget());
            m.put("localTarget", t.isLocalTarget());
            list.add(m);
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSiteImage() {
        return siteImage;
    }

    public void setSiteImage(String siteImage) {
        this.siteImage = siteImage;
    }
}
