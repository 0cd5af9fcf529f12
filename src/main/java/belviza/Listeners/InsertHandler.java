/*
 * Turns the Java node under the start of the editor selection into a block. The handler first
 * checks that there is a text editor, a project and a non-empty selection. It then queues the real
 * work on the UI thread. There it parses the editor text, refuses if the selected line already
 * starts a block, and finds a non-block node that begins on that line. It takes the block type
 * from the visitor or from a dialog, stores the node's lines and its comment-free AST JSON in the
 * project database, and wraps the node in Start/End marker comments.
 */
package belviza.Listeners;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.printer.JsonPrinter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

import belviza.Activator;
import belviza.Block.BlockType;
import belviza.Parser.AST.ASTCodeBlockVisitor;
import belviza.Parser.AST.ASTCommentStrip;
import belviza.Utils.ProjectUtils;

public class InsertHandler implements IHandler {

	@Override
	public void addHandlerListener(IHandlerListener handlerListener) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		IWorkbench wb = PlatformUI.getWorkbench();

		IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
		IWorkbenchPage page = win.getActivePage();
		final IWorkbenchPart workbenchPart = page.getActivePart();
		IEditorPart part = page.getActiveEditor();
		// This also returns when there is no active editor, since instanceof is false for null, so
		// the cast below cannot fail.
		if (!(part instanceof AbstractTextEditor))
			return null;
		ITextEditor editor = (ITextEditor) part;
		IDocumentProvider dp = editor.getDocumentProvider();
		final IDocument doc = dp.getDocument(editor.getEditorInput());
		ISelectionProvider selectionProvider = editor.getSelectionProvider();
		ISelection iselection = selectionProvider.getSelection();
		if (iselection instanceof ITextSelection) {
			ITextSelection textSelection = (ITextSelection) iselection;
			// This is the number of selected characters, so zero means there is only a caret and
			// no selection.
			int length = textSelection.getLength();
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			// The error is queued, and nothing is inserted without a project.
			if (ProjectUtils.getProject() == null) {
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openError(shell, "File not in project", "This file is not located in a project.");
					}
				});
				return null;
			}

			if (length == 0) {
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						MessageDialog.openError(shell, "Select a text",
								"You have to select a text in order to make a block.");
					}
				});
			} else {
				System.out.println("e1");
				// The parse and insertion run later on the UI thread, and execute has already
				// returned null by then, so errors must be reported from inside run.
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						System.out.println("e2");
						try {
							IFile file = workbenchPart.getSite().getPage().getActiveEditor().getEditorInput()
									.getAdapter(IFile.class);
							// The live document text is parsed, including unsaved edits, so node
							// lines match the editor's current line numbers rather than the file
							// on disk.
							CompilationUnit cu = JavaParser.parse(doc.get());
							ASTCodeBlockVisitor visitor = new ASTCodeBlockVisitor();
							cu.accept(visitor, null);
							System.out.println("e3");

							//check if the start line is already a block.
							for (Node n : visitor.getBlocks().keySet()) {
								if (textSelection.getStartLine() + 1 == n.getBegin().get().line) {
									MessageDialog.openError(shell, "Already Block",
											"The node that you selected is already a block.");
									return;
								}
							}

							System.out.println("e4");
							BlockType type;
							for (Node n : visitor.getNoneblocks().keySet()) {
								System.out.println("StartLine " + (textSelection.getStartLine() + 1));
								System.out.println("Begin " + n.getBegin().get().line);
								if (textSelection.getStartLine() + 1 == n.getBegin().get().line) {
									// With the "isauto" preference on, the type is taken from what
									// the visitor recorded for the node, and no dialog is shown.
									if (Activator.getDefault().getPreferenceStore()
											.getBoolean("isauto")) {
										//Get the type from saved AST none-blocks.
										type = visitor.getNoneblocks().get(n).getFirst();
									} else {
										// We should ask from user what type of block he wants to insert or if he wants to
										// cancel the insertion of the block.
										type = openBlockTypeDialog(shell);
										// A null type means the dialog was cancelled or gave no
										// usable choice, so nothing is stored or inserted.
										if (type == null)
											return;
									}

									try {
										// here we are sure that the start line of the selection is equal to the start line of the none-block node.
										// so we insert the block here
										System.out.println("we here");
										
										//remove all comments from inside node so node can be parsed then.
										Node n1= n.clone();
										n1.accept(new ASTCommentStrip(),null);
										//Set json for ast conversion
										JsonPrinter printer = new JsonPrinter(true);

										// get the whole code of the block.
										int startoffset = doc.getLineOffset(n.getBegin().get().line - 1);
										// The 1-based end line, used as a 0-based index, is the line after the node.
										int endoffset = doc.getLineOffset(n.getEnd().get().line);
										int length = endoffset - startoffset;
										String content = doc.get(startoffset, length);

										int startline = n.getBegin().get().line;

										// The name generated by the database goes into both marker
										// comments, which ties the text block to its database row.
										String insertedname = Activator.getDatabasemanager()
												.getDatabase(ProjectUtils.getProject())
												.insertBlock(type, content,
														file.getFullPath().toString(),
														printer.output(n1));// generate a name for block and insert to
																			// db.
										System.out.println("inserted name " + insertedname);
										int ofs = doc.getLineOffset(n.getEnd().get().line);
										doc.replace(ofs, 0, "//End Of " + (type == BlockType.Code ? "Code" : "Test")
												+ "-Block : " + insertedname + "\n");
										ofs = doc.getLineOffset(startline - 1);
										doc.replace(ofs, 0, "//Start Of " + (type == BlockType.Code ? "Code" : "Test")
												+ "-Block : " + insertedname + "\n");

									} catch (BadLocationException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (ParseProblemException e) {
							e.printStackTrace();
							// A parse failure, such as a syntax error in unsaved text, stops the
							// command before any database row or marker is added.
							MessageDialog.openError(shell, "Parse Error", "The file could not be parsed, so no block was made.");
						}
					}
				});
			}
		}
		return null;
	}

	@Override
	public boolean isEnabled() {
		// The command reports itself enabled and handled at all times, and execute itself checks
		// the editor, project and selection.
		return true;
	}

	@Override
	public boolean isHandled() {
		return true;
	}

	@Override
	public void removeHandlerListener(IHandlerListener handlerListener) {
	}

	/**
	 * Shows the two block kinds in a cancellable list and maps the first chosen label back to a
	 * BlockType by case-insensitive comparison.
	 */
	private BlockType openBlockTypeDialog(Shell shell) {
		List<String> list = new ArrayList<String>();
		list.add("Test Block");
		list.add("Code Block");
		ListDialog dialog = new ListDialog(shell);
		dialog.setAddCancelButton(true);
		dialog.setContentProvider(new ArrayContentProvider());
		dialog.setLabelProvider(new LabelProvider());
		dialog.setInput(list.toArray());
		dialog.setInitialSelections(list.toArray());
		dialog.setTitle("Select a block type to insert :");
		int result = dialog.open();
		if (result == ListDialog.OK) {
			Object[] selections = dialog.getResult();

			if (selections != null && selections.length > 0) {
				String selectedtext = selections[0].toString();
				if (selectedtext.equalsIgnoreCase("Test Block"))
					return BlockType.Test;
				else if (selectedtext.equalsIgnoreCase("Code Block"))
					return BlockType.Code;
			}
		} else {
			return null;
		}
		// This is reached when OK is pressed but the dialog gives no selection, or the label
		// matches neither kind.
		return null;
	}
}
