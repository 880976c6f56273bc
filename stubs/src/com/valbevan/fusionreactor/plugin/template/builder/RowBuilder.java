// Stand-in for the host's API: fills one row of a table.
package com.valbevan.fusionreactor.plugin.template.builder;

import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Row;

public class RowBuilder {

	private final Row row;

	public RowBuilder(Row row) {
		this.row = row;
	}

	public Row getRow() {
		return row;
	}

	public void setRowClass(String rowClass) {
		row.setRowClass(rowClass);
	}

	public Cell addCell(String value) {
		final Cell cell = new Cell(value);
		row.addCell(cell);
		return cell;
	}

	public void addCells(Cell[] cells) {
		for (Cell cell : cells) {
			row.addCell(cell);
		}
	}
}
