/*
 * Drives BelviZa's views, preference page and perspective the way a user's clicks would, then
 * checks both the widgets and the database. Most tests first call project(), which makes a fresh
 * Java project current by opening its editor and keeps the project and its database in the fields.
 * The test then reaches each widget through UI.field by its field name. It clicks through UI
 * helpers, which rethrow listener exceptions into the test, and answers the dialogs that appear.
 * closeEditors runs after every test, so the next test's editor is the only one open.
 */
package belviza.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;

import belviza.Activator;
import belviza.ApplicationWorkbenchAdvisor;
import belviza.Block.BlockType;
import belviza.Databases.Database;
import belviza.GUI.BlockInfoView;
import belviza.GUI.CommentView;
import belviza.GUI.CommitsView;
import belviza.GUI.CompareResultsView;
import belviza.GUI.CompareView;
import belviza.GUI.VersionManagerView;
import belviza.GUI.WorkbenchPreferencePage;

/** Jobs 5 to 9, 13 and 14: the views, the preference page and the perspective. */
public class ViewsTest {

	/**
	 * Set by project(); each test that calls it replaces both, and tests that never call it leave
	 * them untouched.
	 */
	IProject project;
	Database db;

	/** A project made current through its editor, with a database. */
	Database project(String name) throws Exception {
		// javaProject creates the project anew, so each test passes its own name.
		project = UI.javaProject(name);
		db = Activator.getDatabasemanager().getDatabase(project);
		// The open editor is what gives the views a current project; without it they have no
		// database to show.
		UI.open(UI.file(project, "src/A.java", "class A {}\n"));
		return db;
	}

	@After
	public void closeEditors() throws Exception {
		// false closes without asking to save, so no dialog stays open to block the next test.
		UI.run(() -> UI.page().closeAllEditors(false));
	}

	@Test
	public void versionManagerSetsAHigherVersion() throws Exception {
		project("versions");
		VersionManagerView view = UI.show("belviza.GUI.VersionManagerView");
		Text text = UI.field(view, "txtVersion");
		Button set = UI.field(view, "setver");
		Table table = UI.field(view, "table");
		assertEquals("1.0", UI.sync(() -> text.getText()));

		// "abc" is not a version number, so the view shows "Wrong Format" and the database keeps
		// its single version.
		UI.run(() -> {
			text.setText("abc");
			UI.click(set);
		});
		UI.press(UI.shell("Wrong Format"), "OK");
		assertEquals(1, db.getAllVersions().size());

		// Accepting 1.10 after 1.9 shows versions compare number by number; compared as text,
		// "1.10" would sort below "1.9".
		for (String version : new String[] { "1.9", "1.10" }) { // 1.10 is above 1.9
			UI.run(() -> {
				text.setText(version);
				UI.click(set);
			});
			UI.answer(true);
			assertNotNull(UI.shell("Version changed"));
			UI.press(UI.shell("Version changed"), "OK");
		}
		// Versions 1.0, 1.9 and 1.10 give three rows, and the newest is listed first, so row 2 is
		// 1.0, whose comment column 5 must show.
		assertEquals(3, db.getProjectVersion());
		assertEquals("1.10", db.getAllVersions().get(0).getName());
		assertEquals(3, (int) UI.sync(() -> table.getItemCount()));
		db.setComment(db.getAllVersions().get(2), "first release");
		UI.run(() -> view.refreshData());
		assertEquals("first release", UI.sync(() -> table.getItem(2).getText(5)));
		String name = db.insertBlock(BlockType.Code, "int x;", "/versions/src/A.java", "{}");
		assertEquals(2, db.getAllCommits(name, 3, -1).size());
	}

