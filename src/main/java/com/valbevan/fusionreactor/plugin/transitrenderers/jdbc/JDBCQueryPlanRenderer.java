/*
 * Turns a query-plan payload carried by a transaction context into a "Query Plan" tab page.
 * getTabPage reads the payload map: when it holds an "exception" string, only that text is shown
 * as an error block; otherwise the escaped SQL is shown first, then each "tableN" entry in turn.
 * Each table is drawn as preformatted text when its first row has one column, and as a grid
 * otherwise. getDictionary supplies a service filter that ties this renderer to transactions of
 * its flavour, and the log service arrives through OSGi bind and unbind calls.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.jdbc;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.fusionreactor.plugin.template.builder.RowBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer;

import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.log.LogService;

@Component( immediate = true, policy = ConfigurationPolicy.IGNORE )
public class JDBCQueryPlanRenderer extends BaseContextRenderer {
    /**
     * Used both as the tab page id and inside the service filter, so page and registration share
     * one flavour string.
     */
    private final static String FLAVOUR = "com.valbevan.fusionreactor.plugin.QueryPlanContext";
    /**
     * A mandatory unary reference means the component runs only with one LogService bound, which
     * getLogger returns.
     */
    @Reference( cardinality = ReferenceCardinality.MANDATORY_UNARY )
    private LogService logService;

    @Override
    public ITransactionRenderer.ITransactionPage getTabPage( Context context, Map settings ) {
        final TabPage tabPage = new TabPage( FLAVOUR, "Query Plan" );
        final TabPageBuilder tabPageBuilder = new TabPageBuilder( tabPage );
        // Keys read are "exception", "sql" and "table0", "table1" and so on; each table is a list
        // of rows whose row 0 holds the column names.
        Map explanationData = context.getPayload();

        // A non-null exception string replaces the whole plan display.
        String errors = (String) explanationData.get( "exception" );
        if ( errors == null ) {
            String sqlStatement = (String) explanationData.get( "sql" );
            tabPageBuilder.addCodeSection( Formatter.htmlEscape( sqlStatement ) );

            // tables are stored as "table0", "table1", ... until the first missing one
            for ( int tableId = 0; ; tableId++ ) {
                List<List<Object>> rowData = (List<List<Object>>) explanationData.get( "table" + tableId );
                if ( rowData == null ) {
                    break;
                } else if ( rowData.size() > 0 ) {
                    // An empty table list is skipped without ending the loop, so "table1" is still
                    // read after an empty "table0".
                    List<Object> headers = rowData.get( 0 );
                    // One header column means each row is a single line of plan text; three header
                    // columns, for example, produce a grid instead.
                    if ( headers.size() == 1 ) {
                        addQueryPlanAsPre( rowData, tabPageBuilder );
                    } else {
                        addQueryPlanAsTable( rowData, tabPageBuilder );
                    }
                }
            }
        } else {
            tabPageBuilder.addCodeSection(Formatter.htmlEscape(errors), " alert alert-error");
        }

        // getPage hands back the same tabPage built above on every call.
        return new ITransactionRenderer.ITransactionPage() {
            @Override
            public Object getPage() {
                return tabPage;
            }
        };
    }

    /**
     * Every row, the header row included, is appended; the columns of a row are joined with no
     * separator and each row ends with a newline.
     */
    protected void addQueryPlanAsPre( List<List<Object>> table, TabPageBuilder tabPageBuilder ) {
        StringBuilder plan = new StringBuilder();
        Iterator iterator = table.iterator();
        while ( iterator.hasNext() ) {
            List<Object> rowColumns = (List<Object>) iterator.next();
            for ( Object o : rowColumns ) {
                // Escaping runs before spaces become &nbsp;. In the other order the entity would
                // itself be escaped. The &nbsp; keeps plan indentation from collapsing in HTML.
                plan.append( Formatter.htmlEscape( String.valueOf( o ) ).replace( " ", "&nbsp;" ) );
            }
            plan.append( "\n" );
        }
        if ( plan.length() >= 0 ) {
            tabPageBuilder.addCodeSection( plan.toString() );
        }
    }

    /**
     * Tokens from StringTokenizer are never empty, so substring(0, 1) cannot fail; for example
     * "select_type" becomes "Select_type".
     */
    private static String toTitleCase(String text) {
        StringBuilder rv = new StringBuilder();
        StringTokenizer strtok = new StringTokenizer(text);
        while (strtok.hasMoreTokens()) {
            String word = strtok.nextToken();
            String firstLetter = word.substring(0, 1);
            String restOfWord = word.substring(1);
            rv.append(firstLetter.toUpperCase()).append(restOfWord.toLowerCase());
        }
        return rv.toString();
    }

    /**
     * The first row supplies column names and widths; each later row becomes one grid row.
     */
    protected void addQueryPlanAsTable( List<List<Object>> table, TabPageBuilder tabPageBuilder ) {
        TableSectionBuilder tableSectionBuilder = tabPageBuilder.addTableSection( "jdbc_explain", "Query Plan" );
        // turn off the header
        tableSectionBuilder.setShowHeader( false );
        Iterator iterator = table.iterator();
        boolean first = true;
        while ( iterator.hasNext() ) {
            List<Object> rowColumns = (List<Object>) iterator.next();
            if ( first ) {
                first = false;
                double[] sizes = new double[ rowColumns.size() ];
                // Widths split 100 evenly, so four columns get 25.0 each; with zero columns the
                // array is empty and no width is stored.
                double equalSize = 100.0 / sizes.length;
                for ( int i = 0; i < sizes.length; i++ ) {
                    sizes[ i ] = equalSize;
                }

                // setting headers
                String[] columnNames = new String[ rowColumns.size() ];
                for ( int i = 0; i < columnNames.length; i++ ) {
                    // Header cells must be Strings, or the cast throws ClassCastException.
                    columnNames[ i ] = toTitleCase( (String) rowColumns.get( i ) );
                }
                tableSectionBuilder.setHeaders( columnNames, sizes );
            } else {
                // Cell values are escaped before spaces become &nbsp;, the same order as in the
                // preformatted path.
                RowBuilder rowBuilder = tableSectionBuilder.addRow();
                for ( Object o : rowColumns ) {
                    Cell c = rowBuilder.addCell( Formatter.htmlEscape( String.valueOf( o ) ).replace( " ", "&nbsp;" ) );
                    // The fixed-width font keeps the &nbsp;-padded values aligned.
                    c.setClassName("fixed-font");
                }
            }
        }
    }

    @Override
    protected Dictionary<String, Object> getDictionary() {
        Dictionary dictionary = new Properties();

        try {
            // For this flavour the filter reads "(__transit_txn_flavor=" followed by FLAVOUR and
            // ")".
            dictionary.put(
              "__transit_service_filter",
              getComponentContext().getBundleContext().createFilter( "(__transit_txn_flavor=" + FLAVOUR + ")" )
            );
        } catch ( InvalidSyntaxException e ) {
            // On a filter syntax error the error is logged and the dictionary is returned without
            // the filter entry.
            getLogger().log( LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage() );
        }
        return dictionary;
    }

    @Override
    public LogService getLogger() {
        return logService;
    }

    protected void bindLogService( LogService logService ) {
        this.logService = logService;
    }

    protected void unbindLogService( LogService logService ) {
        // The field is cleared only when the same instance is unbound, so a late unbind of an old
        // service leaves a newer binding in place.
        if ( this.logService == logService ) {
            this.logService = null;
        }
    }
}
