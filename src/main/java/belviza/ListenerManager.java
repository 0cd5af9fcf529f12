/*
 * Tracks which workbench part has focus and keeps the plug-in's views in step with the project of
 * the active editor. registerListeners hooks a workspace change handler and a part listener whose
 * activate, open and visible events all go to onViewFocus. Views are cached in static fields when
 * they first gain focus and cleared when closed, while the current project lives in Activator.
 * When an editor gains focus, each queued path whose file that editor shows is parsed, its code
 * nodes are stored as blocks in the project's database, and start and end marker comments are
 * written into the editor's document.
 */
package belviza;

import com.github.javaparser.JavaParser;
import com.github.javaparser.Position;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.printer.JsonPrinter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

import belviza.Block.BlockType;
import belviza.Databases.Database;
import belviza.Databases.DatabaseManager;
import belviza.GUI.BlockInfoView;
import belviza.GUI.CommitsView;
import belviza.GUI.CompareView;
import belviza.GUI.RegressionTestsView;
import belviza.GUI.VersionManagerView;
import belviza.Listeners.ResourceChangeHandler;
import belviza.Parser.AST.ASTCommentStrip;
import belviza.Parser.AST.ASTTestBlockVisitor;
import belviza.Parser.BlockLine;
import belviza.Parser.BlockLineType;
import belviza.Utils.ProjectUtils;

public class ListenerManager {
	
	/**
	 * Paths of files waiting for block comment lines to be inserted
	 */
	private static ArrayList<String> lineInsertListener = new ArrayList<String>();
	/**
	 * Views are cached on their first focus and set to null when closed; a null entry is skipped
	 * when the project changes.
	 */
	private static BlockInfoView blockinfoview;
	private static CommitsView commitsview;
	private static VersionManagerView versionmanager;
	private static RegressionTestsView regressiontestsview;
	private static CompareView compareview;
	
