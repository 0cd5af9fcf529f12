/*
 * End-to-end tests in a running workbench for Insert Block and for block detection on save. Each
 * test makes a fresh project through the UI helper, opens a Java file, drives commands, dialogs
 * and saves, and then checks the marker lines in the editor text and the blocks, commits and
 * relations in the project's database. After each test the auto-insert preference is reset and
 * every editor is closed without saving, so a test starts from default settings with no open
 * files.
 */
package belviza.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

import belviza.Activator;
import belviza.Block.Block;
import belviza.Block.BlockType;
import belviza.Block.Commit;
import belviza.Databases.Database;

/** Jobs 3 and 4: Insert Block, and block detection on save. */
public class EditorBlocksTest {

	static final String CALC = "package p;\n\npublic class Calc {\n\n\tpublic int add(int a, int b) {\n\t\treturn a + b;\n\t}\n}\n";

	/**
	 * A test method whose ifs, one of them inside a finally, must not become blocks of their own.
	 */
	static final String TEST_TOTAL = "\t@Test\n\tpublic void testTotal() {\n\t\tif (true) {\n\t\t}\n\t\ttry {\n\t\t} finally {\n\t\t\tif (true) {\n\t\t\t}\n\t\t}\n\t}\n";

	/**
	 * Puts the test method beside a code method total whose if becomes a statement block at the
	 * default granularity.
	 */
	static final String SHOP = "package p;\n\nimport org.junit.Test;\n\npublic class Shop {\n\n" + TEST_TOTAL + "\n"
			+ "\tpublic int total(int n) {\n\t\tif (n > 0) {\n\t\t\treturn n;\n\t\t}\n\t\treturn 0;\n\t}\n}\n";

	IPreferenceStore store = Activator.getDefault().getPreferenceStore();

	@After
	public void closeEditors() throws Exception {
		// Only the auto-insert preference is reset here; the granularity test resets its own
		// preference right after each save.
		store.setToDefault(Activator.ISAUTO_PREFERENCE);
		UI.run(() -> UI.page().closeAllEditors(false));
	}

	Database db(IProject project) {
		return Activator.getDatabasemanager().getDatabase(project);
	}

	/** Opens Calc.java of a new project and runs Insert Block on the 0-based line. */
	ITextEditor insertBlock(IProject project, int line, boolean whole) throws Exception {
		ITextEditor editor = UI.open(UI.file(project, "src/p/Calc.java", CALC));
		// With whole false no text is selected, and the command only shows an error, as
		// insertBlockWithoutSelectionOnlyComplains expects.
		UI.select(editor, line, whole);
		UI.command("belviza.commands.insertBlock");
		return editor;
	}

	@Test
	public void insertBlockStoresTheMethodAndWrapsItInMarkers() throws Exception {
		IProject project = UI.javaProject("insert");
		ITextEditor editor = insertBlock(project, 4, true);
		UI.settle();

		List<Block> blocks = db(project).getAllBlocks(BlockType.Code);
		assertEquals(1, blocks.size());
		assertEquals("ca001", blocks.get(0).getName());
		assertEquals("/insert/src/p/Calc.java", blocks.get(0).getPath());
		assertTrue(db(project).getBlockAST("ca001").contains("\"add\""));
		List<Commit> commits = db(project).getAllCommits("ca001");
		// Commits come newest first: index 1 is the creation (action 0) and index 0 the content
		// commit (action 1).
		assertEquals(2, commits.size());
		assertEquals(0, commits.get(1).getAction());
		assertEquals(1, commits.get(0).getAction());
		// The stored content is the method's lines only, without the markers.
		assertEquals("\tpublic int add(int a, int b) {\n\t\treturn a + b;\n\t}\n", commits.get(0).getValue());
		// The markers sit on their own lines directly around the method, inside the class's
		// closing brace.
		assertTrue(UI.text(editor).contains("\n//Start Of Code-Block : ca001\n\tpublic int add(int a, int b) {\n"
				+ "\t\treturn a + b;\n\t}\n//End Of Code-Block : ca001\n}"));

		// the same line again: the node is a block now
		UI.select(editor, 5, true);
		UI.command("belviza.commands.insertBlock");
		Shell already = UI.shell("Already Block");
		assertNotNull(already);
		UI.press(already, "OK");
		// Refusing adds nothing, so the project still has one block.
		assertEquals(1, db(project).getAllBlocks().size());
	}

