package belviza.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

import belviza.Activator;
import belviza.ListenerManager;
import belviza.Block.BlockType;
import belviza.Databases.Database;
import belviza.GUI.BlockInfoView;
import belviza.GUI.VersionManagerView;

/** Job 2: focusing an editor makes its project current and refreshes the views. */
public class FocusTest {

	static final String QTEST = "package p;\n\nimport org.junit.Test;\n\npublic class QTest {\n\n\t@Test\n\tpublic void first() {\n\t\tint a = 1;\n\t}\n\n"
			+ "\t@Test public void second() {}\n\n//Start Of Test-Block : ta009\n\t@Test\n\tpublic void marked() {}\n//End Of Test-Block : ta009\n}\n";

	@Test
	public void editorFocusSwitchesTheProjectAndEmptiesViewsOutsideProjects() throws Exception {
		IProject project = UI.javaProject("focus");
		Database db = Activator.getDatabasemanager().getDatabase(project);
		db.insertBlock(BlockType.Code, "x", "/focus/A.java", "{}");
		BlockInfoView info = UI.show("belviza.GUI.BlockInfoView");
		VersionManagerView versions = UI.show("belviza.GUI.VersionManagerView");
		List blocks = UI.field(info, "blocklist");
		Table table = UI.field(versions, "table");

		IFile a = UI.file(project, "src/A.java", "class A {}\n");
		UI.open(a);
		assertEquals(project, Activator.getCurrentproject());
		assertArrayEquals(new String[] { "ca001" }, UI.sync(() -> blocks.getItems()));
		assertEquals(1, (int) UI.sync(() -> table.getItemCount()));

		// a file waits for the markers of its test methods; an editor outside every project takes the focus first
		IFile qtest = UI.file(project, "src/p/QTest.java", QTEST);
		ListenerManager.fileLineInertListener(qtest.getFullPath().toString());
		UI.outside("class B {}\n");
		assertEquals(0, (int) UI.sync(() -> blocks.getItemCount()));
		assertEquals(0, (int) UI.sync(() -> table.getItemCount()));
		IProject longer = UI.javaProject("focusb"); // its location begins with that of focus
		UI.open(UI.file(longer, "src/B.java", "class B {}\n"));
		assertEquals(longer, Activator.getCurrentproject());

		Activator.setCurrentproject(null);
		ITextEditor editor = UI.open(qtest);
		assertEquals(project, Activator.getCurrentproject());
		// from the bottom up, as code blocks
		String marked = QTEST.replace("\t@Test\n\tpublic void first", "//Start Of Code-Block : ca003\n\t@Test\n\tpublic void first")
				.replace("\t}\n\n\t@Test public void second() {}\n", "\t}\n//End Of Code-Block : ca003\n\n"
						+ "//Start Of Code-Block : ca002\n\t@Test public void second() {}\n//End Of Code-Block : ca002\n");
		assertEquals(marked, UI.text(editor));
		assertEquals("\t@Test\n\tpublic void first() {\n\t\tint a = 1;\n\t}\n", db.getAllCommits("ca003", -1, 1).get(0).getValue());
		UI.open(a);
		UI.open(qtest); // once marked, the file has left the queue
		assertEquals(marked, UI.text(editor));
		assertEquals(3, db.getAllBlocks().size());

		// a constructor saved after that is code: the marked test of the queued file is forgotten
		String made = "package p;\n\npublic class Made {\n\n\tpublic Made() {\n\t}\n}\n";
		UI.save(UI.open(UI.file(project, "src/p/Made.java", made)), made);
		assertNotNull(db.getBlockInfo("ca004"));
		UI.run(() -> UI.page().closeAllEditors(false));
	}
}
