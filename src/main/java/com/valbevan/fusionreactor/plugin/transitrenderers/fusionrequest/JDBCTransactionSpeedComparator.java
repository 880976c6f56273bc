/*
 * Orders transactions by their TotalResultSetElapsedTime property, slowest first, so sorting puts
 * the longest result-set times at the front.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Comparator;

/**
 * This class is intended to compare JDBC Transactions by speed
 */
public class JDBCTransactionSpeedComparator implements Comparator<BaseTransaction> {
	@Override
	public int compare(BaseTransaction transaction1, BaseTransaction transaction2) {
		long transaction1Total = Long.valueOf(TransitRendereringHelper.getPropertyFromTransaction(transaction1, "TotalResultSetElapsedTime"));
		long transaction2Total = Long.valueOf(TransitRendereringHelper.getPropertyFromTransaction(transaction2, "TotalResultSetElapsedTime"));
		// The arguments are swapped to sort in descending order. With totals 500 and 200,
		// compare(200, 500) is negative, so the 500 transaction sorts first.
		return Long.compare(transaction2Total, transaction1Total);
	}
}
