// Stand-in for the host's API: a section of two columns of sections.
package com.valbevan.fusionreactor.plugin.template.sections.columns;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColumnSection extends Section {

	private final List<Section> left = new ArrayList<>();
	private final List<Section> right = new ArrayList<>();

	public ColumnSection(String id, String title) {
		super("columns", id, title);
	}

	public void addLeftSection(Section section) {
		left.add(section);
	}

	public void addRightSection(Section section) {
		right.add(section);
	}

	public List<Section> getLeftSections() {
		return left;
	}

	public boolean isEmpty() {
		return left.isEmpty() && right.isEmpty();
	}

	@Override
	protected Map getJsonObject() {
		final Map json = super.getJsonObject();
		json.put("left", left);
		json.put("right", right);
		return json;
	}
}
