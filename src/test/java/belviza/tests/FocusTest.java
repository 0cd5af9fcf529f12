package belviza.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

import belviza.Activator;
import belviza.Block.BlockType;
import belviza.GUI.BlockInfoView;
import belviza.GUI.VersionManagerView;

/** Job 2: focusing an editor makes its project current and refreshes the views. */
public class FocusTest {

	@Test
	public void editorFocusSwitchesTheProjectAndEmptiesViewsOutsideProjects() throws Exception {
		IProject project = UI.javaProject("focus");
		Activator.getDatabasemanager().getDatabase(project).insertBlock(BlockType.Code, "x", "/focus/A.java", "{}");
		BlockInfoView info = UI.show("belviza.GUI.BlockInfoView");
		VersionManagerView versions = UI.show("belviza.GUI.VersionManagerView");
		List blocks = UI.field(info, "blocklist");
		Table table = UI.field(versions, "table");

		UI.open(UI.file(project, "src/A.java", "class A {}\n"));
		assertEquals(project, Activator.getCurrentproject());
		assertArrayEquals(new String[] { "ca001" }, UI.sync(() -> blocks.getItems()));
		assertEquals(1, (int) UI.sync(() -> table.getItemCount()));

		File outside = File.createTempFile("outside", ".java");
		Files.writeString(outside.toPath(), "class B {}\n");
		UI.run(() -> IDE.openEditorOnFileStore(UI.page(), EFS.getLocalFileSystem().getStore(new Path(outside.getPath()))));
		assertEquals(0, (int) UI.sync(() -> blocks.getItemCount()));
		assertEquals(0, (int) UI.sync(() -> table.getItemCount()));
		UI.run(() -> UI.page().closeAllEditors(false));
	}
}
