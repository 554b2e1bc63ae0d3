/*
 * Result of a checksum lookup: the key and checksum with a preserved flag and the list of matching
 * entries. It is a mutable bean filled through its setters after the protected no-argument
 * constructor, and null fields are left out on serialization.
 */
package se.draletro.assembly64.model.preserve;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChecksumResponse {

    private Integer key;
    private String checksum;
    private Boolean preserved;

    private List<ChecksumResponseEntry> entries;

    protected ChecksumResponse() {
    }

    public Integer getKey() {
        return key;
    }

    public String getChecksum() {
        return checksum;
    }

    public Boolean getPreserved() {
        return preserved;
    }

    public List<ChecksumResponseEntry> getEntries() {
        return entries;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setEntries(List<ChecksumResponseEntry> entries) {
        this.entries = entries;
    }

    public void setKey(Integer key) {
        this.key = key;
    }

    public void setPreserved(Boolean preserved) {
        this.preserved = preserved;
    }

    /**
     * Examines only the first response: true when the list is non-empty and that response holds at
     * least one entry, so an empty list gives false without reading any element.
     */
    public static boolean matchFound(List<ChecksumResponse> checksumResponse) {
        return checksumResponse.size() > 0 && checksumResponse.get(0).getEntries().size() > 0;
    }
}
