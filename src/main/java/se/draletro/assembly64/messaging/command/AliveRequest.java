/*
 * Carries the server's count of users online; the constructor presets the action, so each new
 * instance is already tagged with its kind.
 */
package se.draletro.assembly64.messaging.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chat frame "alive-request".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AliveRequest extends ServerAction {

	public static final String ACTION = "alive-request";

	private Integer usersOnline;

	public AliveRequest() {
		super(ACTION);
	}

	public Integer getUsersOnline() {
		return usersOnline;
	}

	public void setUsersOnline(Integer usersOnline) {
		this.usersOnline = usersOnline;
	}
}
