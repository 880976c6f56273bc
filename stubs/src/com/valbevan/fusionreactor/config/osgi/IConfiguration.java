// Stand-in for the host's API: the host's configuration settings.
package com.valbevan.fusionreactor.config.osgi;

public interface IConfiguration {

	String getStringValue(String key);

	int getIntValue(String key);

	int getIntValue(String key, int defaultValue);

	boolean getBooleanValue(String key);
}
