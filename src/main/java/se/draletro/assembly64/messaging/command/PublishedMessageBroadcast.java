/*
 * Holds one MessageInfo that the server pushes to clients; messageInfo stays null when the JSON
 * has no such field.
 */
package se.draletro.assembly64.messaging.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chat frame "published-message-broadcast".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishedMessageBroadcast extends ServerAction {

	public static final String ACTION = "published-message-broadcast";

	private MessageInfo messageInfo;

	public PublishedMessageBroadcast() {
		super(ACTION);
	}

	public MessageInfo getMessageInfo() {
		return messageInfo;
	}

	public void setMessageInfo(MessageInfo messageInfo) {
		this.messageInfo = messageInfo;
	}
}
