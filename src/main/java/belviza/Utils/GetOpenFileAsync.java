/*
 * Records the workspace full path of the file in the active editor when run. It goes through the
 * active workbench window, which exists only on the UI thread. getFilePath returns null until a
 * run finds a file.
 */
package belviza.Utils;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class GetOpenFileAsync implements Runnable{
	String path;
	@Override
	public void run() {
		IWorkbenchPart workbenchPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
		IEditorPart editor = workbenchPart.getSite().getPage().getActiveEditor();
		// No editor, or an input that is no workspace file, leaves the path null.
		IFile openfile = editor == null ? null : editor.getEditorInput().getAdapter(IFile.class); 
		if (openfile == null) return;
		System.out.println("hih "+openfile.getFullPath());
		path=openfile.getFullPath().toString();
		
	}
	
	public String getFilePath(){
		System.out.println("ret");
		return path;
	}

}
