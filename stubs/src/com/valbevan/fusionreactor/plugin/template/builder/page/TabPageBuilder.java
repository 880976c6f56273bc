// Stand-in for the host's API: adds the usual sections to a tab page.
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TextSection;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleTable;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;

import java.util.Map;

public class TabPageBuilder extends PageBuilder {

	public TabPageBuilder(String id, String title) {
		super(id, title);
	}

	public TabPageBuilder(TabPage page) {
		super(page);
	}

	private String nextId(String kind) {
		return "_" + kind + getPage().getSections().size();
	}

	public TableSectionBuilder addTableSection(String id) {
		return addTableSection(id, "");
	}

	public TableSectionBuilder addTableSection(String id, String title) {
		final TableSection section = new TableSection(id, title);
		addSection(section);
		return new TableSectionBuilder(section);
	}

	public TableSectionBuilder addCollapsibleTableSection(String id, String title) {
		final CollapsibleTable section = new CollapsibleTable(id, title);
		addSection(section);
		return new TableSectionBuilder(section);
	}

	public CustomSectionBuilder addTextSection(String title, String text, String classes) {
		final TextSection section = new TextSection(nextId("text"), text, title, classes);
		addSection(section);
		return new CustomSectionBuilder(section);
	}

	public CustomSectionBuilder addTextSection(String text, String classes) {
		return addTextSection("", text, classes);
	}

	public void addTitleSection(String title, String classes) {
		final CustomSection section = new CustomSection(nextId("title"), title, "title");
		section.addClass(classes);
		addSection(section);
	}

	public void addTreeSection(String id, String title, Map tree) {
		final CustomSection section = new CustomSection(id, title, "tree");
		section.addValue("tree", tree);
		addSection(section);
	}

	public void addCodeSection(String code) {
		addCodeSection(code, "");
	}

	public void addCodeSection(String code, String classes) {
		final CustomSection section = new CustomSection(nextId("code"), "", "code");
		section.addValue("content", code);
		section.addClass(classes);
		addSection(section);
	}

	public void addStackTraceSection(StackTraceElement[] frames, boolean debuggerAvailable, boolean showDecompileLinks) {
		final CustomSection section = new CustomSection(nextId("stackTrace"), "Stack Trace", "stackTrace");
		section.addValue("content", Formatter.stackTraceToFormattedHtml(frames, debuggerAvailable, showDecompileLinks));
		addSection(section);
	}

	/** The throwable and each of its causes, with their frames. */
	public void addStackTraceSection(Throwable throwable, boolean debuggerAvailable, boolean debuggerExceptionEnabled,
			boolean showDecompileLinks) {
		final StringBuilder html = new StringBuilder();
		for (Throwable current = throwable; current != null; current = current.getCause()) {
			html.append(current == throwable ? "" : "Caused by: ").append(Formatter.htmlEscape(current.toString())).append("<br/>");
			html.append(Formatter.stackTraceToFormattedHtml(current.getStackTrace(), debuggerAvailable, showDecompileLinks));
		}
		final CustomSection section = new CustomSection(nextId("stackTrace"), Formatter.htmlEscape(throwable.getClass().getName()), "stackTrace");
		section.addValue("content", html.toString());
		section.addValue("debuggerExceptionEnabled", debuggerExceptionEnabled);
		addSection(section);
	}
}
