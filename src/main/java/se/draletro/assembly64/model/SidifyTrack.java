/*
 * Track record read from and written to JSON by Jackson, with display values derived on demand
 * from its ids, name and group. Each constructor sets the category mapping service, which getType
 * uses to look up the category of categoryId, while getCategoryName fetches the same service
 * directly. The @JsonIgnore getters keep derived values such as the masked name, filename and
 * export name out of the serialized form, and unknown JSON properties are skipped when reading.
 */
package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.apache.commons.lang3.StringUtils;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.service.CategoryMappingService;
import se.draletro.assembly64.service.PathService;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SidifyTrack {

    /**
     * Marker stripped from the masked name by getNameForExport.
     */
    public final static String MULTIPLE_SONGS_INDICATOR = "***";

    private Long id;
    private String itemId;
    private Integer categoryId;
    private String fileId;
    private String name;
    private String year;
    private String group;
    private static PathService pathService = PathService.getInstance();
    private CategoryMappingService categoryMappingService;

    /**
     * No-argument constructor used when deserializing; the other constructors chain to it, so
     * categoryMappingService is set by every constructor.
     */
    public SidifyTrack() {
        categoryMappingService = CategoryMappingService.getInstance();
    }

    /**
     * Note that group comes before year in this parameter list, while the fields are declared year
     * first.
     */
    public SidifyTrack(Long id, String itemId, Integer categoryId, String fileId, String name, String group, String year) {
        this();
        this.id = id;
        this.itemId = itemId;
        this.categoryId = categoryId;
        this.fileId = fileId;
        this.name = name;
        this.group = group;
        this.year = year;
    }

    public SidifyTrack(String itemId, Integer categoryId, String fileId) {
        this();
        this.itemId = itemId;
        this.categoryId = categoryId;
        this.fileId = fileId;
    }

    @JsonIgnore
    public String getType(){
        return categoryMappingService.getCategoryMappingByKey(categoryId).getType();
    }

    @JsonIgnore
    public String getCategoryName(){
        return CategoryMappingService.getInstance().getCategoryMappingByKey(categoryId).getName();
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public Long getId() {
        return id;
    }

    /**
     * A fileId with a slash uses its last segment, a numeric fileId falls back to the name, any
     * other fileId is used as is; a null or "na" fileId uses the name, or "n/a" if that is null.
     * For example "music/foo.sid" formats "foo.sid".
     */
    @JsonIgnore
    public String getNameMasked() {
        if (fileId != null && !"na".equals(fileId)) {
            if (StringUtils.contains(fileId, "/")) {
                return Support.formatSidTitle(StringUtils.substringAfterLast(fileId, "/"));
            } else {
                if (Support.isNumeric(fileId)) {
                    return Support.formatSidTitle(name);
                } else {
                    return Support.formatSidTitle(fileId);
                }
            }
        } else {
            if (name != null) {
                return Support.formatSidTitle(name);
            } else {
                return "n/a";
            }
        }
    }

    /**
     * Unlike getNameMasked this does no formatting and ignores name: "a/b.sid " gives "b.sid", and
     * a slash-free id is just trimmed.
     */
    @JsonIgnore
    public String getFilename() {
        if(fileId != null) {
            var pos = fileId.lastIndexOf("/");
            if(pos == -1){
                return fileId.trim();
            }
            return fileId.substring(pos+1).trim();
        }
        return "n/a";
    }

    @JsonIgnore
    public String getNameForExport() {
        return (getNameMasked().replace(MULTIPLE_SONGS_INDICATOR, "").toLowerCase());
    }

    @JsonIgnore
    public String getGroupMasked() {
        // Without a group, the part of name before its last slash becomes the group, e.g.
        // "Artist/Tune" gives "Artist"; a name without a slash gives an empty string.
        if (group != null && group.length() > 0) {
            return StringUtils.capitalize(group);
        } else {
            var tmp = name;
            var pos = tmp.lastIndexOf("/");
            if (pos == -1) {
                return ("");
            }
            return (StringUtils.capitalize(tmp.substring(0, pos)));

        }
    }

    public String getName() {
        return name;
    }

    @JsonIgnore
    public String getNameLowercase() {
        return name.toLowerCase();
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getGroup() {
        return group;
    }

    public String getYear() {
        return year;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
