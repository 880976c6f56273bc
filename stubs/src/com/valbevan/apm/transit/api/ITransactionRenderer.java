// Stand-in for the host's API: what the host's UI asks a transaction renderer for.
package com.valbevan.apm.transit.api;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public interface ITransactionRenderer {

	ITransactionListEntry asList(BaseTransaction transaction, Map settings);

	List<ITransactionPage> asPages(BaseTransaction transaction, Map settings);

	IColumns getRowColumns(boolean running);

	IColumns getDetailedRowColumns(boolean running);

	/**
	 * The detailed columns, plus one trailing empty column for a cloud tunnel request, whose rows
	 * carry one extra empty cell.
	 */
	default IColumns getDetailedRowColumns(boolean running, boolean cloudTunnel) {
		final IColumns columns = getDetailedRowColumns(running);
		if (!cloudTunnel) {
			return columns;
		}
		final String[] headers = Arrays.copyOf(columns.getHeaders(), columns.getHeaders().length + 1);
		headers[headers.length - 1] = "";
		final double[] widths = Arrays.copyOf(columns.getWidths(), columns.getWidths().length + 1);
		return new IColumns() {
			public String[] getHeaders() {
				return headers;
			}

			public double[] getWidths() {
				return widths;
			}
		};
	}

	interface ITransactionListEntry {
		Object getRow();

		Object getDetailedRow();
	}

	interface ITransactionPage {
		Object getPage();
	}

	interface IColumns {
		String[] getHeaders();

		double[] getWidths();
	}
}
