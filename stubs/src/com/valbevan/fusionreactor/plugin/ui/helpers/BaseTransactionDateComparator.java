// Stand-in for the host's API: orders transactions by start time.
package com.valbevan.fusionreactor.plugin.ui.helpers;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Comparator;

public class BaseTransactionDateComparator implements Comparator<BaseTransaction> {

	private final boolean ascending;

	/** @param ascending true for the oldest first, false for the newest first */
	public BaseTransactionDateComparator(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(BaseTransaction first, BaseTransaction second) {
		final int order = Long.compare(first.getStartTime(), second.getStartTime());
		return ascending ? order : -order;
	}
}
