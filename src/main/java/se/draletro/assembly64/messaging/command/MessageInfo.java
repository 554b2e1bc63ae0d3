/*
 * One chat message, as data plus a cached Canvas. Only the data fields go to and from JSON. The
 * decoded getters unescape the JSON-escaped text on each call and keep nothing. The builders write
 * fields directly into a single instance and return it as is.
 */
package se.draletro.assembly64.messaging.command;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import javafx.scene.canvas.Canvas;

/**
 * One chat message. id is the sender's user id, messageId the server's increasing message number;
 * message and alias are JSON-escaped on the wire, date is epoch millis or a ready string. messages
 * is the client-side rendering of the bubble.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MessageInfo {

	private Long id;
	private Long messageId;
	private String alias;
	private String message;
	private String avatarName;
	private String date;
	@JsonIgnore
	private Canvas messages;

	public MessageInfo() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getAvatarName() {
		return avatarName;
	}

	public void setAvatarName(String avatarName) {
		this.avatarName = avatarName;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@JsonIgnore
	public Canvas getMessages() {
		return messages;
	}

	@JsonIgnore
	public void setMessages(Canvas messages) {
		this.messages = messages;
	}

	@JsonIgnore
	public String getMessageDecoded() {
		// A null message gives an empty string, whereas getAliasDecoded returns null for a null
		// alias.
		return message == null ? "" : StringEscapeUtils.unescapeJson(message);
	}

	@JsonIgnore
	public String getAliasDecoded() {
		return alias == null ? null : StringEscapeUtils.unescapeJson(alias);
	}

	@JsonIgnore
	public String getDateRenedered() {
		if (date == null) {
			return "";
		}
		// An all-digit date is read as epoch millis and formatted in the default time zone; for
		// example, "12345" is taken as 12345 ms after the epoch. A non-digit string such as
		// "today", or an empty string, is returned unchanged. A digit string beyond long range
		// makes parseLong throw NumberFormatException.
		if (date.matches("\\d+")) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(date)));
		}
		return date;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static Builder newBuilder(MessageInfo copy) {
		// Shallow copy: the new message shares the same Canvas object as the original.
		return new Builder().id(copy.id).messageId(copy.messageId).alias(copy.alias).message(copy.message)
				.avatarName(copy.avatarName).date(copy.date).messages(copy.messages);
	}

	public static final class Builder {
		private final MessageInfo info = new MessageInfo();

		private Builder() {
		}

		public Builder id(Long id) {
			info.id = id;
			return this;
		}

		public Builder messageId(Long messageId) {
			info.messageId = messageId;
			return this;
		}

		public Builder alias(String alias) {
			info.alias = alias;
			return this;
		}

		public Builder message(String message) {
			info.message = message;
			return this;
		}

		public Builder avatarName(String avatarName) {
			info.avatarName = avatarName;
			return this;
		}

		public Builder date(String date) {
			info.date = date;
			return this;
		}

		public Builder messages(Canvas messages) {
			info.messages = messages;
			return this;
		}

		public MessageInfo build() {
			return info;
		}
	}
}
