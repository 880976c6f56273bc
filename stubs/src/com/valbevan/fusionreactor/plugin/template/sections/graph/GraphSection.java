// Stand-in for the host's API: a section of graphs whose data the UI loads from a location.
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GraphSection extends Section {

	public enum Type {
		Full, Half
	}

	private final List<Graph> graphs = new ArrayList<>();
	private Type size = Type.Half;
	private String dataLocation;

	public GraphSection(String id, String title) {
		super("graph", id, title);
	}

	public void setType(Type size) {
		this.size = size;
	}

	public Graph addGraph(String id, Graph.Type type) {
		final Graph graph = new Graph(id, type);
		graphs.add(graph);
		return graph;
	}

	public void setDataLocation(String dataLocation) {
		this.dataLocation = dataLocation;
	}

	@Override
	protected Map getJsonObject() {
		final Map json = super.getJsonObject();
		json.put("size", size);
		json.put("dataLocation", dataLocation);
		json.put("graphs", graphs);
		return json;
	}
}
