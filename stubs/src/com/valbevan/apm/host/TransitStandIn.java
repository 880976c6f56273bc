// Stand-in for the host: keeps the transactions the host tracks and picks their renderers from the
// OSGi service registry.
package com.valbevan.apm.host;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.apm.transit.api.IContextRenderer;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class TransitStandIn implements ITransit {

	private final BundleContext context;
	private final Map<Long, BaseTransaction> transactions = new ConcurrentHashMap<>();

	public TransitStandIn(BundleContext context) {
		this.context = context;
	}

	/** Tracks the transaction with its children and links. */
	public void track(BaseTransaction transaction) {
		if (transactions.put(transaction.getTransactionId(), transaction) == transaction) {
			return;
		}
		for (BaseTransaction child : transaction.getDirectChildren()) {
			track(child);
		}
		for (BaseTransaction link : transaction.getDirectLinks()) {
			track(link);
		}
	}

	@Override
	public BaseTransaction getTransaction(long id) {
		return transactions.get(id);
	}

	@Override
	public ITransactionRenderer getRenderer(String flavor) {
		return pick(ITransactionRenderer.class, flavor);
	}

	@Override
	public ITransactionRenderer getRenderer(BaseTransaction transaction) {
		return getRenderer(transaction.getFlavor());
	}

	@Override
	public IContextRenderer getRenderer(Context context) {
		return pick(IContextRenderer.class, context.getId());
	}

	/**
	 * The service whose "__transit_service_filter" matches {__transit_txn_flavor: flavor}; when none
	 * does, the one registered without a filter.
	 */
	private <T> T pick(Class<T> type, String flavor) {
		final Dictionary<String, Object> properties = new Hashtable<>();
		properties.put("__transit_txn_flavor", flavor);
		ServiceReference<T> fallback = null;
		try {
			for (ServiceReference<T> reference : context.getServiceReferences(type, null)) {
				final Object filter = reference.getProperty("__transit_service_filter");
				if (filter == null) {
					fallback = fallback == null ? reference : fallback;
				} else if (((Filter) filter).match(properties)) {
					return context.getService(reference);
				}
			}
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		return fallback == null ? null : context.getService(fallback);
	}
}
