/*
 * Carries the email and session for a chat login. The builder fills one LoginRequest and build
 * returns that same instance without copying.
 */
package se.draletro.assembly64.messaging.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chat frame "login-request".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginRequest extends ServerAction {

	public static final String ACTION = "login-request";

	private String email;
	private String session;

	public LoginRequest() {
		super(ACTION);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private final LoginRequest request = new LoginRequest();

		private Builder() {
		}

		public Builder email(String email) {
			request.setEmail(email);
			return this;
		}

		public Builder session(String session) {
			request.setSession(session);
			return this;
		}

		/**
		 * Calls made on the builder after build still change the request that was already
		 * returned.
		 */
		public LoginRequest build() {
			return request;
		}
	}
}
