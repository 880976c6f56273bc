// Stand-in for the host's API: running count, min, max and sum of one measure.
package com.valbevan.apm.transit.api;

public class Aggregate {

	private final String id;
	private final String name;
	private final String description;
	private long count;
	private double min;
	private double max;
	private double sum;

	public Aggregate(String id) {
		this(id, id, "");
	}

	public Aggregate(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	/** Adds one measured value. */
	public Aggregate add(double value) {
		min = count == 0 ? value : Math.min(min, value);
		max = count == 0 ? value : Math.max(max, value);
		count++;
		sum += value;
		return this;
	}

	/** Folds another aggregate into this one. */
	public void update(Aggregate other) {
		if (other.count == 0) {
			return;
		}
		min = count == 0 ? other.min : Math.min(min, other.min);
		max = count == 0 ? other.max : Math.max(max, other.max);
		count += other.count;
		sum += other.sum;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public long getCount() {
		return count;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}

	public double getSum() {
		return sum;
	}

	public double getMean() {
		return count == 0 ? 0 : sum / count;
	}
}
