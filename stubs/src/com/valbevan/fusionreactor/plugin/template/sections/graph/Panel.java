// Stand-in for the host's API: a panel of series in a graph.
package com.valbevan.fusionreactor.plugin.template.sections.graph;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Panel implements IJson {

	private final String id;
	private final List<GraphSeries> series = new ArrayList<>();

	public Panel(String id) {
		this.id = id;
	}

	public void addSeries(GraphSeries graphSeries) {
		series.add(graphSeries);
	}

	@Override
	public Map toJson() {
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", id);
		json.put("series", series);
		return json;
	}
}
