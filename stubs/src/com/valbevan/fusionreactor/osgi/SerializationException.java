// Stand-in for the host's API: a failed (de)serialization.
package com.valbevan.fusionreactor.osgi;

public class SerializationException extends Exception {

	public SerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
