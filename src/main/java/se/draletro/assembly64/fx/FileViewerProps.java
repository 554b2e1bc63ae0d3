/*
 * Holds the options a file viewer is opened with: the artifact file plus the preserver-mode and
 * request-focus flags. Instances are created only through the nested Builder, and nothing changes
 * them afterwards. of() is the shortcut for a file with both flags false. newBuilder(copy) starts
 * from an existing instance so that a single option can be changed.
 */
package se.draletro.assembly64.fx;

import se.draletro.assembly64.model.tree.ArtifactFile;

public class FileViewerProps {
	
	private ArtifactFile artifactFile;
	private boolean preserverMode;
	private boolean requestFocus;
	
	private FileViewerProps(Builder builder) {
		
		this.artifactFile = builder.artifactFile;
		this.preserverMode = builder.preserverMode;
		this.requestFocus = builder.requestFocus;
		
	}
	
	public static FileViewerProps of(ArtifactFile file) {
		return newBuilder().artifactFile(file).build();
	}
	
	public ArtifactFile getArtifactFile() {
		return artifactFile;
	}
	
	public boolean getPreserverMode() {
		return preserverMode;
	}
	
	public boolean getRequestFocus() {
		return requestFocus;
	}
	
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * Copies all three values so the returned builder reproduces the given props until one of its
	 * setters is called.
	 */
	public static Builder newBuilder(FileViewerProps copy) {
		Builder builder = new Builder();
		builder.artifactFile = copy.getArtifactFile();
		builder.preserverMode = copy.getPreserverMode();
		builder.requestFocus = copy.getRequestFocus();
		return builder;
	}
	
	public static final class Builder {
		
		private ArtifactFile artifactFile;
		private boolean preserverMode;
		private boolean requestFocus;
		
		private Builder() {
		}
		
		public Builder artifactFile(ArtifactFile val) {
			artifactFile = val;
			return this;
		}
		
		/**
		 * The no-argument form sets the flag to true. The flag stays false if it is never set.
		 */
		public Builder preserverMode() {
			return preserverMode(true);
		}
		
		public Builder preserverMode(boolean val) {
			preserverMode = val;
			return this;
		}
		
		public Builder requestFocus() {
			return requestFocus(true);
		}
		
		public Builder requestFocus(boolean val) {
			requestFocus = val;
			return this;
		}
		
		public FileViewerProps build() {
			return new FileViewerProps(this);
		}
		
	}
	
}
