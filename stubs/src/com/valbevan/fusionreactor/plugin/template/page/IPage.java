// Stand-in for the host's API: a page that sections are added to.
package com.valbevan.fusionreactor.plugin.template.page;

import com.valbevan.fusionreactor.plugin.template.sections.Section;

public interface IPage {

	void addSection(Section section);
}
