package com.torviren.ad.model;

import java.io.Serializable;
import java.util.List;

/**
 * One action of an interactive ad: the bottom bar shows its title and opens its link.
 */
public class InteractiveElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String link;
	private List<String> tracking;

	public InteractiveElement(String title, String link, List<String> tracking) {
		this.title = title;
		this.link = link;
		this.tracking = tracking;
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public List<String> getTracking() {
		return tracking;
	}
}
