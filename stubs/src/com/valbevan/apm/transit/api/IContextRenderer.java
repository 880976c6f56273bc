// Stand-in for the host's API: renders one context of a transaction as a tab.
package com.valbevan.apm.transit.api;

import java.util.Map;

public interface IContextRenderer {

	ITransactionRenderer.ITransactionPage getTabPage(Context context, Map settings);
}
