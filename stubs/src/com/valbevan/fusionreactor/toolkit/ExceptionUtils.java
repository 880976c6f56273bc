// Stand-in for the host's API: helpers for throwables.
package com.valbevan.fusionreactor.toolkit;

import java.util.List;

public final class ExceptionUtils {

	private ExceptionUtils() {
	}

	/**
	 * Walks the causes past every wrapper whose class name is listed (names are trimmed). Gives null
	 * when the chain ends inside wrappers.
	 */
	public static Throwable unwrap(Throwable throwable, List<String> wrapperClassNames) {
		Throwable current = throwable;
		while (current != null && isListed(current, wrapperClassNames)) {
			current = current.getCause();
		}
		return current;
	}

	private static boolean isListed(Throwable throwable, List<String> wrapperClassNames) {
		for (String name : wrapperClassNames) {
			if (name.trim().equals(throwable.getClass().getName())) {
				return true;
			}
		}
		return false;
	}
}
