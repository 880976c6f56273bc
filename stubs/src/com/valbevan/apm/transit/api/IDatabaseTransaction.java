// Stand-in for the host's API: a transaction made against a data source.
package com.valbevan.apm.transit.api;

public interface IDatabaseTransaction {

	String getSourceName();
}
