/*
 * Tests the choice of regression-test candidates from a version range, the running of test blocks
 * through RunManager, the New wizard that finds, saves and runs candidates, and the view that
 * reruns a saved regression test. Most of them share one project prepared once for the whole
 * class, so they read and add to the same database and are not independent of each other's writes.
 * Dialogs and widgets are driven through the UI helper on the UI thread.
 */
package belviza.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.junit.BeforeClass;
import org.junit.Test;

import belviza.Activator;
import belviza.Block.BlockType;
import belviza.Databases.Database;
import belviza.GUI.RegressionTestsView;
import belviza.Models.RegressionTest.Candidate;
import belviza.Run.RunManager;
import belviza.Run.TestRunResult;

/**
 * Jobs 10, 11 and 12 on a project whose blocks the plug-in made on save: BadTest.testBad (ta001,
 * fails with "boom"), CalcTest.testAdd (ta002) and Calc.add (ca001, related to ta002 in TDD mode)
 * in version 1; Calc.add changed in version 2; version 3 after it.
 */
public class RegressionTestsTest {

	/**
	 * A test that always fails with the message boom, used to check how failures are reported.
	 */
	static final String BAD = "package p;\n\nimport static org.junit.Assert.fail;\n\nimport org.junit.Test;\n\npublic class BadTest {\n\n"
			+ "\t@Test\n\tpublic void testBad() {\n\t\tfail(\"boom\");\n\t}\n}\n";
	/**
	 * A passing test that calls Calc.add, so in TDD mode the saved add is related to it.
	 */
	static final String GOOD = "package p;\n\nimport static org.junit.Assert.assertEquals;\n\nimport org.junit.Test;\n\npublic class CalcTest {\n\n"
			+ "\t@Test\n\tpublic void testAdd() {\n\t\tassertEquals(3, new Calc().add(1, 2));\n\t}\n}\n";

	/**
	 * Set once by the BeforeClass method and shared by every test.
	 */
	static IProject project;
	static Database db;

	@BeforeClass
	public static void markedProjectInTwoVersions() throws Exception {
		project = UI.javaProject("regression", true);
		mark("src/p/BadTest.java", BAD);
		mark("src/p/CalcTest.java", GOOD);
		ITextEditor calc = mark("src/p/Calc.java", EditorBlocksTest.CALC);
		db = Activator.getDatabasemanager().getDatabase(project);
		// insertVersion returns the new version's id, and making it current puts the change saved
		// next into version 2.
		db.setProjectVersion(db.insertVersion("2.0"));
		UI.save(calc, UI.text(calc).replace("return a + b;", "return b + a;"));
		// Version 3 opens after the change, so ranges can end past it.
		db.setProjectVersion(db.insertVersion("3.0"));
	}

	/** Saves the file from its editor twice: its blocks are made, then their markers are stored. */
	static ITextEditor mark(String path, String text) throws Exception {
		ITextEditor editor = UI.open(UI.file(project, path, text));
		UI.save(editor, text);
		// The second save runs on text that already carries markers.
		UI.save(editor, UI.text(editor));
		return editor;
	}

	@Test
	public void candidatesComeFromTheVersionRange() {
		assertEquals(Arrays.asList("ta002", "ta001"), db.doRegressionTest(1, 2)); // related, then created
		assertEquals(Arrays.asList("ta002"), db.doRegressionTest(2, 3)); // related to the changed ca001
		// A relation created and deleted in version 3 leaves no relation, yet the range 3 to 4
		// still returns ta001, so an undone relation change still counts.
		db.createRelation("ca001", "ta001"); // a relation change in version 3
		db.deleteRelation("ca001", "ta001");
		assertEquals(Arrays.asList("ta001"), db.doRegressionTest(3, 4));
	}

