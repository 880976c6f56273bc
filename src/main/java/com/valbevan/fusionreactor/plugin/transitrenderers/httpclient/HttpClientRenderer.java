package com.valbevan.fusionreactor.plugin.transitrenderers.httpclient;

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

/**
 * Activated immediately and ignores configuration admin, so it starts as soon as all mandatory
 * references are satisfied.
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class HttpClientRenderer extends BaseRenderer {
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected LogService logService;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    protected ITransit transit;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IObfuscator obfuscator;

    @Override
    protected Collection<String> getFlavor() {
        // The single flavor this renderer answers for.
        return Arrays.asList("HTTPClient");
    }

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
        // Mutates the caller's settings map; the row renderer only tests whether the useStatusCode
        // key exists, so its value is never read.
        settings.put("useStatusCode", "true");
        return new HttpClientRowRenderer(tx, settings);
    }

    public List<ITransactionRenderer.ITransactionPage> asPages(BaseTransaction tx, Map settings) {
        // Tab order is fixed: main details, headers, cookies and properties always come first,
        // followed by the optional pages in the order they are checked below.
        List<ITransactionRenderer.ITransactionPage> pages = new ArrayList<>();

        pages.add(new MainDetailsPage(tx, obfuscator));
        pages.add(new HttpClientHeaderPage(tx, obfuscator));
        pages.add(new CookiesPage(tx, obfuscator));
        pages.add(new GenericPropertiesPage(tx));

        // A null result means no relation tab is added.
        GenericRelationPage relationPage = GenericRelationPage.needed(tx, transit, configuration, settings);
        if (relationPage != null) pages.add(relationPage);

        // Each context attached to the transaction adds one tab, built by whichever renderer
        // transit returns for that context.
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

        // The aggregate tab requires non-empty aggregates that also pass containsNoneJDBCAggs.
        if (tx.getAggregates() != null && tx.getAggregates().size() != 0 && containsNoneJDBCAggs(tx.getAggregates()))
            pages.add(new GenericAggregatePage(tx));

        return pages;
    }

    @Override
    public ITransactionRenderer.IColumns getRowColumns(boolean running) {
        // Six headers with widths summing to 100. The first header reads 'Started' for running
        // lists and 'Finished' otherwise, and the order matches the cells HttpClientRowRenderer
        // adds.
        final String[] headers = {running ? "Started" : "Finished", "Status Code /IP", "App /Txn", "ID /Thread", "URL", "Time (ms)"};
        final double[] widths = {10, 10, 10, 10, 50, 10};

        return TransitRendereringHelper.newColumns(headers, widths);
    }

    @Override
    public ITransactionRenderer.IColumns getDetailedRowColumns(boolean running) {
        // Detailed and plain rows share one column layout, matching getDetailedRow and getRow,
        // which build the same row.
        return getRowColumns(running);
    }

    protected void bindLogService(LogService logService) {
        this.logService = logService;
    }

    /**
     * Clears the field only when the departing service is the one held, so unbinding an older
     * instance after a replacement was bound keeps the replacement.
     */
    protected void unbindLogService(LogService service) {
        if (this.logService == service)
            this.logService = null;
    }

    protected void bindTransit(ITransit transit) {
        this.transit = transit;
    }

    /**
     * Same identity check as unbindLogService.
     */
    protected void unbindTransit(ITransit transit) {
        if (this.transit == transit)
            this.transit = null;
    }

    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Same identity check as unbindLogService.
     */
    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration)
            this.configuration = null;
    }

    protected void bindObfuscator(IObfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }

    /**
     * Same identity check as unbindLogService.
     */
    protected void unbindObfuscator(IObfuscator obfuscator) {
        if (this.obfuscator == obfuscator)
            this.obfuscator = null;
    }
}
