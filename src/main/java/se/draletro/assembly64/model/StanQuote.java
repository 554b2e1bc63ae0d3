package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One entry of stan.json; image is a file under images/stan/ (null means the default).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StanQuote {

	private String quote;
	private String image;
	private boolean active = true;

	public StanQuote() {
	}

	public String getQuote() {
		return quote;
	}

	public void setQuote(String quote) {
		this.quote = quote;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
