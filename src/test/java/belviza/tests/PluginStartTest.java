/*
 * Checks that the plug-in starts inside the test workbench: its bundle is active, and its
 * listener, preference defaults and view category are in place. It also checks that each project
 * gets its two database files at schema version 4. A third test opens a database directly on a
 * temporary file and uses the Linux /proc/self/fd listing to check that no descriptor on that file
 * stays open after several calls.
 */
package belviza.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewCategory;
import org.junit.Test;
import org.osgi.framework.Bundle;

import belviza.Activator;
import belviza.ListenerManager;
import belviza.Block.BlockType;
import belviza.Databases.Database;

/** Job 1: the plug-in starts in the IDE with its listeners, defaults, views and databases. */
public class PluginStartTest {

	@Test
	public void startRegistersListenersAndDefaults() throws Exception {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(Activator.PLUGIN_ID).getState());
		assertNotNull(Activator.getDatabasemanager());
		// TestRunner showed the Block Info view: the part listener has taken it in
		Field seen = ListenerManager.class.getDeclaredField("blockinfoview");
		seen.setAccessible(true);
		assertSame(UI.sync(() -> UI.page().findView("belviza.GUI.BlockInfoView")), seen.get(null));
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		assertTrue(store.getDefaultBoolean(Activator.ISAUTO_PREFERENCE));
		assertTrue(store.getDefaultBoolean(Activator.TDD_MODE_PREFRENCE));
		// Granularity 0 is the level at which the save tests get statement blocks such as ifs.
		assertEquals(0, store.getDefaultInt(Activator.GRANUALITY_PREFRENCE));
		assertEquals(Activator.DEFAULT_Exceptions, store.getDefaultString(Activator.EXCEPTION_PATH_PREFERENCE));
		// run.sh presets this default to the built dependency folder (-pluginCustomization)
		assertTrue(store.getDefaultString(Activator.DEPENDENCY_PATH_PREFERENCE).endsWith("/dependencies"));
		// Window > Show View > BelviZa
		IViewCategory category = Arrays.stream(PlatformUI.getWorkbench().getViewRegistry().getCategories())
				.filter(c -> c.getId().equals("BelviZa")).findFirst().get();
		assertEquals(7, category.getViews().length);
	}

	@Test
	public void databaseManagerMakesTheProjectDatabasesAtVersion4() throws Exception {
		IProject project = UI.javaProject("databases");
		Database db = Activator.getDatabasemanager().getDatabase(project);
		// getCommitsLog is called first so that commits.db is there to be checked next to data.db.
		Activator.getDatabasemanager().getCommitsLog(project);
		File data = new File(project.getLocation().toFile(), "BelviZa/data");
		assertTrue(new File(data, "data.db").isFile());
		assertTrue(new File(data, "commits.db").isFile());
		assertEquals(4, db.getDBVersion());
		// A new database starts at project version 1, named 1.0.
		assertEquals(1, db.getProjectVersion());
		assertEquals("1.0", db.getAllVersions().get(0).getName());
		// The manager hands out the same Database instance for the same project.
		assertSame(db, Activator.getDatabasemanager().getDatabase(project));
	}

	@Test
	public void databaseClosesEveryConnectionItOpens() throws Exception {
		String file = Files.createTempDirectory("connections").resolve("data.db").toString();
		Database db = new Database(file);
		// A write, a lookup and a regression query all run before the count, so a connection left
		// open by any of them fails the test.
		db.insertBlock(BlockType.Code, "int c() {}", "/connections/C.java", "{}"); // the first of its type
		db.getTestPaths(Arrays.asList("ca001"));
		db.doRegressionTest(1, 2);
		assertEquals(0, openFiles(file));
	}

	/** How many file descriptors of this process are open on the file. */
	static long openFiles(String file) throws Exception {
		// Each entry of /proc/self/fd is a symbolic link to what that descriptor has open; the
		// stream is closed by try-with-resources.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().equals(file);
				} catch (Exception e) {
					// A descriptor that closes while being listed, or a link that can't be read,
					// counts as not matching.
					return false;
				}
			}).count();
		}
	}
}
