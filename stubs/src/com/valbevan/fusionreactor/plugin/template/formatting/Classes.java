// Stand-in for the host's API: the severity class of a value against three thresholds.
package com.valbevan.fusionreactor.plugin.template.formatting;

public final class Classes {

	private Classes() {
	}

	/** " high" above high, " medium" above medium, " low" above low, otherwise "". */
	public static String determineClass(double value, double low, double medium, double high) {
		if (value > high) {
			return " high";
		}
		if (value > medium) {
			return " medium";
		}
		if (value > low) {
			return " low";
		}
		return "";
	}
}