	@Test
	public void parentsOfChangedCodeBringTheirTests() throws Exception {
		// A separate database on a temporary file, so this block tree doesn't touch the shared
		// project.
		Database tree = new Database(Files.createTempDirectory("parents").resolve("data.db").toString());
		tree.insertBlock(BlockType.Code, "void a() {}", "/p/A.java", "{}");
		tree.insertBlock(BlockType.Code, "if (x) {}", "/p/A.java", "{}");
		tree.insertBlock(BlockType.Test, "void t() {}", "/p/T.java", "{}");
		tree.setParent("ca002", "ca001");
		// Only the parent ca001 is related to ta001, and in version 2 only the child ca002
		// changes.
		tree.createRelation("ca001", "ta001");
		tree.setProjectVersion(tree.insertVersion("2.0"));
		tree.insertCommit("ca002", "if (y) {}");
		// With 0 as the third argument nothing is found, while with 2 the search reaches ta001
		// through ca002's parent.
		assertEquals(Arrays.asList(), tree.doRegressionTestOld(2, 3, 0));
		assertEquals(Arrays.asList("ta001"), tree.doRegressionTestOld(2, 3, 2)); // through the parent ca001, which has none
	}

	@Test
	public void runManagerRunsEachTestClassAfterTheBuild() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue(Activator.DEPENDENCY_PATH_PREFERENCE, "/nonexistent/dependencies");
		// With a dependency folder that does not exist, runTests returns null instead of a result
		// map.
		assertNull(UI.sync(() -> RunManager.runTests(Arrays.asList("ta001"))));
		store.setToDefault(Activator.DEPENDENCY_PATH_PREFERENCE);
		HashMap<String, TestRunResult> results = UI.sync(() -> RunManager.runTests(Arrays.asList("ta001", "ta002")));
		assertTrue(results.get("ta002").isSuccess());
		assertFalse(results.get("ta001").isSuccess());
		// The failure message is the one passed to fail in BadTest.
		assertEquals("boom", results.get("ta001").getErrorMessage());
		// The compiled test class in bin shows that the project was built before the tests ran.
		assertTrue(project.getFile("bin/p/CalcTest.class").exists());
	}

	@Test
	public void wizardFindsSavesAndRunsTheCandidates() throws Exception {
		Activator.setCurrentproject(null);
		WizardDialog none = open();
		UI.press(UI.shell("No Project Selected"), "OK");
		// With no current project the wizard warns, and its welcome page can't move on.
		assertFalse(UI.sync(() -> none.getCurrentPage().canFlipToNextPage())); // the welcome page alone
		UI.run(() -> none.close());
		Activator.setCurrentproject(project);

		WizardDialog dialog = open();
		Shell shell = UI.sync(() -> dialog.getShell());
		UI.press(shell, "Next >");
		Object info = UI.sync(() -> dialog.getCurrentPage());
		UI.run(() -> ((Combo) UI.field(info, "combomin")).deselectAll());
		UI.press(shell, "Next >"); // no start version: the page stays
		// With no start version selected, Next leaves the same page showing.
		assertSame(info, UI.sync(() -> dialog.getCurrentPage()));
		UI.run(() -> {
			Combo start = UI.field(info, "combomin");
			Combo end = UI.field(info, "combomax");
			// Combo items read as the version id, a colon and the version's name.
			start.select(start.indexOf("2 : 2.0"));
			end.select(end.indexOf("3 : 3.0"));
		});
		UI.press(shell, "Next >");
		Table table = UI.field(UI.sync(() -> dialog.getCurrentPage()), "testlist");
		// For range 2 to 3 the only candidate is ta002, shown with time 0 and the not-run status
		// before any run.
		assertArrayEquals(new String[] { "ta002", "0", "Not Runned Yet" }, row(table, 0));
		UI.press(shell, "Save");
		assertEquals(1, db.getAllRegressionTests().size());
		UI.press(shell, "Run");
		assertEquals("Success", row(table, 0)[2]);
		// Run writes its outcome back to the saved regression test as well as to the row.
		Candidate stored = db.getAllRegressionTests().get(0).getCandidates().get(0);
		assertEquals("ta002", stored.getName());
		assertTrue(stored.isSuccess());

		UI.press(shell, "< Back"); // a range without candidates: neither Save nor Run
		UI.run(() -> ((Combo) UI.field(info, "combomin")).select(0));
		UI.press(shell, "Next >");
		// With no candidates, both Save and Run must be disabled.
		assertFalse(UI.sync(() -> UI.find(shell, Button.class, "Save").isEnabled() || UI.find(shell, Button.class, "Run").isEnabled()));
		UI.press(shell, "Finish");
	}

	/** The wizard as File > New > Other opens it. */
	static WizardDialog open() throws Exception {
		IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("belviza.GUI.Wizard.RegressionWizard");
		return UI.sync(() -> {
			INewWizard wizard = (INewWizard) descriptor.createWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog d = new WizardDialog(UI.page().getWorkbenchWindow().getShell(), wizard);
			// Not blocking on open lets the test thread keep driving the dialog while it is open.
			d.setBlockOnOpen(false);
			d.open();
			return d;
		});
	}

	/**
	 * Cells 0 to 2 of a row (name, time and status), read on the UI thread.
	 */
	static String[] row(Table table, int index) throws Exception {
		return UI.sync(() -> {
			TableItem item = table.getItem(index);
			return new String[] { item.getText(0), item.getText(1), item.getText(2) };
		});
	}

	/**
	 * A row's foreground color, compared with system colors: blue for not run, red for fail, green
	 * for success.
	 */
	static RGB color(Table table, int index) throws Exception {
		return UI.sync(() -> table.getItem(index).getForeground().getRGB());
	}

	static RGB system(int color) throws Exception {
		return UI.sync(() -> UI.display().getSystemColor(color).getRGB());
	}

	@Test
	public void regressionTestsViewShowsAndRerunsTheCandidates() throws Exception {
		// The returned id makes up the list entry together with a bar and the name.
		int id = db.saveRegressionTest("nightly", Arrays.asList("ta001", "ta002"));
		RegressionTestsView view = UI.show("belviza.GUI.RegressionTestsView");
		List list = UI.field(view, "regressionlist");
		Table table = UI.field(view, "candidatetable");
		UI.select(list, UI.sync(() -> list.indexOf(id + "| nightly")));
		assertEquals("Not Runned Yet", row(table, 0)[2]);
		assertEquals(system(SWT.COLOR_BLUE), color(table, 0));
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		store.setValue(Activator.DEPENDENCY_PATH_PREFERENCE, "/nonexistent/dependencies");
		// With the missing dependency folder the run can't start, so each row keeps its not-run
		// status.
		UI.run(() -> UI.click(UI.field(view, "runtests"))); // cannot run: the rows stay as they are
		store.setToDefault(Activator.DEPENDENCY_PATH_PREFERENCE);
		assertEquals("Not Runned Yet", row(table, 0)[2]);
		UI.run(() -> UI.click(UI.field(view, "runtests")));
		// Row order is not relied on; the failing row is found by its name.
		int bad = row(table, 0)[0].equals("ta001") ? 0 : 1;
		assertEquals("Fail", row(table, bad)[2]);
		assertEquals(system(SWT.COLOR_RED), color(table, bad));
		assertEquals("Success", row(table, 1 - bad)[2]);
		assertEquals(system(SWT.COLOR_GREEN), color(table, 1 - bad));
		// The run results are also stored on the saved candidates.
		for (Candidate c : db.getRegressionTest(id).getCandidates())
			assertEquals(c.getName().equals("ta002") ? "Success" : "Fail", c.getStatus());

		UI.run(() -> {
			view.refreshData(); // no row selected after it: Run runs nothing
			UI.click(UI.field(view, "runtests"));
		});
		// After the refresh and the empty run, the candidate table has no rows.
		assertEquals(0, (int) UI.sync(() -> table.getItemCount()));
	}
}