	@Test
	public void insertBlockWithoutSelectionOnlyComplains() throws Exception {
		IProject project = UI.javaProject("noselection");
		ITextEditor editor = insertBlock(project, 4, false);
		Shell error = UI.shell("Select a text");
		assertNotNull(error);
		UI.press(error, "OK");
		// A refused command leaves the text as it was and does not make a database for the
		// project.
		assertEquals(CALC, UI.text(editor));
		assertFalse(Activator.getDatabasemanager().databaseExists(project));

		ITextEditor outside = UI.outside(CALC);
		UI.select(outside, 4, true);
		// For an editor outside every project the command shows its dialog, and the empty list
		// means nothing was logged.
		assertEquals("[]", UI.logged(() -> {
			UI.command("belviza.commands.insertBlock");
			UI.press(UI.shell("File not in project"), "OK");
		}).toString());
		assertEquals(CALC, UI.text(outside));
	}

	@Test
	public void insertBlockManualAsksForTheType() throws Exception {
		// With auto off, Insert Block asks for the block type; OK takes the preselected Test
		// Block, so the name gets the ta prefix.
		store.setValue(Activator.ISAUTO_PREFERENCE, false);
		IProject project = UI.javaProject("manual");
		ITextEditor editor = insertBlock(project, 4, true);
		Shell dialog = UI.shell("Select a block type to insert :");
		assertNotNull(dialog);
		UI.press(dialog, "OK"); // both items are preselected, "Test Block" first
		assertTrue(UI.text(editor).contains("//Start Of Test-Block : ta001\n\tpublic int add("));
		assertEquals(BlockType.Test, db(project).getBlockInfo("ta001").getType());
	}

	@Test
	public void saveMakesBlocksThenRecordsChanges() throws Exception {
		IProject project = UI.javaProject("save");
		ITextEditor editor = UI.open(UI.file(project, "src/p/Shop.java", SHOP));
		UI.save(editor, SHOP);
		Database db = db(project);
		// The first save of unmarked code makes the test method ta001, the code method ca001 and
		// its if ca002.
		assertEquals(BlockType.Test, db.getBlockInfo("ta001").getType());
		assertEquals(BlockType.Code, db.getBlockInfo("ca001").getType());
		assertEquals(BlockType.Code, db.getBlockInfo("ca002").getType()); // the if, at granularity Statements
		assertEquals(3, db.getAllBlocks().size()); // not the ifs inside the test method, nor the one in its finally
		// The relation is made on save because TDD mode is on by default.
		assertEquals("[ta001]", db.getBlockInfo("ca001").getRels().toString()); // TDD mode
		String marked = UI.text(editor);
		assertTrue(marked.contains("//Start Of Test-Block : ta001\n" + TEST_TOTAL + "//End Of Test-Block : ta001\n"));
		assertTrue(marked.contains("//Start Of Code-Block : ca002\n\t\tif (n > 0) {\n\t\t\treturn n;\n\t\t}\n//End Of Code-Block : ca002\n"));

		UI.save(editor, marked); // the markers on disk: nothing changed, the parents follow the nesting
		List<Commit> first = db.getAllCommits("ca002", -1, 1);
		// A single entry holding the if's content means that saving the marked text recorded no
		// new content for ca002.
		assertEquals(1, first.size());
		assertEquals("\t\tif (n > 0) {\n\t\t\treturn n;\n\t\t}\n", first.get(0).getValue());
		assertEquals("ca001", db.getBlockInfo("ca002").getParent());

		// Changing one line inside ca002 must add a content commit for ca002 only.
		UI.save(editor, marked.replace("return n;", "return n + 1;"));
		List<Commit> commits = db.getAllCommits("ca002", -1, 1); // oldest first
		assertEquals(2, commits.size());
		Commit change = commits.get(1);
		assertTrue(change.getValue().contains("return n + 1;"));
		// The commits log keeps a raw record under the commit's id, and that record holds the new
		// line too.
		String raw = Activator.getDatabasemanager().getCommitsLog(project).getRawWithRange(change.getId()).keySet().iterator().next();
		assertTrue(raw.contains("return n + 1;"));
		// ta001 was not touched, so it still has a single entry.
		assertEquals(1, db.getAllCommits("ta001", -1, 1).size());

		// Dropping ca002's end marker leaves unbalanced markers; every error dialog is dismissed
		// until none appears within the shorter wait.
		UI.save(editor, UI.text(editor).replace("//End Of Code-Block : ca002\n", ""));
		Shell error = UI.shell("Incorrect Block found");
		assertNotNull(error);
		while (error != null) {
			UI.press(error, "OK");
			error = UI.shell("Incorrect Block found", 10);
		}
	}

