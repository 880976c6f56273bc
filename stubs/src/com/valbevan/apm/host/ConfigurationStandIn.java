// Stand-in for the host: its configuration, read from the host's defaults file, which the host's
// part can override.
package com.valbevan.apm.host;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationStandIn implements IConfiguration {

	private final Properties values = new Properties();

	public ConfigurationStandIn() throws IOException {
		try (InputStream defaults = ConfigurationStandIn.class.getResourceAsStream("/host-defaults.properties")) {
			values.load(defaults);
		}
	}

	public void set(String key, String value) {
		values.setProperty(key, value);
	}

	@Override
	public String getStringValue(String key) {
		return values.getProperty(key);
	}

	@Override
	public int getIntValue(String key) {
		return Integer.parseInt(values.getProperty(key).trim());
	}

	@Override
	public int getIntValue(String key, int defaultValue) {
		final String value = values.getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	@Override
	public boolean getBooleanValue(String key) {
		return Boolean.parseBoolean(values.getProperty(key));
	}
}
