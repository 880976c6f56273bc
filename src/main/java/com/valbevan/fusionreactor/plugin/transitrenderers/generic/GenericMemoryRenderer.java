/*
 * Renders transactions of the "transactionMemoryRenderer" flavor as list rows whose last column
 * shows the bytes the transaction's thread allocated. getRowColumns supplies six headers and their
 * widths. asList wraps a GenericRowRenderer and rewrites the row that renderer builds, so the
 * cells line up with those headers. getDictionary builds the service properties, holding an OSGi
 * filter on the flavor passed in.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.generic;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.log.LogService;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class GenericMemoryRenderer extends GenericTransactionRenderer {
    @Override
    protected Collection<String> getFlavor() {
        return Arrays.asList("transactionMemoryRenderer");
    }

    @Override
    public ITransactionRenderer.IColumns getRowColumns(boolean running) {
        // The first header depends on the running flag: "Started" for running transactions and
        // "Finished" for completed ones.
        String[] headers = {
                running ? "Started" : "Finished",
                "Status /Type",
                "App /Txn",
                "ID /Thread",
                "Description",
                "Mem Allocated (B)"
        };
        // There is one width per header, in the same order, and together they sum to 100. Adding
        // or removing a header needs a matching change here.
        double[] widths = {10, 10, 10, 10, 45, 15};

        return TransitRendereringHelper.newColumns(headers, widths);
    }

    /**
     * Build the dictionary.
     *
     * @param flavor the transaction flavor to filter on
     * @return the Dictionary for the flavor
     */
    @Override
    protected Dictionary getDictionary(String flavor) {
        Dictionary dictionary = new Hashtable();
        try {

            // The filter is built by string concatenation, so flavor "abc" gives
            // "(__transit_txn_flavor=abc)". A flavor containing filter syntax characters makes
            // createFilter throw.
            dictionary.put("__transit_service_filter",
                    getComponentContext().getBundleContext().createFilter(
                            "(__transit_txn_flavor=" + flavor + ')'
                    )
            );
        } catch (InvalidSyntaxException e) {
            // On a syntax error only a log entry is written, and the dictionary comes back without
            // the filter key.
            getLogger().log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
        }
        return dictionary;
    }

    @Override
    public ITransactionRenderer.ITransactionListEntry asList(BaseTransaction tx, Map settings) {
        return new GenericRowRenderer(tx, settings) {
            @Override
            public CollapsibleRow getRow() {
                CollapsibleRow row = super.getRow();
                String val = "Disabled";
                ThreadMemorySnapshot tmsd = tx.getThreadMemorySnapshotDelta();
                // The cell keeps "Disabled" when there is no delta snapshot or its allocated bytes
                // are negative. Zero counts as a real value and is shown.
                if (tmsd != null && tmsd.getAllocatedBytes() >= 0)
                    val = String.valueOf(tmsd.getAllocatedBytes());

                List<Cell> cells = row.getCells();
                // The base row arrives with the eight GenericRowRenderer cells. The helper trims
                // some of them before the allocated-bytes cell is appended, so that cell always
                // lands last, under "Mem Allocated (B)".
                TransitRendereringHelper.removeTimeDurationCells(cells, 3);

                cells.add(new Cell(Formatter.addCommas(val)));
                // A new row is assembled from the edited cell list, and the base row's actions are
                // copied onto it as an array.
                CollapsibleRow collapsibleRow = new CollapsibleRow(cells.toArray(new Cell[cells.size()]));
                List<ButtonControl> actions = row.getActions();
                collapsibleRow.setActions(actions.toArray(new ButtonControl[actions.size()]));
                return collapsibleRow;
            }
        };
    }
}
