/*
 * Publishes one renderer as a separate OSGi service for each flavor that the subclass lists. Each
 * service carries a filter property that matches that flavor. activate stores the context and then
 * registers the services. deactivate unregisters all of them. Subclasses supply the flavors, the
 * logger and the transit, and can use the JDBC aggregate check.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers;

import com.valbevan.apm.transit.api.Aggregate;
import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.api.ITransit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

public abstract class BaseRenderer implements ITransactionRenderer {

	/**
	 * Holds one registration per flavor from activate, so deactivate can unregister each one; it
	 * is cleared afterward so a later activate starts empty.
	 */
	private final Collection<ServiceRegistration> myRegistrations = new ArrayList<>();
	private ComponentContext componentContext;

	protected void activate(ComponentContext componentContext) {
		// The context must be stored before the loop because getDictionary reads it back through
		// getComponentContext.
		this.componentContext = componentContext;

		for (String flavor : getFlavor()) {
			Dictionary<String, Object> dictionary = getDictionary(flavor);
			myRegistrations.add(componentContext.getBundleContext().registerService(ITransactionRenderer.class.getName(), this, dictionary));
		}
	}

	protected Dictionary getDictionary(String flavor) {
		Dictionary dictionary = new Hashtable();
		try {
			// If the flavor text makes the filter syntax invalid, the error is logged and the
			// service is still registered, with an empty dictionary.
			dictionary.put("__transit_service_filter", getComponentContext().getBundleContext().createFilter("(__transit_txn_flavor=" + flavor + ")"));
		} catch (InvalidSyntaxException e) {
			getLogger().log(LogService.LOG_ERROR, "Error: " + e.getLocalizedMessage());
		}
		return dictionary;
	}

	protected abstract Collection<String> getFlavor();

	protected void deactivate(ComponentContext componentContext) {
		for (ServiceRegistration myRegistration : myRegistrations) {
			myRegistration.unregister();
		}
		myRegistrations.clear();
	}

	public ComponentContext getComponentContext() {
		return componentContext;
	}

	/**
	 * Returns true unless some aggregate has one of the three JDBC ids; an empty list gives true.
	 */
	protected boolean containsNoneJDBCAggs(List<Aggregate> aggregates) {
		for (Aggregate aggregate : aggregates) {
			final String id = aggregate.getId();
			if (id.equals("jdbc.row.count") || id.equals("jdbc.exec.time") || id.equals("jdbc.result.time")) {
				return false;
			}
		}

		return true;
	}

	public abstract LogService getLogger();

	public abstract ITransit getTransit();
}
