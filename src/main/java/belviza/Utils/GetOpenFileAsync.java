package belviza.Utils;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Must run on the UI thread, since the active workbench window is null elsewhere. getFilePath
 * returns null until run has finished.
 */
public class GetOpenFileAsync implements Runnable{
	String path;
	@Override
	public void run() {
		IWorkbenchPart workbenchPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
		IFile openfile = (IFile) workbenchPart.getSite().getPage().getActiveEditor().getEditorInput().getAdapter(IFile.class); 
		System.out.println("hih "+openfile.getFullPath());
		path=openfile.getFullPath().toString();
		
	}
	
	public String getFilePath(){
		System.out.println("ret");
		return path;
	}

}
