// Stand-in for the host's API: a table with headers, rows and an optional footer.
package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableSection extends Section {

	private final List<Row> rows = new ArrayList<>();
	private String[] headers;
	private double[] widths;
	private String emptyMessage;
	private Row footer;

	public TableSection(String id, String title) {
		this("table", id, title);
	}

	protected TableSection(String type, String id, String title) {
		super(type, id, title);
	}

	public void setHeaders(String[] headers, double[] widths) {
		this.headers = headers;
		this.widths = widths;
	}

	public void setEmptyMessage(String emptyMessage) {
		this.emptyMessage = emptyMessage;
	}

	public void addRow(Row row) {
		rows.add(row);
	}

	public void setFooter(Row footer) {
		this.footer = footer;
	}

	public int getRowCount() {
		return rows.size();
	}

	@Override
	protected Map getJsonObject() {
		final Map json = super.getJsonObject();
		json.put("headers", headers);
		json.put("widths", widths);
		json.put("rows", rows);
		json.put("footer", footer);
		json.put("emptyMessage", emptyMessage);
		return json;
	}
}
