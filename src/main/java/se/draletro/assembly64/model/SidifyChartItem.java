package se.draletro.assembly64.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A Sidify chart row: a track plus its number of hits.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SidifyChartItem extends SidifyTrack {

	private Integer hits;

	public SidifyChartItem() {
	}

	public Integer getHits() {
		return hits;
	}

	public void setHits(Integer hits) {
		this.hits = hits;
	}
}