	@Test
	public void blockInfoShowsRelatesAndDeletes() throws Exception {
		project("blockinfo");
		db.insertBlock(BlockType.Test, "void a() {}", "/blockinfo/src/A.java", "{}");
		db.insertBlock(BlockType.Test, "void b() {}", "/blockinfo/src/A.java", "{}");
		db.insertBlock(BlockType.Code, "int c() {}", "/blockinfo/src/A.java", "{}"); // TDD: related to ta002
		BlockInfoView view = UI.show("belviza.GUI.BlockInfoView");
		List blocks = UI.field(view, "blocklist");
		List rels = UI.field(view, "rellist");
		List commits = UI.field(view, "commitlist");
		// Blocks are listed newest first: the code block inserted last heads the list.
		assertArrayEquals(new String[] { "ca001", "ta002", "ta001" }, UI.sync(() -> blocks.getItems()));
		// UI.select also clicks, so the view's selection listener fills the relations and commits
		// lists.
		UI.select(blocks, 0);
		assertArrayEquals(new String[] { "ta002" }, UI.sync(() -> rels.getItems()));
		String[] shown = UI.sync(() -> commits.getItems());
		assertEquals(3, shown.length);
		// Commits run newest first: the relation change is at the top and the creation at the
		// bottom.
		assertTrue(shown[0].matches("#\\d+ \\| Type : Relations Change"));
		assertTrue(shown[2].endsWith(" | Type : Block Created"));

		UI.run(() -> UI.click(UI.field(view, "managerels")));
		Shell dialog = UI.shell("Select Tests :");
		// Checking only ta001 swaps the relation, which is why the Change dialog reports one added
		// and one removed.
		UI.run(() -> {
			for (TableItem item : UI.find(dialog, Table.class, null).getItems())
				item.setChecked(item.getText().equals("ta001"));
		});
		UI.press(dialog, "OK");
		Shell change = UI.shell("Change");
		assertTrue(UI.labels(change).contains("1 Tests were added and 1 Tests were removed"));
		UI.press(change, "OK");
		assertEquals("[ta001]", db.getBlockInfo("ca001").getRels().toString());
		assertEquals(1, db.getAllCommits("ca001", -1, 2).stream().filter(c -> c.getAction() == 3 && c.getValue().equals("ta002")).count());

		UI.select(blocks, 0);
		UI.run(() -> UI.click(UI.field(view, "btnDeleteBlock")));
		// Answering No must leave the block; only the second attempt, answered Yes, deletes it
		// together with all its commits.
		UI.answer(false);
		assertNotNull(db.getBlockInfo("ca001"));
		UI.select(blocks, 0);
		UI.run(() -> UI.click(UI.field(view, "btnDeleteBlock")));
		UI.answer(true);
		UI.press(UI.shell("Block deleted"), "OK");
		assertNull(db.getBlockInfo("ca001"));
		assertEquals(0, db.getAllCommits("ca001").size());
		assertArrayEquals(new String[] { "ta002", "ta001" }, UI.sync(() -> blocks.getItems()));
	}

	/**
	 * Combo.select sends no selection event, so click delivers one as a user's choice would.
	 */
	void select(Combo combo, String item) throws Exception {
		UI.run(() -> {
			combo.select(combo.indexOf(item));
			UI.click(combo);
		});
	}

