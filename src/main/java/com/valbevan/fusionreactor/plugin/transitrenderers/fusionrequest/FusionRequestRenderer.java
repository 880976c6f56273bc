package com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.transitrenderers.BaseRenderer;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages.CookiesPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages.HeadersPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages.JDBCDetails;
import com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages.MainDetailsPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericAggregatePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericPropertiesPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericRelationPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.StackTracePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.TrappedThrowablePage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.log.LogService;

@SuppressWarnings("restriction")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class FusionRequestRenderer extends BaseRenderer {

	private static final String FUSION_REQUEST_FLAVOUR = "WebRequest";

	@Override
	protected Collection<String> getFlavor() {
		// Both flavour names map to this renderer, so Jetty handler transactions get the same row
		// and page layout as web requests.
		return Arrays.asList(FUSION_REQUEST_FLAVOUR, "JettyHandler");
	}

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected LogService logService;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ITransit transit;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IObfuscator obfuscator;

	@Override
	public LogService getLogger() {
		return logService;
	}

	@Override
	public ITransit getTransit() {
		return transit;
	}

	@Override
	public ITransactionRenderer.ITransactionListEntry asList(BaseTransaction tx, Map settings) {
		return new FusionRequestRowRenderer(configuration, tx, settings, obfuscator);
	}

	/**
	 * Tab order is the list order: main details, headers, cookies, JDBC and properties always come
	 * first; relation, context, throwable, stack trace and aggregate tabs are appended only when
	 * the transaction has that data.
	 */
	public List<ITransactionRenderer.ITransactionPage> asPages(BaseTransaction tx, Map settings) {
		List<ITransactionRenderer.ITransactionPage> pages = new ArrayList<ITransactionRenderer.ITransactionPage>();
		pages.add(new MainDetailsPage(tx, obfuscator));
		pages.add(new HeadersPage(tx, obfuscator));
		pages.add(new CookiesPage(tx, obfuscator));
		pages.add(new JDBCDetails(getComponentContext(), tx, configuration, settings));
		pages.add(new GenericPropertiesPage(tx));
		// needed returns null when no relation tab applies, so the page is added only on a
		// non-null result.
		GenericRelationPage relationPage = GenericRelationPage.needed(tx, transit, configuration, settings);
		if (relationPage != null) {
			pages.add(relationPage);
		}
		// One tab per context; transit picks the renderer for each context, so a transaction with
		// three contexts yields three extra tabs.
		for (Context context : tx.getContexts()) {
			IContextRenderer renderer = getTransit().getRenderer(context);
			pages.add(renderer.getTabPage(context, settings));
		}
		if (tx.getTrappedThrowable() != null) {
			pages.add(new TrappedThrowablePage(tx, settings));
		}
		if (tx.hasStackTrace()) {
			pages.add(new StackTracePage(tx, settings));
		}
		// The null check comes before size() so a transaction without aggregates never throws; the
		// tab also requires containsNoneJDBCAggs to accept the aggregates.
		if (tx.getAggregates() != null && tx.getAggregates().size() != 0 && containsNoneJDBCAggs(tx.getAggregates())) {
			pages.add(new GenericAggregatePage(tx));
		}
		return pages;
	}

	@Override
	public ITransactionRenderer.IColumns getRowColumns(boolean running) {
		// Headers and widths are parallel eight-entry arrays, and the widths sum to 100
		// (10+10+10+10+35+10+5+10). Only the first label depends on running. The row renderer must
		// emit cells in this same order.
		final String[] headers = { running ? "Started" : "Finished", "Status Code /IP", "App /Txn", "ID /Thread", "URL", "Total & CPU (ms)", "DB (ms)", "API (ms)" };
		final double[] widths = { 10, 10, 10, 10, 35, 10, 5, 10 };
		return TransitRendereringHelper.newColumns(headers, widths);
	}

	@Override
	public ITransactionRenderer.IColumns getDetailedRowColumns(boolean running) {
		// can ignore, we get the same regardless
		return getRowColumns(running);
	}

	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

	/**
	 * The identity check means unbinding a service that was already replaced by a newer binding
	 * leaves the newer one in place; the same rule holds for the other unbind methods.
	 */
	protected void unbindLogService(LogService service) {
		if (this.logService == service) {
			this.logService = null;
		}
	}

	protected void bindTransit(ITransit transit) {
		this.transit = transit;
	}

	protected void unbindTransit(ITransit transit) {
		if (this.transit == transit) {
			this.transit = null;
		}
	}

	protected void bindConfiguration(IConfiguration configuration) {
		this.configuration = configuration;
	}

	protected void unbindConfiguration(IConfiguration configuration) {
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}

	protected void bindObfuscator(IObfuscator obfuscator) {
		this.obfuscator = obfuscator;
	}

	protected void unbindObfuscator(IObfuscator obfuscator) {
		if (this.obfuscator == obfuscator) {
			this.obfuscator = null;
		}
	}
}
