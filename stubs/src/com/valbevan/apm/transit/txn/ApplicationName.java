// Stand-in for the host's API: the application a transaction belongs to, and where that came from.
package com.valbevan.apm.transit.txn;

public class ApplicationName {

	private final String name;
	private final String source;

	public ApplicationName(String name, String source) {
		this.name = name;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public String getSource() {
		return source;
	}

	@Override
	public String toString() {
		return name;
	}
}
