// Stand-in for the host's API: the transaction profiler.
package com.valbevan.fusionreactor.osgi;

import com.valbevan.apm.transit.txn.BaseTransaction;

public interface IProfiler {

	boolean isProfilingTransaction(BaseTransaction transaction);
}
