// Stand-in for the host's API: the life-cycle states of a transaction.
package com.valbevan.apm.transit.api;

public enum ETransactionStatus {
	NASCENT, OPEN, OPENING, REJECTED, TIMED_OUT_FINISHED, FINISHED, KILL_PENDING, KILL_FAILED, KILLED,
	CASCADE_FORCED_FINISHED, SOFT_KILLED
}
