// Stand-in for the host: hides the values of secret-looking keys while it is enabled.
package com.valbevan.apm.host;

import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;

import java.util.regex.Pattern;

public class ObfuscatorStandIn implements IObfuscator {

	private static final Pattern SECRET = Pattern.compile("(?i).*(pass|pwd|token|secret|session|auth|key|credential).*");
	private volatile boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String obfuscate(String key, String value) {
		if (enabled && value != null && !value.isEmpty() && key != null && SECRET.matcher(key).matches()) {
			return "********";
		}
		return value;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}
}
