// Stand-in for the host's API: an ordered map whose text form is its JSON.
package com.valbevan.fusionreactor.plugin.template.json;

import com.google.gson.GsonBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonLinkedHashMap extends LinkedHashMap<String, Object> {

	/** Copies the source; with deep, nested maps, lists and arrays are converted too. */
	public JsonLinkedHashMap(Map source, boolean deep) {
		for (Object entry : source.entrySet()) {
			final Map.Entry mapEntry = (Map.Entry) entry;
			put(String.valueOf(mapEntry.getKey()), deep ? SerializeJson.serialize(mapEntry.getValue()) : mapEntry.getValue());
		}
	}

	@Override
	public String toString() {
		return new GsonBuilder().disableHtmlEscaping().serializeNulls().create().toJson(this);
	}
}
