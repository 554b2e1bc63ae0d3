/*
 * Binds one file entry, with its file number, name and checksum, as a Jackson bean. Unknown input
 * fields are ignored and null fields are omitted when it is serialized.
 */
package se.draletro.assembly64.model.preserve;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One file entry of an EntryInfoResponse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EntryInfoEntry {

    /**
     * Boxed, so a missing number stays null rather than 0.
     */
    private Integer filenum;
    private String name;
    private String checksum;

    protected EntryInfoEntry() {
    }

    public Integer getFilenum() {
        return filenum;
    }

    public void setFilenum(Integer filenum) {
        this.filenum = filenum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
