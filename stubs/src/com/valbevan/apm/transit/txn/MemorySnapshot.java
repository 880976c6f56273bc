// Stand-in for the host's API: the heap figures at one moment, in bytes.
package com.valbevan.apm.transit.txn;

public class MemorySnapshot {

	private final long used;
	private final long max;
	private final long total;
	private final long free;

	public MemorySnapshot(long used, long max, long total, long free) {
		this.used = used;
		this.max = max;
		this.total = total;
		this.free = free;
	}

	/** The heap of this JVM now. */
	public static MemorySnapshot take() {
		final Runtime runtime = Runtime.getRuntime();
		return new MemorySnapshot(runtime.totalMemory() - runtime.freeMemory(), runtime.maxMemory(), runtime.totalMemory(),
				runtime.freeMemory());
	}

	public long getUsed() {
		return used;
	}

	public long getMax() {
		return max;
	}

	public long getTotal() {
		return total;
	}

	public long getFree() {
		return free;
	}

	public int getUsedPercent() {
		return max == 0 ? 0 : (int) (used * 100 / max);
	}
}