	@Test
	public void commitsFilterShowAndComment() throws Exception {
		project("commits");
		db.insertBlock(BlockType.Test, "void a() {}", "/commits/src/A.java", "{}");
		db.insertBlock(BlockType.Code, "int c() {}", "/commits/src/A.java", "{}"); // created, content, relation
		db.setProjectVersion(db.insertVersion("2.0"));
		db.insertCommit("ca001", "int c() { return 1; }");
		CommitsView view = UI.show("belviza.GUI.CommitsView");
		Table table = UI.field(view, "committable");
		// The six rows are the test block's two commits plus four for ca001: three from its
		// insertion and one from insertCommit.
		assertEquals(6, (int) UI.sync(() -> table.getItemCount()));
		select((Combo) UI.field(view, "comboblock"), "ca001");
		// The filters stack: block ca001 gives 4 rows, Code Changed among them gives 2, and
		// version 2.0 leaves only the commit made after the version change.
		assertEquals(4, (int) UI.sync(() -> table.getItemCount()));
		select((Combo) UI.field(view, "combotype"), "Code Changed");
		assertEquals(2, (int) UI.sync(() -> table.getItemCount()));
		select((Combo) UI.field(view, "comboversion"), "2 : 2.0");
		assertEquals(1, (int) UI.sync(() -> table.getItemCount()));

		UI.run(() -> {
			table.select(0);
			UI.click(table);
		});
		Text committext = UI.field(view, "committext");
		assertEquals("int c() { return 1; }", UI.sync(() -> committext.getText()));
		assertTrue(UI.sync(() -> committext.isEnabled() && !committext.getEditable())); // to scroll, not to edit
		// Column 0 holds the commit id, which the comment view's title and getCommit both use.
		int id = Integer.parseInt(UI.sync(() -> table.getItem(0).getText(0)));
		UI.run(() -> UI.click(UI.field(view, "btnOpenComment")));
		CommentView comment = (CommentView) UI.sync(() -> UI.page().findView("BelviZa.CommentViewer"));
		assertEquals("Commit : " + id, UI.sync(() -> ((Label) UI.field(comment, "lblTitle")).getText()));
		UI.run(() -> {
			((Text) UI.field(comment, "text")).setText("returns one");
			UI.click(UI.field(comment, "btnSave"));
		});
		assertEquals("returns one", db.getCommit(id).getComment());
		select((Combo) UI.field(view, "comboversion"), "All Versions");
		UI.run(() -> {
			table.select(0); // the content commit of version 1, without a comment
			UI.click(UI.field(view, "btnOpenComment"));
		});
		assertEquals("", UI.sync(() -> ((Text) UI.field(comment, "text")).getText()));
		UI.run(() -> UI.click(UI.field(comment, "btnCancel")));
		assertNull(UI.sync(() -> UI.page().findView("BelviZa.CommentViewer")));
		// With no editor open, clicking a row must not throw; UI.click would rethrow any listener
		// exception and fail the test.
		closeEditors(); // no editor and no selection: no project to show a commit of
		UI.run(() -> {
			table.select(0);
			UI.click(table);
		});
	}

	@Test
	public void compareMarksInsertedChangedAndDeletedLines() throws Exception {
		project("compare");
		// Comparing "x a b c" with "a B c d": x is deleted, b changes to B and d is inserted,
		// while a and c stay unmarked.
		db.insertBlock(BlockType.Code, "x\na\nb\nc\n", "/compare/src/A.java", "{}");
		db.insertCommit("ca001", "a\nB\nc\nd\n");
		CompareView view = UI.show("belviza.GUI.CompareView");
		// Without a chosen block the button must open no results view.
		UI.run(() -> UI.click(UI.field(view, "btncomparecommit"))); // no block chosen yet: nothing to compare
		assertNull(UI.sync(() -> UI.page().findView("BelviZa.CompareResultsView")));
		select((Combo) UI.field(view, "comboblocks"), "ca001");
		Combo first = UI.field(view, "combocommit1");
		Combo second = UI.field(view, "combocommit2");
		String[] commits = UI.sync(() -> first.getItems());
		assertEquals(2, commits.length);
		UI.run(() -> {
			first.select(0);
			second.select(1);
			UI.click(UI.field(view, "btncomparecommit"));
		});
		CompareResultsView results = (CompareResultsView) UI.sync(() -> UI.page().findView("BelviZa.CompareResultsView"));
		List list = UI.field(results, "list");
		assertArrayEquals(new String[] { "0 : " + commits[0] + " Vs. " + commits[1] }, UI.sync(() -> list.getItems()));
		UI.select(list, 0);
		StyledText left = UI.field(results, "styledText");
		StyledText right = UI.field(results, "styledText_1");
		assertEquals(new RGB(255, 0, 0), UI.sync(() -> left.getLineBackground(0).getRGB()));
		assertNull(UI.sync(() -> left.getLineBackground(1)));
		assertEquals(new RGB(255, 127, 0), UI.sync(() -> right.getLineBackground(1).getRGB()));
		assertEquals(new RGB(124, 252, 0), UI.sync(() -> right.getLineBackground(3).getRGB()));
		assertNull(UI.sync(() -> right.getLineBackground(0)));
	}

