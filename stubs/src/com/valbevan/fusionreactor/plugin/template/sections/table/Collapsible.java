// Stand-in for the host's API: a table whose rows carry actions and can be expanded.
package com.valbevan.fusionreactor.plugin.template.sections.table;

import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Collapsible {

	private Collapsible() {
	}

	public static class CollapsibleRow extends Row {

		private String id;
		private final List<ButtonControl> actions = new ArrayList<>();
		private final List<CollapsibleRow> subRows = new ArrayList<>();
		private final List<String> rowClasses = new ArrayList<>();
		private String drillable;
		private boolean link;

		public CollapsibleRow() {
		}

		public CollapsibleRow(String id) {
			this.id = id;
		}

		public CollapsibleRow(Cell[] cells) {
			super(cells);
		}

		public CollapsibleRow(String[] values) {
			super(values);
		}

		public void addAction(ButtonControl action) {
			actions.add(action);
		}

		public List<ButtonControl> getActions() {
			return actions;
		}

		public void setActions(ButtonControl[] actions) {
			this.actions.clear();
			this.actions.addAll(Arrays.asList(actions));
		}

		public void addSubRow(CollapsibleRow subRow) {
			subRows.add(subRow);
		}

		public void addRowClass(String rowClass) {
			rowClasses.add(rowClass);
		}

		public void setDrillable(String drillable) {
			this.drillable = drillable;
		}

		public void setLink(boolean link) {
			this.link = link;
		}

		@Override
		public Map toJson() {
			final Map json = super.toJson();
			json.put("id", id);
			json.put("actions", actions);
			json.put("subRows", subRows);
			json.put("rowClasses", rowClasses);
			json.put("drillable", drillable);
			json.put("link", link);
			return json;
		}
	}

	public static class CollapsibleTable extends TableSection {

		private boolean expanded;

		public CollapsibleTable(String id, String title) {
			super("collapsibleTable", id, title);
		}

		public void setExpanded(boolean expanded) {
			this.expanded = expanded;
		}

		@Override
		protected Map getJsonObject() {
			final Map json = super.getJsonObject();
			json.put("expanded", expanded);
			return json;
		}
	}
}
