// Stand-in for the host's API: a section of a given type holding named values.
package com.valbevan.fusionreactor.plugin.template.sections.custom;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomSection extends Section {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public CustomSection(String id, String title, String type) {
		super(type, id, title);
	}

	public void addValue(String key, Object value) {
		values.put(key, value);
	}

	@Override
	protected Map getJsonObject() {
		final Map json = super.getJsonObject();
		json.putAll(values);
		return json;
	}
}
