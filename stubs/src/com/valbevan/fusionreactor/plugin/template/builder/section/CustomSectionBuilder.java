// Stand-in for the host's API: fills a custom section.
package com.valbevan.fusionreactor.plugin.template.builder.section;

import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;

public class CustomSectionBuilder {

	private final CustomSection section;

	public CustomSectionBuilder(CustomSection section) {
		this.section = section;
	}

	public void setShowHeader(boolean showHeader) {
		section.setShowHeader(showHeader);
	}
}
