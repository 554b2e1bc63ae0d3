/*
 * Carries a batch of chat messages. messagesInfo is never null, because a null set from JSON
 * becomes an empty list; a non-null list is kept as given, not copied.
 */
package se.draletro.assembly64.messaging.command;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chat frame "publish-message-history-broadcast".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishMessageHistoryRequest extends ServerAction {

	public static final String ACTION = "publish-message-history-broadcast";

	private List<MessageInfo> messagesInfo = new ArrayList<>();

	public PublishMessageHistoryRequest() {
		super(ACTION);
	}

	public List<MessageInfo> getMessagesInfo() {
		return messagesInfo;
	}

	public void setMessagesInfo(List<MessageInfo> messagesInfo) {
		this.messagesInfo = messagesInfo == null ? new ArrayList<>() : messagesInfo;
	}
}
