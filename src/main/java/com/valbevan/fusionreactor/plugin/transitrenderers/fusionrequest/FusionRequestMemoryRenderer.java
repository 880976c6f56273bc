package com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.apm.transit.txn.ThreadMemorySnapshot;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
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

/**
 * A memory renderer that extends the fusion request renderer
 */
@Component(immediate = true, policy = ConfigurationPolicy.IGNORE)
public class FusionRequestMemoryRenderer extends FusionRequestRenderer {

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IObfuscator obfuscator;

    @Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private IConfiguration configuration;

    @Override
    protected Collection<String> getFlavor() {
        return Arrays.asList("WebRequestMemoryRenderer");
    }

    @Override
    public ITransactionRenderer.IColumns getRowColumns(boolean running) {
        // Headers and widths pair by index; the widths add up to 100 (four times 10, plus 45, plus
        // 15).
        String[] headers = {running ? "Started" : "Finished", "Status /Type", "App /Txn", "ID /Thread", "URL", "Mem Allocated (B)"};
        double[] widths = {10, 10, 10, 10, 45, 15};
        return TransitRendereringHelper.newColumns(headers, widths);
    }

    @Override
    public ITransactionRenderer.ITransactionListEntry asList(final BaseTransaction tx, final Map settings) {
        // The anonymous subclass captures tx so getRow can read that transaction's memory snapshot
        // delta.
        return new FusionRequestRowRenderer(configuration, tx, settings, obfuscator) {

            @Override
            public CollapsibleRow getRow() {
                // The cast throws ClassCastException if the parent renderer returns a row of any
                // other type.
                CollapsibleRow row = (CollapsibleRow) super.getRow();

                // Show "Disabled" unless the thread memory snapshot delta has an allocated byte count
                String val = "Disabled";
                final ThreadMemorySnapshot tmsd = tx.getThreadMemorySnapshotDelta();
                // Zero bytes still shows "0"; only a missing snapshot or a negative count shows
                // "Disabled".
                if (tmsd != null && tmsd.getAllocatedBytes() >= 0) {
                    val = String.valueOf(tmsd.getAllocatedBytes());
                }

                final List<Cell> cells = row.getCells();
                TransitRendereringHelper.removeTimeDurationCells(cells, 3);
                // The memory cell is added after the removal, so it becomes the last cell,
                // matching the last header "Mem Allocated (B)".
                cells.add(new Cell(Formatter.addCommas(val)));

                CollapsibleRow collapsibleRow = new CollapsibleRow(cells.toArray(new Cell[cells.size()]));
                List<ButtonControl> actions = row.getActions();
                // The parent's actions are copied onto the rebuilt row so it keeps the same
                // buttons.
                collapsibleRow.setActions(actions.toArray(new ButtonControl[actions.size()]));

                return collapsibleRow;
            }
        };
    }

    @Override
    protected void bindObfuscator(IObfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }

    @Override
    protected void unbindObfuscator(IObfuscator obfuscator) {
        // The identity check clears the field only when the service being unbound is the one held,
        // so a stale unbind after a newer bind leaves the newer service in place.
        if (this.obfuscator == obfuscator) {
            this.obfuscator = null;
        }
    }

    @Override
    protected void bindConfiguration(IConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void unbindConfiguration(IConfiguration configuration) {
        if (this.configuration == configuration) {
            this.configuration = null;
        }
    }

}
