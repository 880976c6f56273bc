/*
 * Supplies the default renderer for transactions: asList wraps a transaction in a
 * GenericRowRenderer for list rows, asPages builds the ordered detail tabs, and getRowColumns
 * gives the matching eight column headers and widths. Felix SCR activates the component
 * immediately, ignores Configuration Admin data, and injects the log, transit and configuration
 * services through the bind methods. asPages reads both transit and configuration, so it relies on
 * those references being bound first. The single flavor "Default" and an empty dictionary are
 * returned through the getFlavor and getDictionary overrides.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.generic;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.transitrenderers.BaseRenderer;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericAggregatePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericMainPageRenderer;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericPropertiesPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.GenericRelationPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.StackTracePage;
import com.valbevan.fusionreactor.plugin.transitrenderers.generic.pages.TrappedThrowablePage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.service.log.LogService;

@SuppressWarnings("unused")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class GenericTransactionRenderer extends BaseRenderer {

  /**
   * Mandatory unary references make SCR hold activation until exactly one service of each type is
   * bound; the fields are then written only by the bind and unbind methods below.
   */
  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected LogService logService;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  protected ITransit transit;

  @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
  private IConfiguration configuration;

  public GenericTransactionRenderer() {
    super();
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
    return new GenericRowRenderer(tx, settings);
  }


  /**
   * Builds the tab list in a fixed order: main and properties pages always, then a relation page
   * when GenericRelationPage.needed returns non-null, one page per context of tx, then error,
   * stack trace and aggregate pages, each only when tx has that data. For a tx with two contexts
   * and a trapped throwable but no stack trace or aggregates, the result is main, properties, two
   * context pages and the error page, plus a relation page if one is needed.
   */
  public List<ITransactionRenderer.ITransactionPage> asPages(BaseTransaction tx, Map settings) {
    List<ITransactionRenderer.ITransactionPage> pages = new ArrayList<ITransactionRenderer.ITransactionPage>();
    // main page
    pages.add(new GenericMainPageRenderer(tx));
    // properties page
    pages.add(new GenericPropertiesPage(tx));

    final GenericRelationPage relationPage = GenericRelationPage.needed(tx, transit, configuration, settings);
    if (relationPage != null) {
      pages.add(relationPage);
    }

    // registered contexts get pages too
    for (Context context : tx.getContexts()) {
      // Each context's tab comes from the renderer transit returns for it, and getTabPage is
      // called on that result with no null check, so every context in tx must have a renderer.
      IContextRenderer renderer = getTransit().getRenderer(context);
      pages.add(renderer.getTabPage(context, settings));
    }

    if (tx.getTrappedThrowable() != null) {
      pages.add(new TrappedThrowablePage(tx, settings));
    }
    if (tx.hasStackTrace()) {
      pages.add(new StackTracePage(tx, settings));
    }

    // A null or empty aggregate collection adds no page; the null test has to run first so size()
    // is never called on null.
    if (tx.getAggregates() != null && tx.getAggregates().size() != 0) {
      pages.add((new GenericAggregatePage(tx)));
    }

    return pages;
  }


  @Override
  protected Dictionary getDictionary(String flavor) {
    // Every flavor, whatever its name, gets a fresh empty Properties, so no extra properties are
    // attached.
    return new Properties();
  }

  @Override
  protected Collection<String> getFlavor() {
    return Arrays.asList("Default");
  }

  /**
   * Headers and widths pair by index, eight of each, and the widths add up to 100; only the first
   * header changes, reading Started while running and Finished otherwise.
   */
  @Override
  public ITransactionRenderer.IColumns getRowColumns(boolean running) {
    final String[] headers = { running ? "Started" : "Finished", "Status Code /IP", "App /Txn",
        "ID /Thread", "URL", "Total & CPU (ms)", "DB (ms)", "API (ms)" };
    final double[] widths = { 10d, 10d, 10d, 10d, 35d, 10d, 5d, 10d };
    return TransitRendereringHelper.newColumns(headers, widths);
  }

  @Override
  public ITransactionRenderer.IColumns getDetailedRowColumns(boolean running) {
    // The detailed layout is the same eight-column list layout, so both views stay in step when
    // getRowColumns changes.
    return getRowColumns(running);
  }


  // OSGi Binding

  protected void bindLogService(LogService logService) {
    this.logService = logService;
  }

  /**
   * Clears the field only when the departing service is the one currently held, so an unbind that
   * arrives after a replacement was bound leaves the new service in place.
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


}
