// Stand-in for the host's API: one graph of panels.
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Graph implements IJson {

	public enum Type {
		normal
	}

	private final String id;
	private final Type type;
	private final List<Panel> panels = new ArrayList<>();

	public Graph(String id, Type type) {
		this.id = id;
		this.type = type;
	}

	public void addPanel(Panel panel) {
		panels.add(panel);
	}

	@Override
	public Map toJson() {
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", id);
		json.put("type", type);
		json.put("panels", panels);
		return json;
	}
}
