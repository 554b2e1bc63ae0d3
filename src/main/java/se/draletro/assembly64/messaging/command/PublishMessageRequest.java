/*
 * Wraps one MessageInfo for sending to the server. The builder fills and returns a single
 * instance, so build gives the same object each time and later builder calls change it.
 */
package se.draletro.assembly64.messaging.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chat frame "publish-message-request".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublishMessageRequest extends ServerAction {

	public static final String ACTION = "publish-message-request";

	private MessageInfo messageInfo;

	public PublishMessageRequest() {
		super(ACTION);
	}

	public MessageInfo getMessageInfo() {
		return messageInfo;
	}

	public void setMessageInfo(MessageInfo messageInfo) {
		this.messageInfo = messageInfo;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final PublishMessageRequest request = new PublishMessageRequest();

		private Builder() {
		}

		public Builder messageInfo(MessageInfo messageInfo) {
			request.setMessageInfo(messageInfo);
			return this;
		}

		public PublishMessageRequest build() {
			return request;
		}
	}
}
