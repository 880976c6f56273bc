// Stand-in for the host's API: a section of text.
package com.valbevan.fusionreactor.plugin.template.sections.custom;

public class TextSection extends CustomSection {

	public TextSection(String id, String text, String title, String classes) {
		super(id, title, "text");
		addValue("text", text);
		addClass(classes);
	}
}
