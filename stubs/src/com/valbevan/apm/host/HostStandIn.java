// Stand-in for the host: its part of start-up. Boots the real Felix framework with the real Felix
// SCR, exports the host's packages and the bundle's libraries through the system bundle, registers
// the host's services, then installs and starts the plugin bundle.
package com.valbevan.apm.host;

import com.valbevan.apm.transit.api.ITransit;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.osgi.IJsonSerializer;
import com.valbevan.fusionreactor.osgi.fwh.common.IBundlePlatformTypes;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.service.log.LogService;

public final class HostStandIn implements AutoCloseable {

	/** The compendium packages that SCR and the bundle wire to, from osgi.cmpn on the class path. */
	private static final String OSGI_PACKAGES = "org.osgi.service.component;version=1.3.0,"
			+ "org.osgi.service.component.runtime;version=1.3.0,org.osgi.service.component.runtime.dto;version=1.3.0,"
			+ "org.osgi.util.promise;version=1.0.0,org.osgi.util.function;version=1.0.0,org.osgi.service.log;version=1.3.0";

	private final Framework framework;
	private final Bundle plugin;
	private final TransitStandIn transit;
	private final ConfigurationStandIn configuration;
	private final ObfuscatorStandIn obfuscator = new ObfuscatorStandIn();

	private HostStandIn(File bundleJar) throws Exception {
		System.setProperty("java.awt.headless", "true");
		final Map<String, String> settings = new HashMap<>();
		settings.put(Constants.FRAMEWORK_STORAGE, new File(bundleJar.getAbsoluteFile().getParentFile(), "felix-cache").getPath());
		settings.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		settings.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, OSGI_PACKAGES + "," + librariesImportedBy(bundleJar));
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(settings);
		framework.start();

		final BundleContext context = framework.getBundleContext();
		transit = new TransitStandIn(context);
		configuration = new ConfigurationStandIn();
		context.registerService(ITransit.class, transit, null);
		context.registerService(IConfiguration.class, configuration, null);
		context.registerService(IObfuscator.class, obfuscator, null);
		context.registerService(IJsonSerializer.class, new JsonSerializerStandIn(), null);
		context.registerService(LogService.class, new LogStandIn(), null);
		// The licence check of the host: this stand-in always answers Standard.
		context.registerService(IODLicenseService.class, () -> IBundlePlatformTypes.EPlatformType.Standard, null);

		final File scrJar = new File(Class.forName("org.apache.felix.scr.impl.Activator").getProtectionDomain().getCodeSource().getLocation().toURI());
		context.installBundle(scrJar.toURI().toString()).start();
		plugin = context.installBundle(bundleJar.getAbsoluteFile().toURI().toString());
		plugin.start();
		for (long deadline = System.currentTimeMillis() + 20000; activeComponentCount() < componentCount()
				&& System.currentTimeMillis() < deadline; ) {
			Thread.sleep(50);
		}
	}

	/** Starts the host with the plugin bundle at the given path. */
	public static HostStandIn start(File bundleJar) throws Exception {
		return new HostStandIn(bundleJar);
	}

	/** The packages that the bundle imports, less the framework's own, for the system bundle to export. */
	private static String librariesImportedBy(File bundleJar) throws Exception {
		try (JarFile jar = new JarFile(bundleJar)) {
			final StringBuilder packages = new StringBuilder();
			for (String clause : jar.getManifest().getMainAttributes().getValue(Constants.IMPORT_PACKAGE).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
				final String name = clause.split(";")[0].trim();
				if (!name.startsWith("org.osgi.")) {
					packages.append(packages.length() == 0 ? "" : ",").append(name);
				}
			}
			return packages.toString();
		}
	}

	public TransitStandIn getTransit() {
		return transit;
	}

	public ConfigurationStandIn getConfiguration() {
		return configuration;
	}

	public ObfuscatorStandIn getObfuscator() {
		return obfuscator;
	}

	/** The page contributor registered under the given page URL id, e.g. "txnGantt". */
	public PageContributorImpl getPageContributor(String pageUrlId) throws Exception {
		final BundleContext context = framework.getBundleContext();
		for (ServiceReference<PageContributorImpl> reference : context.getServiceReferences(PageContributorImpl.class,
				"(pageUrlId=" + pageUrlId + ")")) {
			return context.getService(reference);
		}
		return null;
	}

	/** How many of the plugin's components SCR describes. */
	public int componentCount() {
		return scr().getComponentDescriptionDTOs(plugin).size();
	}

	/** How many of the plugin's components SCR has activated. */
	public int activeComponentCount() {
		final ServiceComponentRuntime scr = scr();
		int active = 0;
		for (ComponentDescriptionDTO description : scr.getComponentDescriptionDTOs(plugin)) {
			for (ComponentConfigurationDTO configuration : scr.getComponentConfigurationDTOs(description)) {
				active += configuration.state == ComponentConfigurationDTO.ACTIVE ? 1 : 0;
			}
		}
		return active;
	}

	private ServiceComponentRuntime scr() {
		final BundleContext context = framework.getBundleContext();
		final ServiceReference<ServiceComponentRuntime> reference = context.getServiceReference(ServiceComponentRuntime.class);
		if (reference == null) {
			throw new IllegalStateException("SCR is not running");
		}
		return context.getService(reference);
	}

	@Override
	public void close() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/** The host's log: errors and warnings go to standard error. */
	private static final class LogStandIn implements LogService {

		@Override
		public void log(int level, String message) {
			log(null, level, message, null);
		}

		@Override
		public void log(int level, String message, Throwable exception) {
			log(null, level, message, exception);
		}

		@Override
		public void log(ServiceReference reference, int level, String message) {
			log(reference, level, message, null);
		}

		@Override
		public void log(ServiceReference reference, int level, String message, Throwable exception) {
			if (level <= LOG_WARNING) {
				System.err.println((level == LOG_ERROR ? "[ERROR] " : "[WARNING] ") + message + (exception == null ? "" : ": " + exception));
			}
		}
	}
}
