// Stand-in for the host's API: one tab of a transaction's details.
package com.valbevan.fusionreactor.plugin.template.sections.tab;

import com.valbevan.fusionreactor.plugin.template.json.IJson;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TabPage implements IPage, IJson {

	private final String id;
	private final String title;
	private final List<Section> sections = new ArrayList<>();

	public TabPage(String id, String title) {
		this.id = id;
		this.title = title;
	}

	@Override
	public void addSection(Section section) {
		sections.add(section);
	}

	public List<Section> getSections() {
		return sections;
	}

	@Override
	public Map toJson() {
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", id);
		json.put("title", title);
		json.put("sections", sections);
		return json;
	}
}
