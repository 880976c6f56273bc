// Stand-in for the host's API: what the request guard did with a request.
package com.valbevan.apm.guard.api;

public enum ETransactionGuardStatus {
	GD_ACCEPTED, GD_REJECTED_BOUNCED, GD_CANCELLED, GD_MANUAL_KILL_ATTEMPTED, GD_MANUAL_KILL, GD_APIKILL,
	GD_TIMEDOUT_ABORTED_RULE, GD_ENQUEUED, GD_ACCEPTED_NOTIFY, GD_REJECTED_QUEUED
}
