// Stand-in for the host's API: tracks a request waiting in the request guard's queue.
package com.valbevan.fusionreactor.guard.api_extra;

public class FRQueueElementTracker {

	private final long queueEntryTime;

	public FRQueueElementTracker(long queueEntryTime) {
		this.queueEntryTime = queueEntryTime;
	}

	public long getQueueEntryTime() {
		return queueEntryTime;
	}
}
