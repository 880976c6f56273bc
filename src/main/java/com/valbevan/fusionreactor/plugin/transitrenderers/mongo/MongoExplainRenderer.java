/*
 * Renders a transaction's Mongo query-plan payload as a "Query Plan" tab page. getTabPage reads
 * the payload map, fills a summary table, then appends JSON code sections for the query and the
 * explain results, plus a stack trace section when an exception is present. The map and list
 * overloads of addCodeSection pretty-print with Gson and hand the text to the string overload,
 * which builds the code section. getDictionary builds a service filter matching the FLAVOUR value,
 * and the LogService it reports errors to is set and cleared by the bind and unbind methods.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.mongo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.sections.custom.CustomSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.transitrenderers.context.BaseContextRenderer;

import java.util.Dictionary;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.log.LogService;

@Component(policy = ConfigurationPolicy.IGNORE)
public class MongoExplainRenderer extends BaseContextRenderer {
    /**
     * Used both as the tab page id and inside the service filter, so changing it changes both.
     */
    private static final String FLAVOUR = "com.valbevan.fusionreactor.plugin.MongoQueryPlanContext";

    /**
     * Mandatory unary, so the component needs exactly one LogService bound before it can be
     * activated.
     */
    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private LogService logService;

    @Override
    public ITransactionRenderer.ITransactionPage getTabPage(Context context, Map settings) {
        final TabPage tabPage = new TabPage(FLAVOUR, "Query Plan");
        final TabPageBuilder tabPageBuilder = new TabPageBuilder(tabPage);

        final Map<Object, Object> payload = context.getPayload();
        // Map.class.cast passes a missing entry through as null, which addCodeSection then skips,
        // but it throws ClassCastException if the entry is not a Map.
        final Map<Object, Object> explanationData = Map.class.cast( payload.get( "results" ) );
        final Map<Object, Object> query = Map.class.cast( payload.get( "query" ) );

        final TableSectionBuilder queryTable = tabPageBuilder.addTableSection( "queryTable", "Mongo Explain" );
        // Both timestamps must be present, because unboxing a null in end - start throws
        // NullPointerException; for example, start 1000 and end 4500 give "3500".
        final Long start = Long.class.cast( payload.get( "start" ) );
        final Long end = Long.class.cast( payload.get( "end" ) );
        queryTable.addRow( "Duration (Nanos)", String.valueOf( end - start ) );
        // String.valueOf turns a missing key into the text "null" rather than failing.
        queryTable.addRow( "Mongo Explain Level", String.valueOf( payload.get( "explainLevel" ) ) );
        queryTable.addRow( "Collection Name", String.valueOf( payload.get( "collName" ) ) );
        queryTable.addRow( "Database Name", String.valueOf( payload.get( "dbName" ) ) );
        queryTable.addRow( "Connection", String.valueOf( payload.get( "connection" ) ) );

        // Query
        addCodeSection( "mongo_query", "Mongo Explain Query", tabPageBuilder, query );
        addCodeSection( "mongo_explain", "Mongo Explain Results", tabPageBuilder, explanationData );
        final Object exception = payload.get( "exception" );
        if ( exception != null ) {
            // The exception entry must be a Throwable, otherwise this cast throws
            // ClassCastException.
            tabPageBuilder.addStackTraceSection( (Throwable) exception, true, true, true );
        }

        // Wraps the tab page built above; the page has its sections before it is returned.
        return new ITransactionRenderer.ITransactionPage() {
            @Override
            public Object getPage() {
                return tabPage;
            }
        };
    }

    public static void addCodeSection( final String id, final String title, final TabPageBuilder tabPageBuilder, final Map<Object, Object> query ) {
        if ( query == null ) {
            return;
        }
        // A new Gson instance is built on each call, and dates are written with the full date-time
        // pattern from Formatter.
        final Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .setDateFormat( Formatter.getFullDateTimeFormat().toPattern() )
                .create();

        final String prettyJsonString = gson.toJson( query );
        addCodeSection( id, title, tabPageBuilder, prettyJsonString );
    }

    /**
     * Same as the map overload, but for a list of maps; a null list adds no section.
     */
    public static void addCodeSection( final String id, final String title, final TabPageBuilder tabPageBuilder, final List<Map<Object, Object>> query ) {
        if ( query == null ) {
            return;
        }
        final Gson gson = new GsonBuilder()
                .setPrettyPrinting()
                .setDateFormat( Formatter.getFullDateTimeFormat().toPattern() )
                .create();

        final String prettyJsonString = gson.toJson( query );
        addCodeSection( id, title, tabPageBuilder, prettyJsonString );
    }

    /**
     * Unlike the other overloads, this one has no null check, so a null string becomes the section
     * content.
     */
    public static void addCodeSection( final String id, final String title, final TabPageBuilder tabPageBuilder, final String prettyJsonString ) {
        final CustomSection cs = new CustomSection( id, title, "code" ) {
            @Override
            protected Map getJsonObject() {
                // Adds "type" = "json" to the base object so the code section is marked as JSON.
                final Map jsonObject = super.getJsonObject();
                jsonObject.put( "type", "json" );
                return jsonObject;
            }
        };
        cs.addValue( "content", prettyJsonString );
        cs.addValue( "class", "noscroll-pre" );
        tabPageBuilder.addSection( cs );
    }

    @Override
    protected Dictionary<String, Object> getDictionary() {
        // If building the filter fails, the dictionary is returned without it.
        Dictionary dictionary = new Properties();
        try {
            // With the FLAVOUR value, this builds the filter
            // "(__transit_txn_flavor=com.valbevan.fusionreactor.plugin.MongoQueryPlanContext)".
            dictionary.put( "__transit_service_filter", this.getComponentContext()
                    .getBundleContext()
                    .createFilter( "(__transit_txn_flavor=" + FLAVOUR + ")" ) );
        } catch ( InvalidSyntaxException ex ) {
            this.getLogger().log( LogService.LOG_ERROR, "Error: " + ex.getLocalizedMessage() );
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

    /**
     * Clears the field only when the departing service is the one held, so a late unbind of an old
     * service leaves a newer binding in place.
     */
    protected void unbindLogService( LogService service ) {
        if ( this.logService == service ) {
            this.logService = null;
        }
    }
}
