// Stand-in for the host's API: builds a page and gives it as JSON.
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.json.SerializeJson;
import com.valbevan.fusionreactor.plugin.template.sections.Section;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;

public class PageBuilder {

	private final TabPage page;

	public PageBuilder(String id, String title) {
		this(new TabPage(id, title));
	}

	public PageBuilder(TabPage page) {
		this.page = page;
	}

	public TabPage getPage() {
		return page;
	}

	public void addSection(Section section) {
		page.addSection(section);
	}

	public String toJSONString() {
		return SerializeJson.serialize(page).toString();
	}
}
