package com.valbevan.fusionreactor.plugin.transitrenderers.http;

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

@SuppressWarnings({ "Duplicates" })
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class HttpRenderer extends BaseRenderer {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected LogService logService;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ITransit transit;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IObfuscator obfuscator;

  public HttpRenderer() {
    super();
  }

  // getFlavor wraps this array in a fixed-size list backed by it, so flavor names cannot be added
  // or removed through that list.
  private final String[] flavors = new String[] { "HttpClient", "OkHttp", "Micronaut", "Vertx" };

  @Override
  protected Collection<String> getFlavor() {
    return Arrays.asList(flavors);
  }

  @Override
  public LogService getLogger() {
    return logService;
  }

  @Override
  public ITransit getTransit() {
    return transit;
  }

  /*
   * (non-Javadoc)
   * @see com.valbevan.apm.transit.api.ITransactionRenderer#asList(com.valbevan.apm.transit.txn.BaseTransaction, java.util.Map) ()
   */
  @Override
  public ITransactionRenderer.ITransactionListEntry asList(BaseTransaction tx, Map settings) {
    return new HttpRowRenderer(configuration, tx, settings, obfuscator);
  }


  // Orders the tabs as main details, headers, cookies and properties, which are always present. A
  // relation page follows when needed returns non-null, then one page per context, then error,
  // stack trace and aggregate pages, each only when tx carries that data.
  public List<ITransactionRenderer.ITransactionPage> asPages(BaseTransaction tx, Map settings) {
    List<ITransactionRenderer.ITransactionPage> pages = new ArrayList<ITransactionRenderer.ITransactionPage>();
    // main page
    pages.add(new MainDetailsPage(tx, obfuscator));
    // headers page
    pages.add(new HeadersPage(tx, obfuscator));
    // cookies page
    pages.add(new CookiesPage(tx, obfuscator));
    // properties & relation pages
    pages.add(new GenericPropertiesPage(tx));

    final GenericRelationPage relationPage = GenericRelationPage.needed(tx, transit, configuration, settings);
    if (relationPage != null) {
      pages.add(relationPage);
    }

    // registered contexts get pages too
    for (Context context : tx.getContexts()) {
      // getTabPage is called straight on the renderer transit returns, so every context on the
      // transaction must have one registered.
      IContextRenderer renderer = getTransit().getRenderer(context);
      pages.add(renderer.getTabPage(context, settings));
    }

    if (tx.getTrappedThrowable() != null) {
      pages.add(new TrappedThrowablePage(tx, settings));
    }

    if (tx.hasStackTrace()) {
      pages.add(new StackTracePage(tx, settings));
    }

    // Unlike the generic renderer, a non-empty aggregate collection adds the tab only when
    // containsNoneJDBCAggs also returns true. The conditions short-circuit left to right, so a
    // null collection is never sized or passed on.
    if (tx.getAggregates() != null && tx.getAggregates().size() != 0 && containsNoneJDBCAggs(tx.getAggregates())) {
      pages.add((new GenericAggregatePage(tx)));
    }

    return pages;
  }


  @Override
  public ITransactionRenderer.IColumns getRowColumns(boolean running) {
    // Eight headers are paired by index with eight widths that sum to 100, matching the generic
    // renderer's list layout.
    final String[] headers = { running ? "Started" : "Finished", "Status Code /IP", "App /Txn",
        "ID /Thread", "URL", "Total & CPU (ms)", "DB (ms)", "API (ms)" };
    final double[] widths = { 10d, 10d, 10d, 10d, 35d, 10d, 5d, 10d };
    return TransitRendereringHelper.newColumns(headers, widths);
  }

  @Override
  public ITransactionRenderer.IColumns getDetailedRowColumns(boolean running) {
    return getRowColumns(running);
  }


  // OSGi Binding

  protected void bindLogService(LogService logService) {
    this.logService = logService;
  }

  // Clears the field only when the departing service is the one held, so a late unbind cannot wipe
  // out a newer binding.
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

  // Every row and the first three pages this renderer creates receive this reference, so it must
  // be bound before asList or asPages run.
  protected void bindObfuscator(IObfuscator obfuscator) {
    this.obfuscator = obfuscator;
  }

  protected void unbindObfuscator(IObfuscator obfuscator) {
    if (this.obfuscator == obfuscator) {
      this.obfuscator = null;
    }
  }
}
