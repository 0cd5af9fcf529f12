package belviza.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.junit.Test;

import belviza.Activator;

public class PluginStartTest {

	@Test
	public void startRegistersListenersAndDefaults() {
		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertNotNull(Activator.getDatabasemanager());
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		assertTrue(store.getDefaultBoolean(Activator.ISAUTO_PREFERENCE));
		assertTrue(store.getDefaultBoolean(Activator.TDD_MODE_PREFRENCE));
		assertEquals(0, store.getDefaultInt(Activator.GRANUALITY_PREFRENCE));
		// run.sh presets this default to the built dependency folder (-pluginCustomization)
		assertTrue(store.getDefaultString(Activator.DEPENDENCY_PATH_PREFERENCE).endsWith("/dependencies"));
		assertEquals(Activator.DEFAULT_Exceptions, store.getDefaultString(Activator.EXCEPTION_PATH_PREFERENCE));
	}
}
