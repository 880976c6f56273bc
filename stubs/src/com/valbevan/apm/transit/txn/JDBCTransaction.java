// Stand-in for the host's API: a JDBC statement, made against a named data source.
package com.valbevan.apm.transit.txn;

import com.valbevan.apm.transit.api.IDatabaseTransaction;

public class JDBCTransaction extends BaseTransaction implements IDatabaseTransaction {

	private final String sourceName;

	public JDBCTransaction(long transactionId, String subFlavour, String sourceName) {
		super(transactionId, "JDBCRequest", subFlavour);
		this.sourceName = sourceName;
	}

	@Override
	public String getSourceName() {
		return sourceName;
	}
}
