// Stand-in for the host's API: base of a UI page contributor. On activation the contributor is
// registered as a service under this class's name, with its "pageUrlId", so that the host can hand
// it a request's parameters and read back the page string or the content.
package com.valbevan.fusionreactor.plugin.ui.extendables;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

public abstract class PageContributorImpl {

	protected Map parameters = new HashMap();
	private ServiceRegistration registration;
	private String pageString;
	private byte[] content;
	private String contentType;
	private String status;

	protected abstract void doCommand() throws Exception;

	protected String getPageUrlId() {
		return getClass().getSimpleName();
	}

	protected void activate(ComponentContext componentContext) {
		final Hashtable<String, Object> properties = new Hashtable<>();
		properties.put("pageUrlId", getPageUrlId());
		registration = componentContext.getBundleContext().registerService(PageContributorImpl.class.getName(), this, properties);
	}

	protected void deactivate(ComponentContext componentContext) {
		registration.unregister();
	}

	/** Runs one request: the host hands in its parameters, then reads the outcome. */
	public synchronized void execute(Map requestParameters) throws Exception {
		parameters = new HashMap(requestParameters);
		pageString = null;
		content = null;
		contentType = null;
		status = null;
		doCommand();
	}

	protected void setPageString(String pageString) {
		this.pageString = pageString;
	}

	protected void setResponseContent(InputStream stream, String contentType, String status) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int read; (read = stream.read(buffer)) != -1; ) {
			out.write(buffer, 0, read);
		}
		this.content = out.toByteArray();
		this.contentType = contentType;
		this.status = status;
	}

	public String getPageString() {
		return pageString;
	}

	public byte[] getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public String getStatus() {
		return status;
	}
}
