// Stand-in for the host's API: hides the values of secret-looking keys.
package com.valbevan.fusionreactor.osgi.obfuscator;

public interface IObfuscator {

	String obfuscate(String key, String value);

	boolean isEnabled();
}