	/**
	 * Fixture with a javadoc before add and two one-line methods on consecutive lines.
	 */
	static final String CART = "package p;\n\npublic class Cart {\n\n\tint total;\n\n\t/** Adds n. */\n\tpublic void add(int n) {\n\t\ttotal += n;\n\t}\n"
			+ "\tpublic void clear() { total = 0; }\n\tpublic int get() { return total; }\n}\n";

	@Test
	public void saveMarksNodesBesideCommentsAndOneLineMethods() throws Exception {
		IProject project = UI.javaProject("comments", true);
		ITextEditor editor = UI.open(UI.file(project, "src/p/Cart.java", CART));
		UI.save(editor, CART);
		String marked = UI.text(editor);
		// The start marker comes after the javadoc, so the comment stays outside ca001.
		assertTrue(marked, marked.contains("//Start Of Code-Block : ca001\n\tpublic void add(int n) {\n\t\ttotal += n;\n\t}\n//End Of Code-Block : ca001\n"));
		// Each one-line method gets its own pair of markers, one pair right after the other.
		assertTrue(marked, marked.contains("//Start Of Code-Block : ca002\n\tpublic void clear() { total = 0; }\n//End Of Code-Block : ca002\n"
				+ "//Start Of Code-Block : ca003\n\tpublic int get() { return total; }\n//End Of Code-Block : ca003\n"));
		Database db = db(project);
		assertEquals("\tpublic void clear() { total = 0; }\n", db.getAllCommits("ca002", -1, 1).get(0).getValue());

		// a commented if inside the marked add, and a one-line method right below the End line of get
		UI.save(editor, marked.replace("\t\ttotal += n;\n", "\t\ttotal += n;\n\t\t// cap\n\t\tif (total > 9) {\n\t\t\ttotal = 9;\n\t\t}\n")
				.replace("//End Of Code-Block : ca003\n", "//End Of Code-Block : ca003\n\tpublic void sub(int n) { total -= n; }\n"));
		marked = UI.text(editor);
		// The // cap line stays above ca004's start marker, and the new if takes the next free
		// number after the blocks already made.
		assertTrue(marked, marked.contains("\t\t// cap\n//Start Of Code-Block : ca004\n\t\tif (total > 9) {\n\t\t\ttotal = 9;\n\t\t}\n//End Of Code-Block : ca004\n"));
		// sub, placed right after an End line, still gets its own block, ca005.
		assertTrue(marked, marked.contains("//End Of Code-Block : ca003\n//Start Of Code-Block : ca005\n\tpublic void sub(int n) { total -= n; }\n//End Of Code-Block : ca005\n"));
		List<Commit> commits = db.getAllCommits("ca001", -1, 1);
		// The new if inside ca001 changes ca001's content, so ca001 gets a second commit.
		assertEquals(2, commits.size());
		assertTrue(commits.get(1).getValue().contains("if (total > 9)"));
	}

