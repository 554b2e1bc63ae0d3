/*
 * A file operation reply from the device with plain bean accessors. Subsystem and file type are
 * serialized under short custom names.
 */
package se.draletro.assembly64.model.u64;

import com.fasterxml.jackson.annotation.JsonGetter;

public class U64FileResponse extends U64Response {
	private String file;
	private Integer command;
	private Integer subSystem;
	private Integer fileType;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public Integer getCommand() {
		return command;
	}

	public void setCommand(Integer command) {
		this.command = command;
	}

	/**
	 * On output, these two properties are written as "Subsys" and "Ftype" instead of their bean
	 * names.
	 */
	@JsonGetter(value = "Subsys")
	public Integer getSubSystem() {
		return subSystem;
	}

	public void setSubSystem(Integer subSystem) {
		this.subSystem = subSystem;
	}

	@JsonGetter(value = "Ftype")
	public Integer getFileType() {
		return fileType;
	}

	public void setFileType(Integer fileType) {
		this.fileType = fileType;
	}
}
