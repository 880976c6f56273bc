// Stand-in for the host's API: the business name of a transaction, and where that came from.
package com.valbevan.apm.transit.txn;

public class TransactionName {

	private final String name;
	private final String source;

	public TransactionName(String name, String source) {
		this.name = name;
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public String getSource() {
		return source;
	}
}
