// Stand-in for the host's API: one cell of a table row, with extra lines under its value.
package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Cell implements IJson {

	private final String value;
	private final List<String> extras = new ArrayList<>();
	private String className;

	public Cell(String value) {
		this.value = value;
	}

	public void addExtra(String extra) {
		extras.add(extra);
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public Map toJson() {
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("value", value);
		json.put("extras", extras);
		json.put("className", className);
		return json;
	}
}
