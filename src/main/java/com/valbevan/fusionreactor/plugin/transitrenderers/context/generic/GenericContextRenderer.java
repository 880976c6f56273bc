/*
 * Renders any transaction context as a generic tab page. It registers with an empty property
 * dictionary, so it carries no service filter. getTabPage ignores the settings map and returns a
 * page object that lists the short decorations and then shows the whole payload as a tree. The log
 * service reaches it through the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.context.generic;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.json.JsonLinkedHashMap;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer;

import java.util.Dictionary;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class GenericContextRenderer extends BaseContextRenderer {
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected LogService logService;

	@Override
	public LogService getLogger() {
		return logService;
	}

	@Override
	protected Dictionary getDictionary() {
		return new Properties();
	}

	@Override
	public ITransactionRenderer.ITransactionPage getTabPage(Context context, Map settings) {

		return new GenericContextPage(context);
	}

	/**
	 * Called by OSGi when there is a service we want bound to my bundle.
	 *
	 * @param logService
	 */
	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

	/**
	 * Called by OSGi when a bound service is removed from the OSGi framework.
	 *
	 * @param service
	 */
	protected void unbindLogService(LogService service) {
		// Only a matching service is cleared, so a newer binding is not lost when an older service
		// goes away.
		if (this.logService == service) {
			this.logService = null;
		}
	}


	/**
	 * Renderer for generic context.
	 *
	 */
	private static class GenericContextPage implements ITransactionRenderer.ITransactionPage {
		private Context context;

		public GenericContextPage(Context context) {
			this.context = context;
		}

		@Override
		public Object getPage() {
			TabPage page = new TabPage(context.getId(), context.getName());
			TabPageBuilder builder = new TabPageBuilder(page);
			String shorts = "";
			// A null or empty array skips the section, so no empty title appears. Each decoration
			// is followed by a line break.
			if (context.getShortDecoration() != null && context.getShortDecoration().length != 0) {
				for (String shortDecoration : context.getShortDecoration()) {
					shorts += shortDecoration + "<br/>";
				}
				builder.addTitleSection("Short Decorations", " left");
				builder.addTextSection(shorts, " left");
			}
			// There is no early notice here: the tree section is always added, even with no
			// decorations, and the payload goes in as given, with no rolling up.
			builder.addTreeSection(context.getId(), context.getName(), new JsonLinkedHashMap(context.getPayload(), true));
			return page;
		}
	}

}
