/*
 * Carries the payload of the chat frame named by ACTION: the id, alias, avatar name and backer
 * flag of a user, as Jackson-bound getter and setter pairs, with unknown JSON fields skipped.
 */
package se.draletro.assembly64.messaging.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chat frame "userlogin-broadcast".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLoggedInBroadcast extends ServerAction {

	public static final String ACTION = "userlogin-broadcast";

	private Long id;
	private String alias;
	private String avatarName;
	private Boolean backer;

	/**
	 * Passes ACTION to ServerAction, so each instance, including those Jackson builds through this
	 * no-argument constructor, is tagged with the same action string.
	 */
	public UserLoggedInBroadcast() {
		super(ACTION);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAvatarName() {
		return avatarName;
	}

	public void setAvatarName(String avatarName) {
		this.avatarName = avatarName;
	}

	public Boolean getBacker() {
		return backer;
	}

	public void setBacker(Boolean backer) {
		this.backer = backer;
	}
}
