// Stand-in for the host's API: a context (extra data) attached to a transaction.
package com.valbevan.apm.transit.api;

import java.util.Map;

public class Context {

	private final String id;
	private final String name;
	private final String[] shortDecoration;
	private final Map payload;

	public Context(String id, String name, String[] shortDecoration, Map payload) {
		this.id = id;
		this.name = name;
		this.shortDecoration = shortDecoration;
		this.payload = payload;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String[] getShortDecoration() {
		return shortDecoration;
	}

	public Map getPayload() {
		return payload;
	}
}
