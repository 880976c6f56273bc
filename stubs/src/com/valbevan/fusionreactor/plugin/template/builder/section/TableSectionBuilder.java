// Stand-in for the host's API: fills a table section.
package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;

public class TableSectionBuilder {

	private final TableSection section;

	public TableSectionBuilder(TableSection section) {
		this.section = section;
	}

	public TableSectionBuilder(String id) {
		this(new TableSection(id, ""));
	}

	public TableSection getSection() {
		return section;
	}

	public void setHeaders(String[] headers, double[] widths) {
		section.setHeaders(headers, widths);
	}

	public void setEmptyMessage(String emptyMessage) {
		section.setEmptyMessage(emptyMessage);
	}

	public void setShowHeader(boolean showHeader) {
		section.setShowHeader(showHeader);
	}

	public void addClass(String className) {
		section.addClass(className);
	}

	public RowBuilder addRow(Row row) {
		section.addRow(row);
		return new RowBuilder(row);
	}

	public RowBuilder addRow() {
		return addRow(new Row());
	}

	public RowBuilder addRow(String[] values) {
		return addRow(new Row(values));
	}

	public RowBuilder addRow(String[] values, int[] colSpan) {
		final RowBuilder rowBuilder = addRow(values);
		rowBuilder.getRow().setColSpan(colSpan);
		return rowBuilder;
	}

	/** A two-column row: the header, then the value. */
	public RowBuilder addRow(String header, String value) {
		return addRow(new String[] { header, value });
	}

	public void setTableFooter(Row footer) {
		section.setFooter(footer);
	}
}
