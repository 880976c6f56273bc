// Stand-in for the host's API: a StringWriter whose text is the JSON written to it, pretty-printed.
package com.valbevan.fusionreactor.toolkit;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.StringWriter;

public class JSonPrettyStringWriter extends StringWriter {

	/** The written JSON, pretty-printed; text that is not JSON is given back as written. */
	@Override
	public String toString() {
		final String raw = super.toString();
		try {
			return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(JsonParser.parseString(raw));
		} catch (JsonParseException e) {
			return raw;
		}
	}
}
