package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One delta package of an Artifact: the version it brings and its file under baseDir/delta.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtifactDelta {

	private String version;
	private String file;

	protected ArtifactDelta() {
	}

	public String getVersion() {
		return version;
	}

	public String getFile() {
		return file;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
