package com.valbevan.fusionreactor.plugin.transitrenderers.context;

import com.valbevan.apm.transit.api.IContextRenderer;

import java.util.Dictionary;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.log.LogService;

/**
 * Each subclass is registered as its own IContextRenderer service in activate and unregistered in
 * deactivate.
 */
public abstract class BaseContextRenderer implements IContextRenderer {

	private ServiceRegistration myRegistration;
	private ComponentContext componentContext;

	/**
	 * Method called by OSGi when the component is activated. Registers this renderer as an
	 * {@link IContextRenderer} service using the properties from {@link #getDictionary()}.
	 *
	 * @param componentContext
	 */
	protected void activate(final ComponentContext componentContext) {
		// This must be set before getDictionary runs, because subclasses read
		// getComponentContext() while building their properties.
		this.componentContext = componentContext;
		final Dictionary<String, Object> dictionary = getDictionary();
		myRegistration = componentContext.getBundleContext().registerService(IContextRenderer.class.getName(),
				this,
				dictionary);
	}

	protected abstract Dictionary<String, Object> getDictionary();

	/**
	 * Method called by OSGi when the component is deactivated. Unregisters the renderer service.
	 *
	 * @param componentContext
	 */
	protected void deactivate(final ComponentContext componentContext) {
		// Relies on activate having run, since myRegistration is assigned only there.
		myRegistration.unregister();
	}

	public ComponentContext getComponentContext() {
		return componentContext;
	}

	public abstract LogService getLogger();
}
