/*
 * Workbench and parsing helpers. getProject takes the project of the first element selected in the
 * Project Explorer. Otherwise it falls back to the active editor, whose file-system path is
 * matched against each workspace project's location. parseClassname parses a Java source file with
 * JavaParser to get the qualified name of its first class or interface, and sortByValue orders a
 * map by its values.
 */
package belviza.Utils;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

public class ProjectUtils {

	public static IProject getProject(){
		  IWorkbench wb = PlatformUI.getWorkbench();
		   IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
		    ISelectionService ss = win.getSelectionService(); 
		    
		    // Selection in the project explorer
		    String projExpID = "org.eclipse.ui.navigator.ProjectExplorer";
		    // The selection of that view, asked for by its id, even when another part is active.
		    ISelection sel = ss.getSelection(projExpID); 
		    
		    // A selection that is not structured is itself tested for adaptability below.
		    Object selectedObject = sel; 
		    if (sel instanceof IStructuredSelection) { 
		            selectedObject = ((IStructuredSelection)sel).getFirstElement(); 
		    } 
		    // An element that adapts to no resource, such as a library container, counts as none.
		    if (selectedObject instanceof IAdaptable && ((IAdaptable)selectedObject).getAdapter(IResource.class) != null) { 
		            IResource res = ((IAdaptable)selectedObject).getAdapter(IResource.class); 
		            // This is an IProject
		            return res.getProject();
		            
		    } 
		    else {
		    	
		    	// if not from navigator then use the active editor
		    	IWorkbenchPage page = win.getActivePage();
		 		final IEditorPart part = page.getActiveEditor();

		
		 		// Also gives null when no editor is open.
		 		return getProject(part);
		    
		   
		    }
	}
	
	public static IProject getProject(IEditorPart part){
		 
		
		IWorkbench wb = PlatformUI.getWorkbench();
		   IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
		   IWorkbenchPage page = win.getActivePage();
			if (page.getActiveEditor() == null) return null;
	
			final IEditorInput input = page.getActiveEditor().getEditorInput();
			 IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
	
			IPath path = null;
			// Only editors on workspace files yield a path; any other input gives null.
			if (input instanceof FileEditorInput) {
			    path = ((FileEditorInput)input).getPath();
			}
			if(path!=null){
				System.out.println(path.toPortableString());
				IProject[] projects = workspaceRoot.getProjects();
				for(IProject p:projects){
					// The first project, in getProjects order, whose file-system location holds
					// the path is returned. Whole segments are compared, so /ws/a is not taken for
					// a file of /ws/ab.
					if(p.getLocation().isPrefixOf(path)){
						return p;
					}
				}
				return null;
					
			}else{
				//failed
				return null;
			}
			
	}
	
	/**
	 * Location of the selected or edited project in portable, slash-separated form.
	 */
	public static String getProjectPath(){
		return getProject().getLocation().toPortableString();
	}
	
	public static String parseClassname(File filename ) throws Exception {
		 
	    try (FileInputStream fin = new FileInputStream(filename)) { 
	  
	        // parse the file 
	        CompilationUnit cu = JavaParser.parse(fin); 
	        
	        // files in the default package have no package declaration
	        String packagePrefix = cu.getPackageDeclaration().map(pd -> pd.getName().toString()).orElse("");
	        // Only a non-empty package gets the dot, so class C in package a.b gives a.b.C, and in
	        // the default package just C.
	        if(!packagePrefix.isEmpty()){
	        	packagePrefix+=".";
	        }
	  
	        // Get the first class name in the compilation unit 
	        for (TypeDeclaration<?> type :cu.getTypes()) {
	          // Only top-level types are scanned. Enums and annotation types are skipped, and null
	          // comes back when no class or interface is found. Parse failures propagate to the
	          // caller.
	          if (type instanceof ClassOrInterfaceDeclaration) {
	            return packagePrefix + type.getName();
	          }
	        }
	        return null;
	      }

	}
	
	public static <K, V> HashMap<K, V> sortByValue(Map<K, V> map)
	{
	    List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
	    // Sorts ascending by the values' natural order, so the values must be Comparable.
	    // Collections.sort is stable, so equal values keep the map's iteration order.
	    Collections.sort(list, new Comparator() {
	        @SuppressWarnings("unchecked")
	        public int compare(Object o1, Object o2)
	        {
	            return ((Comparable<V>) ((Map.Entry<K, V>) (o1)).getValue())
	                    .compareTo(((Map.Entry<K, V>) (o2)).getValue());
	        }
	    });

	    // A LinkedHashMap keeps the sorted insertion order even though the declared type is
	    // HashMap; {x=3, y=1} comes back as {y=1, x=3}.
	    HashMap<K, V> result = new LinkedHashMap<>();
	    for (Iterator<Map.Entry<K, V>> it = list.iterator(); it.hasNext();)
	    {
	        Map.Entry<K, V> entry = it.next();
	        result.put(entry.getKey(), entry.getValue());
	    }

	    return result;
	}
	
	
	
	
}