	@Test
	public void preferencePageShowsStoresAndRestoresDefaults() throws Exception {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		WorkbenchPreferencePage page = openPreferences();
		assertEquals(store.getString("dependencies"), UI.sync(() -> ((Text) UI.field(page, "dep")).getText()));
		assertTrue(UI.sync(() -> ((Button) UI.field(page, "buttonAuto")).getSelection()));
		// setSelection sends no events, so both buttons of each radio pair are set by hand to keep
		// exactly one selected.
		UI.run(() -> {
			for (String[] pair : new String[][] { { "buttonAuto", "buttonManual" }, { "buttonTddEnable", "buttonTddDisable" },
					{ "buttonGranualityStatement", "buttonGranualityClassMethod" } }) {
				((Button) UI.field(page, pair[0])).setSelection(false);
				((Button) UI.field(page, pair[1])).setSelection(true);
			}
			((Text) UI.field(page, "exception")).setText("/tmp/exceptions");
		});
		UI.press(UI.sync(() -> page.getShell()), "Apply and Close");
		assertFalse(store.getBoolean("isauto"));
		assertFalse(store.getBoolean("tddmode"));
		assertEquals(1, store.getInt("granuality"));
		assertEquals("/tmp/exceptions", store.getString("exceptions"));

		WorkbenchPreferencePage cancelled = openPreferences();
		// Restore Defaults only changes the page; Cancel must leave the stored values as they
		// were.
		UI.press(UI.sync(() -> cancelled.getShell()), "Restore Defaults");
		UI.press(UI.sync(() -> cancelled.getShell()), "Cancel");
		assertFalse(store.getBoolean("isauto"));
		assertEquals(1, store.getInt("granuality"));

		WorkbenchPreferencePage again = openPreferences();
		Shell shell = UI.sync(() -> again.getShell());
		UI.press(shell, "Restore Defaults");
		UI.press(shell, "Apply and Close");
		assertTrue(store.getBoolean("isauto"));
		assertTrue(store.getBoolean("tddmode"));
		assertEquals(0, store.getInt("granuality"));
		// Restore Defaults does not reset the exceptions path, so the test resets it in the shared
		// store for the tests that follow.
		assertEquals("/tmp/exceptions", store.getString("exceptions"));
		store.setToDefault("exceptions");
	}

	WorkbenchPreferencePage openPreferences() throws Exception {
		return UI.sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, "belviza.GUI.WorkbenchPreferencePage", null, null);
			// Without this, open would run the dialog's event loop inside sync and hold the test
			// thread until the dialog closed.
			dialog.setBlockOnOpen(false);
			dialog.open();
			// The dialog was opened on the BelviZa page's id, so that page is the selected one.
			return (WorkbenchPreferencePage) dialog.getSelectedPage();
		});
	}

	@Test
	public void perspectiveOpensWithTheEditorAreaOnly() throws Exception {
		String id = new ApplicationWorkbenchAdvisor().getInitialWindowPerspectiveId();
		assertNotNull(PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id));
		IWorkbenchPage page = UI.sync(() -> PlatformUI.getWorkbench().showPerspective(id, UI.page().getWorkbenchWindow()));
		assertEquals("BelviZa.perspective", page.getPerspective().getId());
		// The perspective must open with no views, showing only the editor area.
		assertEquals(0, page.getViewReferences().length);
		assertTrue(page.isEditorAreaVisible());
		// Switching back restores the resource perspective for the tests that run after this one.
		UI.run(() -> PlatformUI.getWorkbench().showPerspective("org.eclipse.ui.resourcePerspective", page.getWorkbenchWindow()));
	}
}
