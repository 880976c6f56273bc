// Stand-in for the host's API: base of every section of a page.
package com.valbevan.fusionreactor.plugin.template.sections;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Section implements IJson {

	private final String type;
	private final String id;
	private final String title;
	private boolean showHeader = true;
	private String classes = "";

	protected Section(String type, String id, String title) {
		this.type = type;
		this.id = id;
		this.title = title;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public void addClass(String className) {
		classes = classes.isEmpty() ? className : classes + " " + className;
	}

	/** The section as a JSON object; subclasses add their content. */
	protected Map getJsonObject() {
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("type", type);
		json.put("id", id);
		json.put("title", title);
		json.put("showHeader", showHeader);
		json.put("classes", classes);
		return json;
	}

	@Override
	public final Map toJson() {
		return getJsonObject();
	}
}
