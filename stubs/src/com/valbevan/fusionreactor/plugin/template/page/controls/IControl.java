// Stand-in for the host's API: a control of the UI, and its icons.
package com.valbevan.fusionreactor.plugin.template.page.controls;

public interface IControl {

	enum Icon {
		log, alignLeft, remove, stop, clock, pause, bug
	}
}
