/*
 * Renders JDBC transactions of this flavour as list rows that show memory allocated by the thread
 * in place of timing columns. The component framework injects the license service through the bind
 * and unbind methods. Each renderer from asList receives the service and reuses the base JDBC row.
 * It then swaps cells at the row's end so the row matches the six headers from getRowColumns.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.jdbc;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.helper.Formatter;
import com.valbevan.fusionreactor.plugin.template.page.controls.ButtonControl;
import com.valbevan.fusionreactor.plugin.template.sections.table.Cell;
import com.valbevan.fusionreactor.plugin.template.sections.table.Collapsible.CollapsibleRow;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;

@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class JDBCMemoryRenderer extends JDBCTransactionRenderer {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IODLicenseService iodLicenseService;

    @Override
    protected Collection<String> getFlavor() {
        return Arrays.asList("JDBCRequestMemoryRenderer");
    }


    @Override
    public ITransactionRenderer.IColumns getRowColumns(boolean running) {

        // The first header depends on whether running transactions are listed. The six widths add
        // up to 100, in the same order as the headers.
        String[] headers = {running ? "Started" : "Finished", "Status /Type", "App /Txn", "ID /Thread", "Statement", "Mem Allocated (B)"};
        double[] widths = {10, 10, 10, 10, 45, 15};
        return TransitRendereringHelper.newColumns(headers, widths);
    }

    @Override
    public ITransactionRenderer.ITransactionListEntry asList(BaseTransaction tx, Map settings) {

        // The anonymous subclass keeps the base row's other cells and overrides only getRow, so
        // getDetailedRow still yields the base detailed row.
        return new JDBCRowRenderer(tx, settings, iodLicenseService) {

            @Override
            public CollapsibleRow getRow() {

                CollapsibleRow row = (CollapsibleRow) super.getRow();
                // Shown when there is no memory snapshot or its allocated count is negative.
                String val = "Disabled";
                ThreadMemorySnapshot tmsd = tx.getThreadMemorySnapshotDelta();
                if (tmsd != null && tmsd.getAllocatedBytes() >= 0) {
                    val = String.valueOf(tmsd.getAllocatedBytes());
                }

                List<Cell> cells = row.getCells();
                // Drops cells from the base row, using the helper with a count of 3, before the
                // memory cell is appended as the last column.
                TransitRendereringHelper.removeTimeDurationCells(cells, 3);
                cells.add(new Cell(Formatter.addCommas(val)));
                // The row is rebuilt from the edited cell list, so the base row's actions are
                // copied over explicitly next.
                CollapsibleRow collapsibleRow = new CollapsibleRow(cells.toArray(new Cell[cells.size()]));
                List<ButtonControl> actions = row.getActions();
                collapsibleRow.setActions(actions.toArray(new ButtonControl[actions.size()]));
                return collapsibleRow;
            }
        };
    }


    @Override
    protected void bindIodLicenseService(final IODLicenseService iodLicenseService) {
        this.iodLicenseService = iodLicenseService;
    }

    @Override
    protected void unbindIodLicenseService(final IODLicenseService iodLicenseService) {
        // Cleared only when the departing service is the one held, so a late unbind of an older
        // instance leaves a newer binding in place.
        if (this.iodLicenseService == iodLicenseService) {
            this.iodLicenseService = null;
        }
    }
}
