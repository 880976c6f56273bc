// Stand-in for the host's API: the bytes a thread allocated over a span of time.
package com.valbevan.apm.transit.txn;

public class ThreadMemorySnapshot {

	private final long allocatedBytes;

	public ThreadMemorySnapshot(long allocatedBytes) {
		this.allocatedBytes = allocatedBytes;
	}

	public long getAllocatedBytes() {
		return allocatedBytes;
	}
}
