/*
 * Holds a header and content for an information broadcast. The constructor presets the action, so
 * a deserialized or new instance reports this frame kind even when the JSON lacks the action.
 */
package se.draletro.assembly64.messaging.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chat frame "informationbroadcast-request".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InformationBroadcastRequest extends ServerAction {

	public static final String ACTION = "informationbroadcast-request";

	private String header;
	private String content;

	public InformationBroadcastRequest() {
		super(ACTION);
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
