// Stand-in for the host's API: one row of a table.
package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.json.IJson;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row implements IJson {

	private final List<Cell> cells = new ArrayList<>();
	private int[] colSpan;
	private String rowClass;

	public Row() {
	}

	public Row(Cell[] cells) {
		for (Cell cell : cells) {
			addCell(cell);
		}
	}

	public Row(String[] values) {
		for (String value : values) {
			addCell(new Cell(value));
		}
	}

	public void addCell(Cell cell) {
		cells.add(cell);
	}

	public Cell getCell(int index) {
		return cells.get(index);
	}

	/** The live list of cells. */
	public List<Cell> getCells() {
		return cells;
	}

	public void setColSpan(int[] colSpan) {
		this.colSpan = colSpan;
	}

	public void setRowClass(String rowClass) {
		this.rowClass = rowClass;
	}

	@Override
	public Map toJson() {
		final Map<String, Object> json = new LinkedHashMap<>();
		json.put("cells", cells);
		json.put("colSpan", colSpan);
		json.put("rowClass", rowClass);
		return json;
	}
}