	/**
	 * Register listeners
	 */
	public static void registerListeners() {
		
		// Clears three of the cached views at registration; the other two keep whatever they held.
		blockinfoview = null;
		commitsview = null;
		regressiontestsview = null;

		// POST_CHANGE delivers events only after a workspace change has finished.
		IResourceChangeListener listener = new ResourceChangeHandler();
	    ResourcesPlugin.getWorkspace().addResourceChangeListener(listener,IResourceChangeEvent.POST_CHANGE);
		// Needs an active workbench window with an active page at call time; otherwise this chain
		// throws NullPointerException.
		final IWorkbenchPage page = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage();
		// Activation, opening and becoming visible all route to onViewFocus, so one part can be
		// handled several times in a row; the project check there keeps repeats from refreshing
		// the views again.
		page.addPartListener(new IPartListener2() {

			@Override
			public void partActivated(IWorkbenchPartReference partRef) {
				onViewFocus(partRef);
				
			}

			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef) {
				System.out.println("Part top:"+ partRef.getId());
			}

			@Override
			public void partClosed(IWorkbenchPartReference partRef) {
				System.out.println("Part closed:"+ partRef.getId());
				// getPart(false) does not create a part that was never restored, so it may be null
				// and then matches none of the checks.
				IWorkbenchPart part = partRef.getPart(false);
				if (part instanceof BlockInfoView)
					blockinfoview = null;
				if (part instanceof CommitsView)
					commitsview = null;
				if (part instanceof VersionManagerView)
					versionmanager = null;
				if (part instanceof RegressionTestsView)
					regressiontestsview = null;
				if (part instanceof CompareView)
					compareview = null;
				// Closing any editor forgets the current project, so the next editor to gain focus
				// always counts as a project switch and refreshes the views.
				if (part instanceof IEditorPart){
					Activator.setCurrentproject(null);

				}
					
					
	
			}

			@Override
			public void partDeactivated(IWorkbenchPartReference partRef) {
				System.out.println("Part deactivated:"+ partRef.getId());
				
			}

			@Override
			public void partHidden(IWorkbenchPartReference partRef) {
				System.out.println("Part hidden: "+ partRef.getId());
				
			}

			@Override
			public void partInputChanged(IWorkbenchPartReference partRef) {
				
			}

			@Override
			public void partOpened(IWorkbenchPartReference partRef) {
				System.out.println("Part opened: "+ partRef.getId());
				onViewFocus(partRef);
				
			}

			@Override
			public void partVisible(IWorkbenchPartReference partRef) {
				System.out.println("Part visible: "+ partRef.getId());
				onViewFocus(partRef);
			}

		});

	}

	/**
	 * Dispatches on the focused part's type: a known view is cached and refreshed once a project
	 * is set, and an editor first drains the marker queue for its file and then switches the
	 * current project to the editor's project.
	 */
	private static void onViewFocus(IWorkbenchPartReference partRef) {
		System.out.println("Active: "+ partRef.getTitle());
		IWorkbenchPart part = partRef.getPart(false);
		if (part instanceof BlockInfoView){
			 System.out.println("YEAS");
			// The first instance seen is kept until partClosed clears it.
			if (blockinfoview == null)
				blockinfoview = (BlockInfoView) part;
			if (Activator.getCurrentproject() != null)
				blockinfoview.refreshData();
		}
			else if (part instanceof CommitsView){
				if (commitsview == null)
					commitsview = (CommitsView) part;
				if (Activator.getCurrentproject() != null)
					commitsview.refreshData();
			}
				else if (part instanceof VersionManagerView){
					
					if (versionmanager == null)
						versionmanager = (VersionManagerView) part;
					if (Activator.getCurrentproject() != null)
						versionmanager.refreshData();
				
				}
				else if (part instanceof RegressionTestsView){
					
					if (regressiontestsview == null)
						regressiontestsview = (RegressionTestsView) part;
					if (Activator.getCurrentproject() != null)
						regressiontestsview.refreshData();
				
				}
				else if (part instanceof CompareView){
					
					if (compareview == null)
						compareview = (CompareView) part;
					if (Activator.getCurrentproject() != null)
						compareview.refreshData();
				}
					
				else if (part instanceof IEditorPart)
				{
					System.out.println("SSSSIZE :" + lineInsertListener.size());
					IEditorPart editorpart = (IEditorPart) part;
					// May be null when the editor input belongs to no project; that case is
					// handled after the queue is drained.
					IProject project = ProjectUtils.getProject(editorpart);
					System.out.println("OPENED THE FILE : " + part.getTitle());
		
					// Queued paths are workspace-relative, starting with "/"; the workspace root
					// finds the file on disk, wherever its project lies. A copy is walked, since
					// a file leaves the queue once its markers are in.
					for (final String filepath : new ArrayList<String>(lineInsertListener) ){
						System.out.println("GGGGGGGGGGGGGGGGGGGGGGGG");
						try {
							 // Echoes the queued file's text to standard output before parsing; a
							 // read error is printed and parsing still goes ahead.
							 BufferedReader btr 
						      = null;
						      try {
						         btr = new BufferedReader(new FileReader(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(filepath)).getLocation().toString()));
						         String line = btr.readLine();System.out.println("THESE ARE THE LINES");

						         while (line != null) {
						        	 System.out.println(line);

						            line = btr.readLine();
						         }
						         btr.close();
						      } catch (IOException e) {
						         e.printStackTrace();
						      }
							
							
							// Parses the file as saved on disk, while the markers go into the
							// editor's document, so both must hold the same lines for the node
							// positions to match.
							final CompilationUnit cu = JavaParser.parse(new File(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(filepath)).getLocation().toString()));
							ASTTestBlockVisitor visitor = new ASTTestBlockVisitor();
							cu.accept(visitor, null);
							// The visitor's results are read through a static accessor, so they
							// are only valid after the accept call above.
							HashMap<Node,Integer> nonblocks = ASTTestBlockVisitor.getNoneblocks();
							// From the bottom node up, so that the markers of a node leave the lines
							// of the nodes above it where the parse found them.
							ArrayList<Node> nodes = new ArrayList<Node>(ProjectUtils.sortByValue(nonblocks).keySet());
							Collections.reverse(nodes);
							for (final Node n : nodes){
								System.out.println("GGfGGGGGGGGGGGGGGGGGGGGGG");
								ITextEditor editor = (ITextEditor) part;
								IDocumentProvider dp = editor.getDocumentProvider();
								final IDocument doc = dp.getDocument(editor.getEditorInput());
								IFile file = editorpart.getEditorInput().getAdapter(IFile.class);
								// Only files opened in this editor are marked; the path comparison
								// ignores case. An input that is no workspace file has no IFile.
								if (file != null && filepath.equalsIgnoreCase(file.getFullPath().toString())){
									System.out.println("GGGGgGGGGGGGGGGGGGGGGGGGG");
									DatabaseManager dbmg = Activator.getDatabasemanager();
									// The database of the file's own project. Without one the file
									// stays queued, and the project switch below still happens.
									if (!dbmg.databaseExists(file.getProject())) break;
									final Database db = dbmg.getDatabase(file.getProject());
									// The path leaves the queue before any marker is written, so a
									// BadLocationException below does not keep it for a retry.
									lineInsertListener.remove(filepath);
								// syncExec runs each node's edit on the display thread and waits
								// for it, so one node's markers are in before the next node is
								// handled.
								PlatformUI.getWorkbench()
	                            .getActiveWorkbenchWindow()
	                            .getShell()
	                            .getDisplay()
	                            .syncExec(new Runnable() {
	                                public void run() {
	                                	try {
	                                		System.out.println("GGGGGGGGGGGGGGGGGGGGGGGGYY");
	    									// Start is put before End, and the stable sort below keeps that order for a one-line node.
	    									HashMap<BlockLine,Integer> commentsToInsert = new LinkedHashMap<BlockLine,Integer>();
	                                		// The stored JSON is printed from a comment-free copy,
	                                		// leaving the parsed node itself unchanged; the stored
	                                		// text is still the raw document lines.
	                                		Node n1 = n.clone();
	                                		n1.accept(new ASTCommentStrip(), null);
	                                		// JavaParser lines are 1-based and IDocument lines are
	                                		// 0-based, so the 1-based end line is the line after the
	                                		// node; a line beyond the document throws
	                                		// BadLocationException, which ends this node's
	                                		// insertion at the catch below.
	                                		int startoffset = doc.getLineOffset(n.getBegin().get().line - 1);
	                                		int length = doc.getLineOffset(n.getEnd().get().line) - startoffset;
	                                		String content = doc.get(startoffset, length);
	                                		JsonPrinter printer = new JsonPrinter(true);
	                                		// The name returned by the database labels both
	                                		// markers.
	                                		String blockname =  db.insertBlock( BlockType.Code, content, filepath, printer.output(n1));
	                                		BlockLine start = new BlockLine(blockname, BlockLineType.Start, BlockType.Code,n.getBegin().get().line);
	                                		BlockLine end = new BlockLine(blockname, BlockLineType.End, BlockType.Code,n.getEnd().get().line);
	                                		commentsToInsert.put(start, n.getBegin().get().line);
	                                		commentsToInsert.put(end, n.getEnd().get().line);
	                                		System.out.println("GFFFGGGGGGGGGGGGGGGGGGGGGGG");
	                                		commentsToInsert = ProjectUtils.sortByValue(commentsToInsert);
	                                		ArrayList<BlockLine> keys = new ArrayList<BlockLine>(commentsToInsert.keySet());
	                                		// insert from the bottom up so earlier line offsets stay valid
	                                		for (int i = keys.size() - 1; i >= 0; i--)
	                                		{
	                                		BlockLine line = keys.get(i);     
	                                		System.out.println("hey i made it to here");
	                                		if(line.getLinetype() ==  BlockLineType.End){
	                                		// The 1-based end line, as a 0-based index, is the line after the node.
	                                		int ofs = doc.getLineOffset(line.getLinenumber());
	                                		doc.replace(ofs, 0, "//End Of "+ (line.getBlocktype() == BlockType.Code ? "Code" : "Test") + "-Block : " + line.getBlockname() + "\n");
	                                		}
	                                		else if (line.getLinetype() == BlockLineType.Start){
	                                			
	                                		int ofs = doc.getLineOffset(line.getLinenumber()-1);
	                                		doc.replace(ofs, 0, "//Start Of "+ (line.getBlocktype() == BlockType.Code ? "Code" : "Test") + "-Block : " + line.getBlockname() + "\n");
	                                		}
	                                		}
	                                	} catch (BadLocationException e) {
									// The error is printed and the next node is still handled.
									e.printStackTrace();
									}
	                                }
								});
								}
							}
						} catch (FileNotFoundException e) {
							// A missing file is printed and its path stays queued for the next
							// editor focus.
							e.printStackTrace();
						}
						
						
					}
					
				// Without a project the views drop their loaded data, but the current project in
				// Activator is left as it was.
				if (project == null)
				{
					if (blockinfoview != null)
					blockinfoview.removeAllLoadedBlocks();
					if (versionmanager != null)
					versionmanager.clearVersion();
					System.out.println("bro2");
				}
				else {
					System.out.println("current project :" + project.getName()
							); 
					
					// Projects are compared by name; focusing another editor of the same project
					// returns here without refreshing any view.
					String activatorproject = (Activator.getCurrentproject() == null) ? null : Activator.getCurrentproject().getName();
					String currentproject = project.getName();
					
					if ((activatorproject != null) && (activatorproject.equals(currentproject)))
						return;
					
					// Every cached view is refreshed after the switch; views not yet focused are
					// refreshed when they first gain focus.
					Activator.setCurrentproject(project);
					if (blockinfoview != null)
					blockinfoview.refreshData();
					if (versionmanager != null)
					versionmanager.refreshData();
					if (commitsview != null)
					commitsview.refreshData();
					if (regressiontestsview != null)
					regressiontestsview.refreshData();
					if (compareview != null)
					compareview.refreshData();
				}
			}
		else{
			System.out.println("NAWS");
		}
			
				// Reached for every part except an editor whose project matches the current one,
				// which returns earlier.
				System.out.println("Part activated: "+ partRef.getId());

	}

	/**
	 * On project change
	 */
	public static void onProjectChange(){}

	/**
	 * Queues a path for marker insertion; nothing happens until an editor gains focus, and only an
	 * editor whose file's full workspace path equals it, ignoring case, handles it.
	 */
	public static void fileLineInertListener(String filepath) {
		lineInsertListener.add(filepath);
		System.out.println("hey " + filepath +" added");
		
	}



}
