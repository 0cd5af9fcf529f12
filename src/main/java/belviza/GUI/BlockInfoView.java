/*
 * Shows the blocks stored in the current project's database and, for the selected block, its
 * relations and commit history, with actions to edit relations to test blocks and to delete a
 * block. createPartControl builds the widgets before wiring listeners, because the listeners use
 * the widget fields. refreshData fills the block list, and selecting a block fills the other two
 * lists from the database. Manage and Delete Block act on the block list's current selection and
 * open their dialogs later on the display thread through asyncExec.
 */
package belviza.GUI;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.part.ViewPart;

import belviza.Activator;
import belviza.Block.Block;
import belviza.Block.BlockType;
import belviza.Block.Commit;
import belviza.Databases.Database;
import belviza.Databases.DatabaseManager;
import belviza.Utils.ProjectUtils;

public class BlockInfoView extends ViewPart{

	/**
	 * Widget fields are assigned in makeWidgets and read by the listeners and refresh methods, so
	 * none of those can run before createPartControl.
	 */
	SashForm sashForm;
	Group blocklistgroup;
	List blocklist;
	SashForm sashver;
	Group rellistgroup;
	List rellist;
	Button managerels;
	Group commitgroup;
	List commitlist;
	Button btnDeleteBlock;
	Button btnDbgButton;

	/**
	 * Create contents of the view part.
	 * @wbp.parser.entryPoint
	 */
	@Override
	public void createPartControl(Composite parent) {
		makeWidgets(parent);
		registerListeners(parent);
	}

	private void makeWidgets(Composite parent) {
		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		blocklistgroup = new Group(sashForm, SWT.NONE);
		blocklistgroup.setText("Block List");
		blocklistgroup.setLayout(new GridLayout(2, false));
		
		// Spans both grid columns so the list sits above the Delete Block button, which takes the
		// first cell of the next row.
		blocklist = new List(blocklistgroup, SWT.V_SCROLL);
		GridData gd_blocklist = new GridData(GridData.FILL_BOTH);
		gd_blocklist.horizontalSpan = 2;
		blocklist.setLayoutData(gd_blocklist);
		
		btnDeleteBlock = new Button(blocklistgroup, SWT.NONE);
		btnDeleteBlock.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnDeleteBlock.setText("Delete Block");
		
		sashver = new SashForm(sashForm, SWT.VERTICAL);
		
		rellistgroup = new Group(sashver, SWT.NONE);
		rellistgroup.setText("Relations");
		rellistgroup.setLayout(new GridLayout(2, false));
		
		rellist = new List(rellistgroup, SWT.V_SCROLL);
		rellist.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		managerels = new Button(rellistgroup, SWT.PUSH);
		managerels.setText("Manage");
		
		commitgroup = new Group(sashver, SWT.NONE);
		commitgroup.setText("Commits");
		commitgroup.setLayout(new GridLayout(2, false));
		
		commitlist = new List(commitgroup, SWT.V_SCROLL);
		commitlist.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Empty label filling the second column beside the commit list in the two-column grid.
		new Label(commitgroup, SWT.NONE);
	}

	/**
	 * Reloads only the block names. The relation and commit lists keep their contents until a
	 * block is selected again, and nothing is listed when the current project has no database.
	 */
	public void refreshData() {
		blocklist.removeAll();
		DatabaseManager dbmg = Activator.getDatabasemanager();
		System.out.println("DOES PROJECT EXISTS? " + dbmg.databaseExists(Activator.getCurrentproject()));
		if (dbmg.databaseExists(Activator.getCurrentproject())) {
			Database db = dbmg.getDatabase(Activator.getCurrentproject());
			for (Block b : db.getAllBlocks()) {
				blocklist.add(b.getName());
			}
		}
	}