	@Test
	public void saveAtGranularityClassAndMethodMakesNoStatementBlocks() throws Exception {
		// Granularity 1 is set before the project is made and saved, and reset right after, so the
		// if in total gets no block.
		store.setValue(Activator.GRANUALITY_PREFRENCE, 1);
		IProject project = UI.javaProject("methods");
		ITextEditor editor = UI.open(UI.file(project, "src/p/Shop.java", SHOP));
		UI.save(editor, SHOP);
		store.setToDefault(Activator.GRANUALITY_PREFRENCE);
		// Only the test method and the code method become blocks at this granularity.
		assertEquals(2, db(project).getAllBlocks().size());
		assertFalse(UI.text(editor).contains("ca002"));

		// a marked one-line method whose if begins on its line: Insert Block there only complains
		store.setValue(Activator.GRANUALITY_PREFRENCE, 1);
		String max = "package p;\n\npublic class Max {\n\n\tpublic int max(int a, int b) { if (a > b) return a; return b; }\n}\n";
		ITextEditor maxEditor = UI.open(UI.file(project, "src/p/Max.java", max));
		UI.save(maxEditor, max);
		store.setToDefault(Activator.GRANUALITY_PREFRENCE);
		UI.select(maxEditor, 5, true);
		UI.command("belviza.commands.insertBlock");
		UI.press(UI.shell("Already Block"), "OK");
		// The three blocks are Shop's two and Max's method; the refusal added none.
		assertEquals(3, db(project).getAllBlocks().size());
	}

	/**
	 * Carries a method already marked as ca009 that has no body, followed by an unmarked method
	 * with an if.
	 */
	static final String SHAPE = "package p;\n\npublic abstract class Shape {\n\n//Start Of Code-Block : ca009\n\tpublic abstract int area();\n//End Of Code-Block : ca009\n\n"
			+ "\tpublic int twice() {\n\t\tif (area() > 0) {\n\t\t\treturn 2 * area();\n\t\t}\n\t\treturn 0;\n\t}\n}\n";

	@Test
	public void saveGoesOnPastAMarkedAbstractMethod() throws Exception {
		IProject project = UI.javaProject("abstract");
		ITextEditor editor = UI.open(UI.file(project, "src/p/Shape.java", SHAPE));
		UI.save(editor, SHAPE);
		// The save must go on past the bodiless method: the if in twice still gets its markers, as
		// ca002.
		assertTrue(UI.text(editor).contains("\n//Start Of Code-Block : ca002\n\t\tif (area() > 0) {\n"));
	}

	@Test
	public void changesBesideTheEditorsSaveMakeNoStrayBlocksNorErrors() throws Exception {
		IProject project = UI.javaProject("behind");
		IFile file = UI.file(project, "src/p/A.java", "package p;\n\nclass A {\n}\n");
		ITextEditor editor = UI.open(file);
		// changed on disk, as Replace With does, while the editor holds fewer lines unsaved
		UI.run(() -> {
			UI.document(editor).set("class A {\n}\n");
			file.setContents(new ByteArrayInputStream("class A {\n\tvoid f() {}\n\tvoid g() {\n\t}\n}\n".getBytes()), true, false, null);
		});
		UI.settle();
		// Neither change makes blocks or rewrites the editor's text.
		assertEquals(0, db(project).getAllBlocks().size());
		assertEquals("class A {\n}\n", UI.text(editor));

		UI.run(() -> UI.page().closeAllEditors(false));
		// With no editor open, creating a new file must log nothing.
		assertEquals("[]", UI.logged(() -> {
			UI.file(project, "src/p/B.java", "package p;\n\nclass B {\n}\n");
			UI.idle();
		}).toString());
	}
}
