/*
 * Binds one candidate of a preservation checksum lookup as a Jackson bean: plain getters and
 * setters over boxed fields. Unknown input fields are ignored, and fields that are null are left
 * out when the object is written back to JSON.
 */
package se.draletro.assembly64.model.preserve;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One candidate match of a preservation checksum lookup. matches is a score filled in by the
 * client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChecksumResponseEntry {

    /**
     * Boxed Integers rather than ints, so a number absent from the response stays null instead of
     * becoming zero, and the NON_NULL rule then leaves it out on output.
     */
    private Integer id;
    private Integer parent;
    private String itemId;
    private Integer itemCategory;
    private String name;
    private String imageName;
    private Integer filenum;
    private String checksum;
    /**
     * Null until the client sets it, so a freshly read entry is written without a matches field.
     */
    private Integer matches;

    /**
     * Protected, so code outside this package and its subclasses gets instances from Jackson,
     * which can call a non-public no-argument constructor.
     */
    protected ChecksumResponseEntry() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getParent() {
        return parent;
    }

    public void setParent(Integer parent) {
        this.parent = parent;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public Integer getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(Integer itemCategory) {
        this.itemCategory = itemCategory;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public Integer getFilenum() {
        return filenum;
    }

    public void setFilenum(Integer filenum) {
        this.filenum = filenum;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public Integer getMatches() {
        return matches;
    }

    public void setMatches(Integer matches) {
        this.matches = matches;
    }
}
