/*
 * Holds a single notification text from the server; message stays null when the frame carries
 * none.
 */
package se.draletro.assembly64.messaging.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chat frame "server-notification-request".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerNotificationRequest extends ServerAction {

	public static final String ACTION = "server-notification-request";

	private String message;

	public ServerNotificationRequest() {
		super(ACTION);
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
