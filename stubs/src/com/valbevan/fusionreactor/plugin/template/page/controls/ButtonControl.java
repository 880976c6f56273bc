// Stand-in for the host's API: a button of a row, with its link or its event function.
package com.valbevan.fusionreactor.plugin.template.page.controls;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

import java.util.LinkedHashMap;
import java.util.Map;

public class ButtonControl implements IControl, IJson {

	private final String id;
	private final String label;
	private final String url;
	private String icon;
	private String eventFunction;
	private String[] eventArguments;
	private boolean showLabel = true;
	private String classNames = "";
	private boolean disabled;

	public ButtonControl(String id, String label, String url) {
		this(id, label, url, null);
	}

	public ButtonControl(String id, String label, String url, Icon icon) {
		this(id, label, url, icon, null);
	}

	public ButtonControl(String id, String label, String url, Icon icon, String eventFunction) {
		this.id = id;
		this.label = label;
		this.url = url;
		this.icon = icon == null ? null : "icon-" + icon.name();
		this.eventFunction = eventFunction;
	}

	public void setEventFunction(String eventFunction, String[] eventArguments) {
		this.eventFunction = eventFunction;
		this.eventArguments = eventArguments;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public void setClassNames(String classNames) {
		this.classNames = classNames;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	@Override
	public Map toJson() {
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", id);
		json.put("label", label);
		json.put("url", url);
		json.put("icon", icon);
		json.put("eventFunction", eventFunction);
		json.put("eventArguments", eventArguments);
		json.put("showLabel", showLabel);
		json.put("classNames", classNames);
		json.put("disabled", disabled);
		return json;
	}
}
