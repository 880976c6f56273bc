// Stand-in for the host's API: the host's transaction registry and renderer lookup.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface ITransit {

	BaseTransaction getTransaction(long id);

	ITransactionRenderer getRenderer(String flavor);

	ITransactionRenderer getRenderer(BaseTransaction transaction);

	IContextRenderer getRenderer(Context context);
}
