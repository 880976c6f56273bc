/*
 * Reuses JDBCTransactionRenderer's services, detail tabs and detailed columns for the
 * JDBCRequestRowCountRenderer flavor, changing only the list row and its columns. asList builds a
 * JDBCRowCountRowRenderer with the inherited license service, which the parent declares protected
 * so this subclass can read it.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.jdbc;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;

@SuppressWarnings("unused")
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JDBCRowCountTransactionRenderer extends JDBCTransactionRenderer {

  public JDBCRowCountTransactionRenderer() {
    super();
  }

  @Override
  protected Collection<String> getFlavor() {
    return Arrays.asList("JDBCRequestRowCountRenderer");
  }

  @Override
  public ITransactionRenderer.ITransactionListEntry asList(BaseTransaction tx, Map settings) {
    return new JDBCRowCountRowRenderer(tx, settings, this.iodLicenseService);
  }

  /**
   * Seven headers replace the parent's DB and API columns with Row Count. Widening URL to 40 keeps
   * the widths summing to 100: 4×10 + 40 + 10 + 10.
   */
  @Override
  public ITransactionRenderer.IColumns getRowColumns(boolean running) {
    final String[] headers = { running ? "Started" : "Finished", "Status Code /IP", "App /Txn",
        "ID /Thread", "URL", "Total & CPU (ms)", "Row Count" };
    final double[] widths = { 10d, 10d, 10d, 10d, 40d, 10d, 10d };
    return TransitRendereringHelper.newColumns(headers, widths);

  }

  @Override
  public ITransactionRenderer.IColumns getDetailedRowColumns(boolean running) {
    // Matches the parent's per-query layout exactly, with seven headers paired by index with seven
    // widths.
    final String[] headers = { "SQL", "Data Source", "Start Time", "Total Time (ms)", "DB Time (ms)",
        "Result Time (ms)", "Row Count" };
    final double[] widths = { 50d, 8d, 8d, 8d, 8d, 8d, 8d };

    return TransitRendereringHelper.newColumns(headers, widths);

  }
}
