/*
 * Lists Mongo transactions with an extra column showing how many bytes each transaction allocated.
 * It is declared as an immediate component that ignores configuration, and it requires exactly one
 * IConfiguration, stored through the bind and unbind overrides. Each row is taken from a
 * MongoRowRenderer built with that configuration. The row's cells are reshaped, and the row is
 * rebuilt with the original actions.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.mongo;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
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
public class MongoMemoryRenderer extends MongoTransactionRenderer {
	@Reference(cardinality = ReferenceCardinality.MANDATORY_UNARY)
	private IConfiguration configuration;

	@Override
	protected Collection<String> getFlavor() {
		// Registers the single flavor name under which this renderer is picked.
		return Arrays.asList("mongoMemoryRenderer");
	}

	@Override
	public ITransactionRenderer.IColumns getRowColumns(boolean running) {
		// The row below keeps five cells and appends the memory cell, so six columns match it.
		String[] headers = {running ? "Started" : "Finished", "Status /Type", "App /Txn", "ID /Thread", "Description", "Mem Allocated (B)"};
		// The widths sum to 100 and pair with the six headers above in order.
		double[] widths = {10, 10, 10, 10, 45, 15};
		return TransitRendereringHelper.newColumns(headers, widths);
	}

	@Override
	public ITransactionRenderer.ITransactionListEntry asList(final BaseTransaction tx, final Map settings) {
		// The anonymous subclass captures tx and the configuration at call time, so a later unbind
		// does not affect rows already created.
		return new MongoRowRenderer(tx, settings, configuration) {
			@Override
			public CollapsibleRow getRow() {
				CollapsibleRow row = super.getRow();
				List<Cell> cells = row.getCells();
				// Edits the cell list returned by the parent row in place, starting from index 3,
				// before the memory cell is appended.
				TransitRendereringHelper.removeTimeDurationCells(cells, 3);
				// Reads the thread memory delta without a null check, so each transaction listed
				// here must carry one.
				cells.add(new Cell(Formatter.addCommas(String.valueOf(tx.getThreadMemorySnapshotDelta().getAllocatedBytes()))));
				// A new row is built because the cells have changed; the original row's actions
				// are copied across so its buttons remain.
				CollapsibleRow collapsibleRow = new CollapsibleRow(cells.toArray(new Cell[cells.size()]));
				final List<ButtonControl> actions = row.getActions();
				collapsibleRow.setActions(actions.toArray(new ButtonControl[actions.size()]));
				return collapsibleRow;
			}
		};
	}

	@Override
	protected void bindConfiguration(final IConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	protected void unbindConfiguration(final IConfiguration configuration) {
		// Clearing only when the same instance is unbound keeps a newer binding from being wiped
		// by a late unbind of the old one.
		if (this.configuration == configuration) {
			this.configuration = null;
		}
	}
}
