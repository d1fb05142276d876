/*
 * Checks the packaged bundle under Felix: the framework comes from ServiceLoader, the jar named by
 * the bundle.jar system property is installed and started, and the provider for a db2e URL is
 * fetched by reflection through the bundle's own classes. A second test defines the activator in a
 * loader that refuses the provider class and expects start(null) to finish without throwing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/** The start job: the bundle starts in Felix and its activator registers the native-backed provider. */
class BundleStartIT {

	@Test
	void bundleStartsAndRegistersTheNativeProvider() throws Exception {
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", new File("target/felix-cache-it").getAbsolutePath());
		// Cleaning the cache on first init keeps bundles installed by an earlier run out of this
		// framework.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		Framework felix = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		felix.start();
		try {
			File jar = new File(System.getProperty("bundle.jar"));
			Bundle bundle = felix.getBundleContext().installBundle(jar.toURI().toString());
			bundle.start();
			assertEquals(Bundle.ACTIVE, bundle.getState());

			// Loading through the bundle makes the reflective calls use the bundle's copies of
			// these classes rather than the test class path's.
			Class<?> manager = bundle.loadClass("com.ibm.mobileservices.isync.ISyncManager");
			Object provider = manager.getMethod("getISyncProvider", String.class)
					.invoke(null, "isync:db2e:127.0.0.1:8080");
			Object version = bundle.loadClass("com.ibm.mobileservices.isync.ISyncProvider")
					.getMethod("getVersion").invoke(provider);
			assertEquals(134348800, version);
		} finally {
			// Stopping in finally shuts the framework down even after a failed assertion, waiting
			// up to 10000 ms.
			felix.stop();
			felix.waitForStop(10000);
		}
	}

	@Test
	void activatorStartsWithoutTheOptionalProvider() throws Exception {
		byte[] activator = getClass().getClassLoader().getResourceAsStream("ISyncBundleActivator.class").readAllBytes();
		ClassLoader withoutProvider = new ClassLoader(getClass().getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.endsWith(".DB2eISyncProvider"))
					throw new ClassNotFoundException(name);
				// Only the activator is defined by this loader, so the classes it refers to are
				// requested here and meet the refusal above; all others go to the parent.
				if (!name.equals("ISyncBundleActivator"))
					return super.loadClass(name, resolve);
				return defineClass(name, activator, 0, activator.length);
			}
		};
		// another platform name: the natives stay with the bundle started above
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "other");
		try {
			((BundleActivator) withoutProvider.loadClass("ISyncBundleActivator").getDeclaredConstructor().newInstance())
					.start(null);
		} finally {
			System.setProperty("os.name", os);
		}
	}
}
