package belviza.Listeners;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.printer.JsonPrinter;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

import belviza.Activator;
import belviza.Block.Block;
import belviza.Block.BlockType;
import belviza.Block.EditorBlock;
import belviza.Databases.CommitsLogDatabase;
import belviza.Databases.Database;
import belviza.Databases.DatabaseManager;
import belviza.Parser.AST.ASTCodeBlockVisitor;
import belviza.Parser.AST.ASTCommentStrip;
import belviza.Parser.BlockLine;
import belviza.Parser.BlockLineType;
import belviza.Parser.IOBlockParser;
import belviza.Utils.BlockUtils;
import belviza.Utils.GetOpenFileAsync;
import belviza.Utils.Pair;
import belviza.Utils.ProjectUtils;

/**
 * Walks a resource delta. When the file open in the editor is saved, it syncs that file's blocks,
 * their ASTs, commits and parents with the project database.
 */
public class DeltaHandler implements IResourceDeltaVisitor {

	/**
	 * A Runnable that carries a result of type T back from the thread that runs it.
	 */
	abstract class InsertRunner<T> implements Runnable {
		T result;
	};

	public boolean visit(IResourceDelta delta) {
		
		IResource res = delta.getResource();
		switch (delta.getKind()) {

		case IResourceDelta.ADDED:
		case IResourceDelta.CHANGED:
			System.out.print("Resource ");
			System.out.print(res.getFullPath());
			System.out.println(" has changed.");

			File file = new File(res.getLocation().toPortableString());

			// Folders and projects also appear in the delta, and only regular files are parsed.
			if (file.isFile()) {

				System.out.println("t ");
				// Track the file open in the editor
				GetOpenFileAsync gopen = new GetOpenFileAsync();
				// Editor state can only be read on the UI thread. syncExec waits, so the path is
				// set before it is read.
				Display.getDefault().syncExec(gopen);
				String openfilepath = gopen.getFilePath();
				System.out.println("openfile: " + openfilepath);
				System.out.println("res: " + res.getFullPath());
				// Check if the changed file is the open file.
				if(res.getFullPath().toString().equals(openfilepath))
				{
				// Only here, on the UI thread of the save: the auto-build's thread has no active window.
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				
				
				// Only a change to the file shown in the active editor is processed. Every other
				// changed file is ignored.
				System.out.println("TH "+ResourcesPlugin.getWorkspace().getRoot().getLocation().toString()+res.getFullPath().toString());
				try {
					// The file's own location, which lies outside the workspace folder for a
					// project that was imported where it is.
					CompilationUnit cu = JavaParser
							.parse(new File(res.getLocation().toString()));
					JsonPrinter printer = new JsonPrinter(true);
					final ASTCodeBlockVisitor visitor = new ASTCodeBlockVisitor();
					IOBlockParser ioparser = new IOBlockParser(res.getLocation().toPortableString());
					List<String> errors = ioparser.getErrors();
					// The error dialog is queued without waiting, and processing continues with
					// whatever blocks could be parsed.
					if (errors.size() > 0) {
						shell.getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								MessageDialog.openError(shell, "Incorrect Block found",
										"Some Blocks are malfunctioned , Check if all blocks have correct Start/End comment lines");
							}
						});
					}

					final List<EditorBlock> textblocks = ioparser.parseBlocks();
					cu.accept(visitor, null);

					// Node to Block pair for all nodes that we found in the changed file.
					HashMap<Node, Block> blocks = visitor.getBlocks();
					DatabaseManager dbmg = Activator.getDatabasemanager();

					/** Here the auto-insert for the changed none-block nodes will be done - Start **/
					{
						//check if auto is enabled.
						if (Activator.getDefault().getPreferenceStore()
								.getBoolean("isauto")) {
							final HashMap<Node, Pair<BlockType,Block>> nonblocks = visitor.getNoneblocks(); // none-blocks that we detected in ast visitor
							if (nonblocks.size() > 0) {
								final Database db = dbmg.getDatabase(Activator.getCurrentproject()); // Database
															// of the
															// current
															// project

								// Document edits must run on the UI thread. syncExec blocks until
								// the inserts and markers are done, before the block loop below
								// reads the database.
								shell.getDisplay().syncExec(new Runnable() {
									@Override
									public void run() {
										List<String> inserted = new ArrayList<String>();
										try {
											// We add the comments at the last step
											IWorkbench wb = PlatformUI.getWorkbench();
											IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
											IWorkbenchPage page = win.getActivePage();
											IEditorPart part = page.getActiveEditor();
											// This assumes the active editor is a text editor; any
											// other editor fails this cast.
											ITextEditor editor = (ITextEditor) part;
											IDocumentProvider dp = editor.getDocumentProvider();
											IDocument doc = dp.getDocument(editor.getEditorInput());
											// Each node puts its Start before its End, and the stable sort below keeps
											// that order for a one-line node, so walking backwards inserts End first.
											HashMap<BlockLine, Integer> commentsToInsert = new LinkedHashMap<BlockLine, Integer>();
											
											
											// Here we find the whole content of each none-block node and add it
											// to the database , and generate name for each none-block node.
											// At last we store the comment line numbers so we add comments later.
											
											  for (Node n : nonblocks.keySet()) 
                                              { 
												  System.out.println("DB283 "+n.getMetaModel().getTypeNameGenerified() + nonblocks.get(n));
											  
                                              System.out.println("NON , TYPE = "+n.getMetaModel().getTypeNameGenerified()+" PARENT = "
                                              +(nonblocks.get(n).getSecond()==null?"null":(nonblocks.get(n).getSecond().getName())));
                                                  
                                              Node n1= n.clone(); 
                                              n1.accept(new ASTCommentStrip(),null); 
                                              
                                              System.out.println("N S L "+ n.getBegin().get().line); 
                                              // JavaParser line numbers start at 1 and IDocument
                                              // lines start at 0, so a node beginning on line 10
                                              // starts at document line 9.
                                              int startoffset = doc.getLineOffset(n.getBegin().get().line - 1);
                                              
                                              //At first we get the whole content of the none-block node.
                                              // The 1-based end line, used as a 0-based index, is the line after the node.
                                              int endoffset = doc.getLineOffset(n.getEnd().get().line); 
                                              int length = endoffset - startoffset; 
                                              String content = doc.get(startoffset,length);
                                              
                                              
                                              //after we get the content , we store it in the database and generate name for none-block that we store in database.
                                              String blockname =db.insertBlock(nonblocks.get(n).getFirst(), content, 
                                            		  res.getFullPath().toString(),printer.output(n1));
                                              inserted.add(blockname);
                                              
                                              BlockLine start = new BlockLine(blockname,BlockLineType.Start,nonblocks.get(n).getFirst(),n.getBegin().get().line); 
                                              BlockLine end = new BlockLine(blockname,BlockLineType.End,nonblocks.get(n).getFirst(),n.getEnd().get().line);
                                              //Add detected comments line numbers to insert them at last stage.
                                              //Also add their block name
                                              System.out.println("START LINE :" + n.getBegin().get().line);
                                              commentsToInsert.put(start,n.getBegin().get().line);
                                              commentsToInsert.put(end,n.getEnd().get().line);
                                              System.out.println("END LINE :" +n.getEnd().get().line);
                                              
                                                                  }
											  
											  
											  // Insert the comments from the last line upwards so earlier line numbers stay valid.
											  commentsToInsert = ProjectUtils.sortByValue(commentsToInsert);
											  ArrayList<BlockLine> keys = new ArrayList<>(commentsToInsert.keySet());
											  // The keys are sorted by ascending line, so walking
											  // backwards inserts the bottom markers first and
											  // leaves the offsets of the lines above unchanged.
											  for(int i = keys.size()-1 ; i >= 0 ; i--)
											  {
												  BlockLine line = keys.get(i); 
												  if(line.getLinetype() == BlockLineType.End)
                                                  {											    
                                                      System.out.println("LEN : "+doc.getLineLength(line.getLinenumber())+"offset :"+doc.getLineOffset(line.getLinenumber())); 
                                                                                            // The end line is 1-based, so used as a 0-based
                                                                                            // index it points at the line after the node. For a
                                                                                            // node ending on line 20, the marker goes at the
                                                                                            // start of document line 20, just below the node.
                                                                                            int ofs = doc.getLineOffset(line.getLinenumber()); 
                                                                                            doc.replace(ofs, 0,
                                                  "//End Of " + (line.getBlocktype()==BlockType.Code? "Code" : "Test") + "-Block : " + line.getBlockname() + "\n"); 
                                                  } else if (line.getLinetype() == BlockLineType.Start) 
                                                  { 
                                                                                // Converts the 1-based start line to 0-based, so the
                                                                                // marker lands directly above the node's first line.
                                                                                int ofs =doc.getLineOffset(line.getLinenumber() - 1);
                                                  doc.replace(ofs, 0,
                                                  "//Start Of " + (line.getBlocktype()==BlockType.Code? "Code" : "Test") +"-Block : " + line.getBlockname() + "\n"); 
                                                  } 
											  }
											 
										} catch (BadLocationException e) {
											// Only a node's lines can be out of range (the markers go
											// where those lines were found), so no marker is in yet:
											// the blocks already inserted leave the database again.
											for (String name : inserted) db.deleteBlockFromDatabase(name);
											e.printStackTrace();
										}
									}

								});
							}
						}
					} 
					/** Here the auto-insert for the changed none-block nodes will be done - End **/



					
					/***** Check & Update the Current Opened File Nodes - Start ****
					 * Here we check every single node that we detected after changing the current file and we compare with the database instance and 
					 * check if there is any change then we update the database. The parent of each block is also updated in the database.
					 * This doesn't add start/end block comments to the file , it just handles some logic in database.
					 */

					// Searching for current project blocks.
					for (Node n : blocks.keySet()) {
						// If the project has no database, no block is checked at all.
						if (!dbmg.databaseExists(Activator.getCurrentproject()))
							break;
						final Database db = dbmg.getDatabase(Activator.getCurrentproject());
						CommitsLogDatabase clog = dbmg.getCommitsLog(Activator.getCurrentproject());
						System.out.println("NODE : " + n.getMetaModel().getTypeName() + " LINE : " + n.getBegin().get()
								.line);

						// We get the ast saved in database for current block instance
						String astindb = db.getBlockAST(blocks.get(n).getName());
						System.out.println(astindb);

						// We get the ast of the current block instance from the code , without comments
						Node n1 = n.clone();
						n1.accept(new ASTCommentStrip(), null);
						String astfromcode = printer.output(n1);
						System.out.println(astfromcode);

						// We compare the 2 String AST.
						JsonParser parser = new JsonParser();
						// The ASTs are compared as parsed JSON trees rather than as strings, so
						// differences only in the JSON text formatting are not treated as changes.
						JsonElement astindbElement = parser.parse(astindb);
						JsonElement astfromcodeElement = parser.parse(astfromcode);

						if (!astindbElement.equals(astfromcodeElement)) {
							// If 2 ASTs are not equal , we need to do: At first Change the databse ast for
							// the block and add a commit to the commit table.
							for (EditorBlock eb : textblocks) {
								// Block names are matched without regard to case. Each editor
								// block with a matching name produces its own AST update and
								// commit.
								if (eb.getName().equalsIgnoreCase(blocks.get(n).getName())) {

									// Here we are going to add a new commit to the database.
									db.setBlockAST(blocks.get(n).getName(), astfromcode);
									System.out.println("CONTENT " + eb.getContent());
									// at first add a commit to common table
									int commitid = db.insertCommit(blocks.get(n).getName(), eb.getContent());
									System.out.println("commitid :"+commitid);
									// add an entery in log table.
									File nfile = new File(res.getLocation().toString());
									String raw = "";
									// This reads the saved file from disk, not the editor buffer.
									// Lines are rejoined with the platform separator, and a
									// separator is added after the last line.
									try (BufferedReader br = new BufferedReader(new FileReader(nfile))) {
										StringBuilder sb = new StringBuilder();
										String line = br.readLine();
										while (line != null) {
											sb.append(line);
											sb.append(System.lineSeparator());
											line = br.readLine();
										}
										raw = sb.toString();
									}
									// insert the commit log
									clog.insertCommit(commitid, raw, BlockUtils.serialize(n, false), n.getBegin().get().line, n.getEnd().get().line);
								}
							}

							// here the commit is added in the database.
						}

						IOBlockParser parentparser = new IOBlockParser(res.getLocation().toPortableString());
						errors = ioparser.getErrors();
						if (errors.size() > 0) {
							shell.getDisplay().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog.openError(shell, "Incorrect Block found",
											"Some Blocks are malfunctioned , Check if all blocks have correct Start/End comment lines");
								}
							});
						}

						List<EditorBlock> parents = parentparser.parseBlocks(); // Here we check parent of current
						// block instance , then update the
						// database.
						for (EditorBlock eb : parents) {
							System.out.println("PARENT FOR " + eb.getName() + " IS " + eb.getParent());
							// Blocks without a parent are skipped, so whatever parent the database
							// already holds is kept.
							if (eb.getParent() != null) {
								db.setParent(eb.getName(), eb.getParent());
							}
						}

					}

					/***** Check & Update the Current Opened File Nodes - End *****/
				} catch (FileNotFoundException e) {
					// Failures are only printed, and the rest of the delta is still visited.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				}
			}
			break;

		}
		// Returning true lets the visitor descend into the children of folders and projects.
		return true;
	}
}
