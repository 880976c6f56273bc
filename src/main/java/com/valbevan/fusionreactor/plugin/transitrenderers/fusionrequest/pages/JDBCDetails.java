/*
 * Builds the JDBC tab of a transaction detail view. getPage takes the list returned by
 * TransitRendereringHelper.getAllChildrenAndSelf, keeps only entries whose flavor is
 * "JDBCRequest", and splits them into running and finished lists. It then adds summary tables
 * built from this transaction's own aggregates, followed by detail tables whose rows come from the
 * transit's JDBC renderer. The ITransit service is looked up from the OSGi bundle context on first
 * use and cached in a field. The finished table compares its per-row sums with the
 * transaction-wide aggregates to report pruned requests, and uses those aggregates for its footer.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.page.IPage;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleTable;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;
import com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.JDBCTransactionSpeedComparator;
import com.valbevan.fusionreactor.plugin.ui.helpers.BaseTransactionDateComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

public class JDBCDetails implements ITransactionRenderer.ITransactionPage {

  private ComponentContext        context;
  private BaseTransaction         transaction;
  private IConfiguration          configuration;
  /**
   * Copied into the renderer settings for each finished row, and also read for the cloud-tunnel
   * flag.
   */
  private final Map<String,String> settings;
  /**
   * Stays null until getTransit finds the service, and if no service is found the lookup is tried
   * again on the next call.
   */
  private ITransit                transit;

  public JDBCDetails( ComponentContext context, BaseTransaction transaction, IConfiguration configuration,
                      Map<String, String> settings ) {
    this.context = context;
    this.transaction = transaction;
    this.configuration = configuration;
    this.settings = settings;
  }

  @Override
  public Object getPage() {
    TabPage page = new TabPage( "jdbc", "JDBC" );
    TabPageBuilder tpb = new TabPageBuilder( page );
    List<BaseTransaction> allChildren = TransitRendereringHelper.getAllChildrenAndSelf( transaction );
    allChildren = filter( allChildren );

    // The page still shows the summary tables when there are no JDBC children but the transaction
    // has a "jdbc.row.count" aggregate; the detail sections are then skipped because both lists
    // are empty.
    if ( allChildren == null || ( allChildren.size() == 0 && transaction.getAggregate( "jdbc.row.count" ) == null ) ) {
      tpb.addTextSection( "There are no JDBC requests as part of this transaction.", " center alert alert-info" );
      return page;
    }

    // Both lists are sized to the full input, so neither has to grow whichever way the split
    // falls.
    List<BaseTransaction> running = new ArrayList<BaseTransaction>( allChildren.size() );
    List<BaseTransaction> finished = new ArrayList<BaseTransaction>( allChildren.size() );

    // Partitions on isFinished and keeps the input order within each list.
    splitTransactions( allChildren, running, finished );

    // Summary sections are added before the detail sections, so the page lists them in that order.
    generateJDBCSummaryTable( page );

    generateJDBCSection( running, finished, page );

    return page;
  }

  private void splitTransactions( List<BaseTransaction> allChildren, List<BaseTransaction> running,
                                  List<BaseTransaction> finished ) {
    for ( BaseTransaction child : allChildren ) {
      if ( child.isFinished() ) {
        finished.add( child );
      } else {
        running.add( child );
      }
    }
  }


  /**
   * Both tables read aggregates from this.transaction itself, not from the filtered children, so
   * they reflect every JDBC request the transaction counted.
   */
  private void generateJDBCSummaryTable( IPage page ) {
    // summary
    TableSection ts = new TableSection( "summary_table", "JDBC Summary" );
    TableSectionBuilder tsb = new TableSectionBuilder( ts );
    tsb.setHeaders( new String[]{"Statistics", "Total (ms)", "Minimum (ms)", "Maximum (ms)", "Average (ms)"},
                    new double[]{20, 20, 20, 20, 20} );

    Aggregate rowCount = transaction.getAggregate( "jdbc.row.count" );

    Aggregate execTime = transaction.getAggregate( "jdbc.exec.time" );

    Aggregate resultTime = transaction.getAggregate( "jdbc.result.time" );

    Aggregate totalTime = transaction.getAggregate( "jdbc.total.time" );

    // A missing aggregate yields a row of zeros rather than no row, so the time table always has
    // three rows.
    addRow( tsb, totalTime, "JDBCRequest Time" );
    addRow( tsb, execTime, "DB Time" );
    addRow( tsb, resultTime, "Result Time" );

    // summary
    TableSection rts = new TableSection( "summary_table", "JDBC Row Summary" );
    TableSectionBuilder rtsb = new TableSectionBuilder( rts );
    rtsb.setHeaders( new String[]{"Statistics", "Total", "Minimum", "Maximum", "Average"},
                     new double[]{20, 20, 20, 20, 20} );
    addRow( rtsb, rowCount, "Row Count" );

    page.addSection( ts );
    page.addSection( rts );
  }

  /**
   * Each value goes through String.valueOf and then Formatter.addCommas. Formatter.round is
   * applied only to the mean, and when the count is zero the mean cell is "0.0" instead.
   */
  private void addRow( TableSectionBuilder tsb, Aggregate aggregate, String text ) {
    if ( aggregate == null ) {
      tsb.addRow( new String[]{text, "0", "0", "0", "0"} );
      return;
    }
    long count = aggregate.getCount();

    tsb.addRow( new String[]{
                                text,
                                Formatter.addCommas( String.valueOf( aggregate.getSum() ) ),
                                Formatter.addCommas( String.valueOf( aggregate.getMin() ) ),
                                Formatter.addCommas( String.valueOf( aggregate.getMax() ) ),
                                Formatter.addCommas( count == 0 ? "0.0" : Formatter.round( String.valueOf( aggregate.getMean() ) ) )
    }
    );

  }

  public void generateJDBCSection( List<BaseTransaction> running, List<BaseTransaction> finished,
      TabPage page ) {
    double totalResultTime = 0;
    double totalDBTime = 0;
    double totalRowCount = 0;
    double totalReqTime = 0;

    // The renderer is used below without a null check, even when the finished list is empty, so
    // the ITransit service and its "JDBCRequest" renderer must be available here.
    ITransactionRenderer renderer = getTransit().getRenderer( "JDBCRequest" );

    if ( running != null && running.size() > 0 ) {
      TableSectionBuilder builder = new TableSectionBuilder( new TableSection( "_runningJDBC", "Running JDBC" ) );
      // Running rows are ordered with BaseTransactionDateComparator(false) before rendering.
      Collections.sort( running, new BaseTransactionDateComparator( false ) );
      builder.setHeaders( new String[]{"SQL", "Status", "Data Source", "Start Time", "Total Time (ms)"},
                          new double[]{56, 18, 10, 8, 8} );

      for ( BaseTransaction baseTransaction : running ) {
        CollapsibleRow row = buildRunningRow( baseTransaction );
        builder.addRow( row );
      }

      page.addSection( builder.getSection() );
    }

    // Boolean.parseBoolean returns false for null or any value other than "true" in any case. When
    // it is true, every finished, pruned and totals row gets one extra empty trailing cell.
    boolean isCloudTunnelRequest = Boolean.parseBoolean( settings.get( "x-fusionreactor-cloud-tunnel" ) );
    ITransactionRenderer.IColumns rowColumns = renderer.getDetailedRowColumns( false, isCloudTunnelRequest );
    if ( finished != null && finished.size() > 0 ) {
      TableSectionBuilder builder = new TableSectionBuilder( new CollapsibleTable( "_finishedJDBC", "JDBC Details" ) );

      // Falls back to this transaction when it has no master, so the storage strategy property is
      // always read from some transaction.
      BaseTransaction master = this.transaction._getMasterTransaction() == null ? this.transaction : this.transaction
          ._getMasterTransaction();
      // Only "SLOWEST" or "SLOWER" trigger a re-sort. Any other value, including the default
      // "FIRST", keeps finished rows in split order.
      String strategy = ( String ) master.getInternalProperty( "/storage/strategy/JDBCRequest" );
      if ( strategy == null ) {
        strategy = "FIRST";
      }

      String[] headers = rowColumns.getHeaders();
      double[] widths = rowColumns.getWidths();
      if ( strategy.equals( "SLOWEST" ) || strategy.equals( "SLOWER" ) ) {
        // This writes into the array returned by rowColumns.getHeaders rather than into a copy
        // made here.
        headers[ 0 ] = "SQL (Slowest First)";
        Collections.sort( finished, new JDBCTransactionSpeedComparator() );
      }

      builder.setHeaders( headers, widths );
      for ( BaseTransaction baseTransaction : finished ) {
        Map<String, String> rendererSettings = new HashMap<String, String>( settings );
        rendererSettings.put( "jdbc.txn.obfuscate", configuration.getStringValue( "jdbc.txn.obfuscate" ) );

        CollapsibleRow row = ( CollapsibleRow ) renderer.asList( baseTransaction, rendererSettings )
                                                        .getDetailedRow();

        if ( isCloudTunnelRequest ) {
          row.addCell( new Cell( "" ) );
        }

        builder.addRow( row );

        // Sums over the rows shown are kept so they can be subtracted from the transaction-wide
        // aggregates. fromAggSum truncates each sum to a long.
        totalDBTime += fromAggSum( baseTransaction, "jdbc.exec.time" );
        totalResultTime += fromAggSum( baseTransaction, "jdbc.result.time" );
        totalRowCount += fromAggSum( baseTransaction, "jdbc.row.count" );
        totalReqTime += baseTransaction.getDuration();
      }

      Aggregate execTime = transaction.getAggregate( "jdbc.exec.time" );

      Aggregate resultTime = transaction.getAggregate( "jdbc.result.time" );

      Aggregate totalTime = transaction.getAggregate( "jdbc.total.time" );

      Aggregate rowCount = transaction.getAggregate( "jdbc.row.count" );

      // Each absent aggregate counts as zero in the pruned-row and footer arithmetic.
      double execTimeCount = execTime == null ? 0 : execTime.getCount();
      double execTimeSum = execTime == null ? 0 : execTime.getSum();
      double resultTimeSum = resultTime == null ? 0 : resultTime.getSum();

      double rowCountSum = rowCount == null ? 0 : rowCount.getSum();

      double totalTimeSum = totalTime == null ? 0 : totalTime.getSum();

      double heldSize = finished.size();
      // Example: an exec-time count of 12 with 10 finished rows gives missing = 2, which produces
      // the text "An additional 2 have been pruned.". With a total-time sum of 900 and row
      // durations adding to 700, that row's first numeric cell is "200.0", because String.valueOf
      // prints a double.
      double missing = ( execTimeCount - heldSize );

      // No pruned row is added when the shown rows cover the count or exceed it.
      if ( missing > 0 ) {
        // Picks singular or plural wording; exactly 1 gives "has".
        String has = ( missing == 1 ) ? "has" : "have";
        CollapsibleRow missingRow = new CollapsibleRow( new String[]{
                                                                        "An additional " + (long) missing + " " + has
                                                                            + " been pruned.",
                                                                        "",
                                                                        "",
                                                                        Formatter.addCommas( String
                                                                                                 .valueOf( totalTimeSum -
                                                                                                               totalReqTime ) ),
                                                                        Formatter
                                                                            .addCommas( String.valueOf( execTimeSum -
                                                                                                            totalDBTime ) ),
                                                                        Formatter
                                                                            .addCommas( String
                                                                                            .valueOf( resultTimeSum -
                                                                                                          totalResultTime ) ),
                                                                        Formatter
                                                                            .addCommas( String.valueOf( rowCountSum -
                                                                                                            totalRowCount ) )
        } );

        if ( isCloudTunnelRequest ) {
          missingRow.addCell( new Cell( "" ) );
        }

        builder.addRow( missingRow );

      }

      // The footer uses the transaction-wide sums rather than the row sums, so its totals include
      // the pruned requests.
      CollapsibleRow row = new CollapsibleRow();
      row.addCell( new Cell( "Totals" ) );
      row.addCell( new Cell( "" ) );
      row.addCell( new Cell( "" ) );
      row.addCell( new Cell( Formatter.addCommas( String.valueOf( totalTimeSum ) ) ) );
      row.addCell( new Cell( Formatter.addCommas( String.valueOf( execTimeSum ) ) ) );
      row.addCell( new Cell( Formatter.addCommas( String.valueOf( resultTimeSum ) ) ) );
      row.addCell( new Cell( Formatter.addCommas( String.valueOf( rowCountSum ) ) ) );

      if ( isCloudTunnelRequest ) {
        row.addCell( new Cell( "" ) );
      }

      builder.setTableFooter( row );

      page.addSection( builder.getSection() );
    }

  }

  private CollapsibleRow buildRunningRow( BaseTransaction baseTransaction ) {
    Map<String, String> rendererSettings = new HashMap<String, String>();
    rendererSettings.put( "jdbc.txn.obfuscate", configuration.getStringValue( "jdbc.txn.obfuscate" ) );

    ITransactionRenderer renderer = getTransit().getRenderer( baseTransaction );
    CollapsibleRow row = ( CollapsibleRow ) renderer.asList( baseTransaction, rendererSettings )
                                                    .getDetailedRow();
    Cell sqlCell = row.getCell( 0 );
    Cell statusCell = new Cell( baseTransaction.getStatus().toString() );
    Cell dsCell = row.getCell( 1 );
    Cell startTimeCell = row.getCell( 2 );

    Cell durationCell = new Cell( Formatter.addCommas( String.valueOf( baseTransaction.getDuration() ) ) );
    return new CollapsibleRow( new Cell[]{
        sqlCell,
        statusCell,
        dsCell,
        startTimeCell,
        durationCell
    } );
  }

  /**
   * Returns 0 when the aggregate is missing; otherwise the sum is truncated toward zero by the
   * long cast.
   */
  private long fromAggSum( BaseTransaction baseTransaction, String aggId ) {
    Aggregate aggregate = baseTransaction.getAggregate( aggId );
    if ( aggregate == null ) {
      return 0;
    }
    return ( long ) aggregate.getSum();
  }

  /**
   * Same pattern as fromAggSum, but for the aggregate's maximum.
   */
  private long fromAggMax( BaseTransaction baseTransaction, String aggId ) {
    Aggregate aggregate = baseTransaction.getAggregate( aggId );
    if ( aggregate == null ) {
      return 0;
    }
    return ( long ) aggregate.getMax();
  }

  /**
   * Same pattern again for the mean, so a mean of 2.9 becomes 2.
   */
  private long fromAggMean( BaseTransaction baseTransaction, String aggId ) {
    Aggregate aggregate = baseTransaction.getAggregate( aggId );
    if ( aggregate == null ) {
      return 0;
    }
    return ( long ) aggregate.getMean();
  }

  /**
   * Returns null when the component has no bundle context or no ITransit service is registered. A
   * found service is cached, so later calls skip the registry.
   */
  private ITransit getTransit() {
    if ( this.transit == null ) {
      if ( this.context.getBundleContext() != null ) {
        ServiceReference sr =
            this.context.getBundleContext().getServiceReference( ITransit.class.getName() );
        if ( sr != null ) {
          this.transit = ( ITransit ) this.context.getBundleContext().getService( sr );
        }
      }
    }
    return this.transit;
  }

  /**
   * Builds a new list holding children whose flavor equals "JDBCRequest" exactly, matched with
   * case; the input list is left unchanged.
   */
  private List<BaseTransaction> filter( List<BaseTransaction> allChildren ) {
    List<BaseTransaction> children = new ArrayList<BaseTransaction>();
    for ( BaseTransaction child : allChildren ) {
      if ( child.getFlavor().equals( "JDBCRequest" ) ) {
        children.add( child );
      }
    }
    return children;
  }

}
