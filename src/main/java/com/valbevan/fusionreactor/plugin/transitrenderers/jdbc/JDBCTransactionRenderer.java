/*
 * Renders JDBCRequest transactions: asList builds JDBCRowRenderer rows, asPages builds
 * query-centered detail tabs, and the two column methods give an eight-column list layout and a
 * seven-column per-query layout. The license service reaches both the row renderer and the main
 * page, while the configuration reaches the queries and relation pages. Felix SCR activates the
 * component immediately, ignoring Configuration Admin, once all four mandatory references are
 * bound. JDBCRowCountTransactionRenderer extends it and inherits these bindings and the tab list.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.jdbc;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.transitrenderers.BaseRenderer;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages.JDBCDetails;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericAggregatePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericRelationPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.StackTracePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.TrappedThrowablePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.jdbc.pages.JDBCMainPage;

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

@SuppressWarnings("unused")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JDBCTransactionRenderer extends BaseRenderer {

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected LogService logService;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ITransit transit;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  /**
   * Protected, unlike configuration, so the row-count subclass can hand it to its own row
   * renderer.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected IODLicenseService iodLicenseService;

  /**
   * The only flavor returned by getFlavor here; a subclass overrides getFlavor to register under a
   * different name.
   */
  private static final String JDBC_REQUEST_FLAVOUR = "JDBCRequest";

  public JDBCTransactionRenderer() {
    super();
  }

  @Override
  protected Collection<String> getFlavor() {
    return Arrays.asList(JDBC_REQUEST_FLAVOUR);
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
    return new JDBCRowRenderer(tx, settings, iodLicenseService);
  }


  /**
   * Tabs follow a JDBC-specific order: main page, stack trace when present, the always-present
   * queries page, relation page when needed returns non-null, error page, one page per context,
   * then aggregates. For a tx with a stack trace, one context, and no throwable, relation or
   * aggregates, the list is main, stack trace, queries and the context page.
   */
  public List<ITransactionRenderer.ITransactionPage> asPages(BaseTransaction tx, Map settings) {
    List<ITransactionRenderer.ITransactionPage> pages = new ArrayList<ITransactionRenderer.ITransactionPage>();
    // main page
    pages.add(new JDBCMainPage(tx, this.iodLicenseService));

    if (tx.hasStackTrace()) {
      pages.add(new StackTracePage(tx, settings));
    }

    // queries page
    pages.add(new JDBCDetails(getComponentContext(), tx, configuration, settings));

    // relations page
    final GenericRelationPage relationPage = GenericRelationPage.needed(tx, transit, configuration, settings);
    if (relationPage != null) {
      pages.add(relationPage);
    }

    if (tx.getTrappedThrowable() != null) {
      pages.add(new TrappedThrowablePage(tx, settings));
    }

    // Contexts Page
    for (Context context : tx.getContexts()) {
      // getTabPage is called directly on the returned renderer, so each context must have one
      // registered with transit.
      IContextRenderer renderer = getTransit().getRenderer(context);
      pages.add(renderer.getTabPage(context, settings));
    }

    // The null and size checks run before containsNoneJDBCAggs, so that method never receives a
    // null or empty collection.
    if (tx.getAggregates() != null && tx.getAggregates().size() != 0 && containsNoneJDBCAggs(tx.getAggregates())) {
      pages.add((new GenericAggregatePage(tx)));
    }

    return pages;
  }


  @Override
  public ITransactionRenderer.IColumns getRowColumns(boolean running) {
    // The list layout is identical to the generic and HTTP renderers: eight headers paired with
    // widths that sum to 100, with the first header chosen by running.
    final String[] headers = { running ? "Started" : "Finished", "Status Code /IP", "App /Txn",
        "ID /Thread", "URL", "Total & CPU (ms)", "DB (ms)", "API (ms)" };
    final double[] widths = { 10d, 10d, 10d, 10d, 35d, 10d, 5d, 10d };

    return TransitRendereringHelper.newColumns(headers, widths);
  }

  @Override
  public ITransactionRenderer.IColumns getDetailedRowColumns(boolean running) {
    // In the per-query layout, SQL takes 50 and each of the six other columns takes 8, paired by
    // index with the headers.
    final String[] headers = { "SQL", "Data Source", "Start Time", "Total Time (ms)", "DB Time (ms)",
        "Result Time (ms)", "Row Count" };
    final double[] widths = { 50d, 8d, 8d, 8d, 8d, 8d, 8d };
    return TransitRendereringHelper.newColumns(headers, widths);
  }


// OSGi Binding

  protected void bindLogService(LogService logService) {
    this.logService = logService;
  }

  /**
   * Clears the field only when the departing service is the one held, so an unbind that follows a
   * rebind keeps the replacement.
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

  protected void bindIodLicenseService(IODLicenseService iodLicenseService) {
    this.iodLicenseService = iodLicenseService;
  }

  /**
   * The same identity check applies here; the row-count subclass reads this field, so it must stay
   * bound for as long as rows are rendered.
   */
  protected void unbindIodLicenseService(IODLicenseService service) {
    if (this.iodLicenseService == service) {
      this.iodLicenseService = null;
    }
  }

}
