/*
 * Describes one track in a Sidify track list: its id, content key, name, year and group, plus a
 * producer that supplies the SID file on demand. Instances are created only through the Builder.
 * The file is not fetched at build time; it is fetched on the first getSidFile call and then kept
 * for later calls.
 */
package se.draletro.assembly64.model.sidify;

import java.io.File;

import libsidplay.sidtune.SidTune;

import org.glassfish.jersey.internal.util.Producer;

import se.draletro.assembly64.Support;
import se.draletro.assembly64.model.ContentKey;

public class SidifyTrackData {

    protected Long id;
    protected File file;
    protected ContentKey contentKey;
    protected Producer<File> fileProducer;
    protected SidTune sidTune;
    protected String name;
    protected String year;
    protected String group;

    /**
     * The file field is left null here, so the first getSidFile call runs the producer.
     */
    private SidifyTrackData(Builder builder) {
        this.id = builder.id;
        this.contentKey = builder.contentKey;
        this.fileProducer = builder.fileProducer;
        this.name = builder.name;
        this.year = builder.year;
        this.group = builder.group;
    }
    public Long getId() {
        return id;
    }

    public String getYear() {
        return year;
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    /**
     * Display form of the name, produced by Support.formatSidTitle from the raw name field.
     */
    public String getNameFormatted() {
        return Support.formatSidTitle(name);
    }

    public ContentKey getContentKey() {
        return contentKey;
    }

    /**
     * The producer runs only while file is null, so it must be set before the first call. If the
     * producer returns null, the next call runs it again.
     */
    public File getSidFile() {
        if(file == null){
            file = fileProducer.call();
        }
        return file;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Long id;
        private ContentKey contentKey;
        private Producer<File> fileProducer;
        private String name;
        private String year;
        private String group;

        private Builder() {
        }


        public Builder id(Long val) {
            id = val;
            return this;
        }

        public Builder contentKey(ContentKey val) {
            contentKey = val;
            return this;
        }

        public Builder fileProducer(Producer<File> val) {
            fileProducer = val;
            return this;
        }

        public Builder name(String val) {
            name = val;
            return this;
        }

        public Builder year(String val) {
            year = val;
            return this;
        }

        public Builder group(String val) {
            group = val;
            return this;
        }

        public SidifyTrackData build() {
            return new SidifyTrackData(this);
        }
    }
}
