/*
 * Binds the logged-in user as a Jackson bean. The premium, heroModeActive and features fields
 * start non-null, and their setters turn a null into FALSE or a new empty list, so their getters
 * never return null.
 */
package se.draletro.assembly64.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The logged-in user as the backend returns it on login and token login.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLite {

	private Long id;
	private String token;
	/**
	 * A response without the field, or with a JSON null passed through the setter, still reads as
	 * not premium rather than null.
	 */
	private Boolean premium = Boolean.FALSE;
	private Boolean heroModeActive = Boolean.FALSE;
	private List<String> features = new ArrayList<>();

	public UserLite() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Boolean getPremium() {
		return premium;
	}

	public void setPremium(Boolean premium) {
		this.premium = premium == null ? Boolean.FALSE : premium;
	}

	public Boolean getHeroModeActive() {
		return heroModeActive;
	}

	public void setHeroModeActive(Boolean heroModeActive) {
		this.heroModeActive = heroModeActive == null ? Boolean.FALSE : heroModeActive;
	}

	public List<String> getFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		// A null features list from the JSON becomes an empty list, so callers can loop over
		// getFeatures without a null check.
		this.features = features == null ? new ArrayList<>() : features;
	}
}
