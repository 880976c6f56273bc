/*
 * An OSGi component that renders transactions of the "MongoDB" flavor in the transaction list and
 * detail views. The container injects the log service, transit and configuration through the bind
 * and unbind methods. asList wraps each transaction in a MongoRowRenderer, passing along the
 * configuration, and getRowColumns supplies headers that line up with that row's cells. asPages
 * builds the detail tabs in a fixed order, with optional tabs added only when the transaction has
 * the matching data.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.mongo;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.transitrenderers.BaseRenderer;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericAggregatePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericPropertiesPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericRelationPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.StackTracePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.TrappedThrowablePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.mongo.pages.MongoMainPage;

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

/**
 * The component starts immediately and ignores configuration admin. Its settings come from the
 * injected IConfiguration instead.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)

public class MongoTransactionRenderer extends BaseRenderer {

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected LogService logService;

	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	protected ITransit transit;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

	@Override
	protected Collection<String> getFlavor() {
		// The flavor name that BaseRenderer uses to match transactions to this renderer.
		return Arrays.asList("MongoDB");
	}

	@Override
	public LogService getLogger() {
		return this.logService;
	}

	@Override
    /** @see com.valbevan.apm.transit.api.ITransactionRenderer#getTransit() */
	public ITransit getTransit() {
		return transit;
	}

	@Override
    /** @see com.valbevan.apm.transit.api.ITransactionRenderer#asList(com.valbevan.apm.transit.txn.BaseTransaction, java.util.Map) */
	public ITransactionRenderer.ITransactionListEntry asList(BaseTransaction tx, Map settings) {
        return new MongoRowRenderer(tx, settings, configuration);
	}

	/**
	 * Tab order: main and properties always come first; a relation page follows only when needed
	 * returns one; then one tab per context from that context's renderer; then trapped throwable,
	 * stack trace and aggregates, each only when present. An empty or null aggregate collection
	 * adds no tab.
	 */
	public List<ITransactionRenderer.ITransactionPage> asPages(BaseTransaction tx, Map settings) {
		List<ITransactionRenderer.ITransactionPage> pages = new ArrayList<ITransactionRenderer.ITransactionPage>();
		pages.add(new MongoMainPage(tx));
		pages.add(new GenericPropertiesPage(tx));


                GenericRelationPage relationPage = GenericRelationPage.needed(tx, transit, configuration, settings);
                if (relationPage != null) {
                    pages.add(relationPage);
                }

                for (Context context : tx.getContexts()) {
                    IContextRenderer renderer = getTransit().getRenderer(context);
                    pages.add(renderer.getTabPage(context, settings));
                }

		if(tx.getTrappedThrowable() != null) {
			pages.add(new TrappedThrowablePage(tx, settings));
		}

		if(tx.hasStackTrace()) {
			pages.add(new StackTracePage(tx, settings));
		}

		if(tx.getAggregates() != null && tx.getAggregates().size() != 0) {
			pages.add(new GenericAggregatePage(tx));
		}
		
		return pages;
	}

	@Override
	/** @see com.valbevan.apm.transit.api.ITransactionRenderer#getRowColumns(boolean) */
	public ITransactionRenderer.IColumns getRowColumns(boolean running) {
        // Eight headers and eight widths, which add up to 100 (10+10+10+10+35+10+5+10). Index i of
        // each array must match the i-th cell added by MongoRowRenderer.
        String[] headers = { running ? "Started" : "Finished", "Status Code /IP", "App /Txn", "ID /Thread", "URL", "Total & CPU (ms)", "DB (ms)", "API (ms)" };
        double[] widths = { 10D, 10D, 10D, 10D, 35D, 10D, 5D, 10D };
		return TransitRendereringHelper.newColumns(headers, widths);
	}

	@Override
	/** @see com.valbevan.apm.transit.api.ITransactionRenderer#getDetailedRowColumns(boolean) */
        public ITransactionRenderer.IColumns getDetailedRowColumns(boolean running) {
            return this.getRowColumns(running);
        }

	/**
	 * The bind and unbind pairs keep the injected references current. Each unbind clears a field
	 * only when the departing service is the one held, so an unbind for another instance leaves
	 * the current reference in place.
	 */
	protected void bindLogService(LogService logService) {
		this.logService = logService;
	}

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
}
