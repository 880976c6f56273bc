// Stand-in for the host's API: one series of a graph panel.
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

import java.util.LinkedHashMap;
import java.util.Map;

public class GraphSeries implements IJson {

	public enum Type {
		line, frgantt
	}

	private final String name;
	private Type type = Type.line;

	public GraphSeries(String name) {
		this.name = name;
	}

	public void setType(Type type) {
		this.type = type;
	}

	@Override
	public Map toJson() {
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("name", name);
		json.put("type", type);
		return json;
	}
}
