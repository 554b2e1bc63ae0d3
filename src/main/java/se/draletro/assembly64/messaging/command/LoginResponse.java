/*
 * Reply to a login; validated is never null, because it defaults to FALSE and a null set from JSON
 * becomes FALSE.
 */
package se.draletro.assembly64.messaging.command;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Chat frame "login-response".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse extends ServerAction {

	public static final String ACTION = "login-response";

	private Boolean validated = Boolean.FALSE;

	public LoginResponse() {
		super(ACTION);
	}

	public Boolean getValidated() {
		return validated;
	}

	public void setValidated(Boolean validated) {
		this.validated = validated == null ? Boolean.FALSE : validated;
	}
}