	public void registerListeners(Composite parent) {
		blocklist.addListener(SWT.Selection, (e) -> {
			// What happens when you click on a block on the list
			if (blocklist.getSelection() == null || blocklist.getSelection().length == 0) {
				return;
			}
			System.out.println(blocklist.getSelection()[0]);
			String selected = blocklist.getSelection()[0];
			// Names starting with "t" disable Manage and names starting with "c" enable it; any
			// other name leaves the button as it was.
			if (selected.startsWith("t")) {
				managerels.setEnabled(false);
			} else if (selected.startsWith("c")) {
				managerels.setEnabled(true);
			}
			rellist.removeAll();
			commitlist.removeAll();
			DatabaseManager dbmg = Activator.getDatabasemanager();
			if (dbmg.databaseExists(ProjectUtils.getProject())) {
				Database db = dbmg.getDatabase(ProjectUtils.getProject());
				Block block = db.getBlockInfo(selected);
				for (String rel : block.getRels()) {
					rellist.add(rel);
				}
				// Action codes map to labels: 0 is created, 1 is code change, and 2 and 3 are both
				// relations change. Any other code gives an empty type, for example "#7 | Type :
				// ".
				for (Commit commit : db.getAllCommits(block.getName())) {
					String changetype = "";
					if (commit.getAction() == 0) {
						changetype = "Block Created";
					} else if (commit.getAction() == 1) {
						changetype = "Code Change";
					} else if (commit.getAction() == 2 || commit.getAction() == 3) {
						changetype = "Relations Change";
					}
					commitlist.add("#" + commit.getId() + " | Type : " + changetype);
				}
			}
		});
		managerels.addListener(SWT.Selection, (e) -> {
			if (blocklist.getSelection() == null || blocklist.getSelection().length == 0) {
				return;
			}
			System.out.println(blocklist.getSelection()[0]);
			// The relation list is emptied here and is filled again only by the block-list
			// selection handler.
			rellist.removeAll();
			DatabaseManager dbmg = Activator.getDatabasemanager();
			if (dbmg.databaseExists(ProjectUtils.getProject())) {
				Database db = dbmg.getDatabase(ProjectUtils.getProject());
				java.util.List<Block> tests = db.getAllBlocks(BlockType.Test);
				java.util.List<String> testnameslist = new ArrayList<String>();
				for (Block b : tests) {
					String[] slashes = b.getPath().split("/");
					String s = slashes[slashes.length - 1];
					testnameslist.add(b.getName());
				}
				Block block = db.getBlockInfo(blocklist.getSelection()[0]);
				// The dialog opens later on the UI thread, and the diff compares the choice
				// against the relations read before the dialog opened.
				parent.getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						ListSelectionDialog dialog = new ListSelectionDialog(parent.getShell(),
								testnameslist, new ArrayContentProvider(), new LabelProvider(),
								"Select Tests to Relate :");
						dialog.setInitialSelections(block.getRels().toArray());
						dialog.setTitle("Select Tests :");
						int result = dialog.open();
						if (result == Window.OK) {
							Object[] selections = dialog.getResult();
							if (selections != null) {
								java.util.List<String> added = new ArrayList<String>();
								java.util.List<String> removed = new ArrayList<String>();
								// A current relation is removed when no selected name equals it
								// ignoring case. For relations [tA, tB] and selection [tB, tC], tA
								// is removed.
								for (String b : block.getRels()) {
									boolean found = false;
									for (Object o : selections) {
										String s = o.toString();
										System.out.println(s + "added " + s);
										if (b.equalsIgnoreCase(s)) {
											found = true;
										}
									}
									if (!found) {
										removed.add(b);
									}
								}
								// A selection is added when the relation list does not contain it
								// exactly, so the same example adds tC, giving 1 added and 1
								// removed.
								for (Object o : selections) {
									String s = o.toString();
									System.out.println(s + "added " + s);
									if (!block.getRels().contains(s)) {
										added.add(s);
									}
								}
								// The summary is shown before the database calls below, so it
								// reports the planned counts rather than their results.
								MessageDialog.openInformation(parent.getShell(), "Change",
										"" + added.size() + " Tests were added and " + removed.size() + " Tests were removed");
								for (String s : added) {
									db.createRelation(block.getName(), s);
								}
								for (String s : removed) {
									db.deleteRelation(block.getName(), s);
								}
								blocklist.setSelection(-1);
							}
						}
					}
				});
			}
		});
		btnDeleteBlock.addListener(SWT.Selection, (e) -> {
			if (blocklist.getSelection() == null || blocklist.getSelection().length == 0) {
				return;
			}
			// The selection is read again inside run, when the queued confirmation opens.
			parent.getShell().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					messageBox.setMessage("Delete Block '" + blocklist.getSelection()[0] + "' and all its commits ?");
					messageBox.setText("Confirmation");
					int response = messageBox.open();
					if(response == SWT.YES) {
						DatabaseManager dbmg = Activator.getDatabasemanager();
						if (dbmg.databaseExists(ProjectUtils.getProject())) {
							Database db = dbmg.getDatabase(ProjectUtils.getProject());
							db.deleteBlockFromDatabase(blocklist.getSelection()[0]);
							MessageDialog.openInformation(parent.getShell(), "Block deleted", "Block  '"
									+ blocklist.getSelection()[0] + "' and all of the commits associated with it were removed  ");
						}
					}
					// Runs after either answer, so the block list is reloaded even when the user
					// chooses No.
					refreshData();
				}
			});
			// asyncExec only queues the runnable, so this prints before the confirmation box
			// appears.
			System.out.println(blocklist.getSelection()[0]);
		});
	}
	
	/**
	 * Empties all three lists without touching the database.
	 */
	public void removeAllLoadedBlocks() {
		blocklist.removeAll();
		rellist.removeAll();
		commitlist.removeAll();
	}

	@Override
	public void setFocus() {
	}
}
