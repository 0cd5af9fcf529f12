/*
 * Lists the current project's commits in a table, filtered by block, version and change type, and
 * shows a readable description of the selected commit. refreshData(true) rebuilds the filter
 * choices and resets block and version to all. refreshData(false), used when a filter changes,
 * keeps the combos and reloads only the table. Each row's first column holds the commit id, which
 * the selection and comment handlers parse back to fetch the commit, and the comment button passes
 * that commit to the comment view.
 */
package belviza.GUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.wb.swt.SWTResourceManager;

import belviza.Activator;
import belviza.Block.Block;
import belviza.Block.Commit;
import belviza.Block.Version;
import belviza.Databases.Database;
import belviza.Databases.DatabaseManager;
import belviza.Utils.IOUtils;
import belviza.Utils.ProjectUtils;

public class CommitsView extends ViewPart{
	// Global Elements
	Label lblProject;

	SashForm sashForm;
	GridData data;

	//
	//List Group and List
	//

	Group listgroup;
	List commitlist;
	Table committable;
	//
	//Text Area
	//

	Group textgroup;
	Text committext;
	Button btnOpenComment;
	Combo comboblock;
	Combo comboversion;
	Combo combotype;



	/**
	 * Create contents of the view part.
	 * @wbp.parser.entryPoint
	 */
	@Override
	public void createPartControl(Composite parent) {
		makeWidgets(parent);
		registerListeners(parent);
	}


	/**
	 * Full refresh that clears and refills the filter combos as well as the table.
	 */
	public void refreshData() {
		refreshData(true);
	}

	public void refreshData(boolean remove) {
		System.out.println(comboblock.getSelectionIndex());
		committable.removeAll();
		
		// Clearing the combos also resets their text, so a full refresh drops any chosen block or
		// version filter before the query runs.
		if(remove) {
			comboblock.removeAll();
			comboversion.removeAll();
			// The placeholder "All versions" differs in case from the item "All Versions"; both
			// pass the case-insensitive check below as no filter.
			comboversion.setText("All versions");
			comboversion.add("All Versions");
			comboblock.setText("All Blocks");
			comboblock.add("All Blocks");
		}
		
		DatabaseManager dbmg = Activator.getDatabasemanager();
		if(dbmg.databaseExists(Activator.getCurrentproject())) {
			Database db = dbmg.getDatabase(Activator.getCurrentproject());
			// A null block name, a version id of -1 and a type of -1 each mean no filter for that
			// field.
			String blockname = null;
			if(!comboblock.getText().equalsIgnoreCase("All Blocks")) {
				blockname = comboblock.getText();
			}
			
			int versionid = -1;
			if(!comboversion.getText().equalsIgnoreCase("All Versions")) {
				// Version items have the form "id : name", so the text before the first colon is
				// the id. For example, "3 : beta" gives 3. Typed text without a number before the
				// colon leaves the version filter off.
				try {
					versionid = Integer.parseInt(IOUtils.stripSpaces(comboversion.getText().split(":")[0]));
				} catch (NumberFormatException ex) {
				}
			}
			
			// Type text is matched exactly against the combo items, so "All types" or any typed
			// text leaves -1. "Relations changed" maps to 2 only, while rows label both codes 2
			// and 3 as Relations Change.
			int type = -1;
			if(combotype.getText().equals("Block Created")) {
				type = 0;
			}else if(combotype.getText().equals("Code Changed")) {
				type = 1;
			}else if(combotype.getText().equals("Relations changed")) {
				type = 2;
			}
			System.out.println("typetype : " + combotype.getText());
			for (Commit c : db.getAllCommits(blockname, versionid,type)) {
				String changetype = "";
				if (c.getAction() == 0) {
					changetype = "Block Created";
				} else if (c.getAction() == 1) {
					changetype = "Code Change";
				} else if (c.getAction() == 2 || c.getAction() == 3) {
					changetype = "Relations Change";
				}
				TableItem item1 = new TableItem(committable, SWT.NONE);
				// The order id, block name, type must match the columns built in makeWidgets, and
				// the handlers read the id back from column 0.
				item1.setText(new String[] { String.valueOf(c.getId()), c.getBlockname(), changetype});
			}
			// Names and versions are appended after the placeholder items added above, so index 0
			// stays the all choice.
			if(remove) {
				for(Block b:db.getAllBlocks()) {
					comboblock.add(b.getName());
				}
				for(Version v:db.getAllVersions()) {
					comboversion.add(v.getId() + " : " + v.getName());
				}

			}
		}
		// The project label updates even when no database exists, and keeps its last text when
		// there is no current project.
		if(Activator.getCurrentproject() != null) {
			String projectname = Activator.getCurrentproject().getName();
			lblProject.setText("Project Name : " + projectname);

		}
	}

	private void makeWidgets(Composite parent) {
		lblProject = new Label(parent, SWT.NONE);
		lblProject.setText("Project Name : No Project Selected");
		// The filter combos are placed with absolute bounds inside this group, which has no
		// layout; the group itself spans both columns of the parent grid.
		Group gpfilters = new Group(parent, SWT.NONE);
		gpfilters.setText("Filters");
		GridData gd_gpfilters = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd_gpfilters.heightHint = 40;
		gpfilters.setLayoutData(gd_gpfilters);

		comboblock = new Combo(gpfilters, SWT.NONE);
		comboblock.setBounds(10, 22, 113, 23);
		comboblock.setText("All Blocks");

		comboversion = new Combo(gpfilters, SWT.NONE);
		comboversion.setBounds(141, 22, 103, 23);
		comboversion.setText("All versions");

		combotype = new Combo(gpfilters, SWT.NONE);
		combotype.setBounds(266, 22, 103, 23);
		combotype.setItems(new String[] {"All types", "Block Created", "Code Changed", "Relations changed"});
		combotype.setText(combotype.getItem(0));

		//List elements
		data = new GridData(GridData.FILL_BOTH);
		GridLayout top = new GridLayout(2, false);
		parent.setLayout(top);
		sashForm = new SashForm(parent, SWT.HORIZONTAL);
		sashForm.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, true, 1, 1));
		listgroup = new Group(sashForm, SWT.NONE);
		listgroup.setText("Commit List");
		GridLayout grid = new GridLayout(2,false);
		listgroup.setLayout(grid);
		committable = new Table(listgroup, SWT.FULL_SELECTION|SWT.BORDER);
		TableColumn colid = new TableColumn(committable, SWT.NONE);
		colid.setText("ID");
		colid.setWidth(40);
		TableColumn colblock = new TableColumn(committable, SWT.NONE);
		colblock.setText("Block name");
		colblock.setWidth(80);
		TableColumn coltype = new TableColumn(committable, SWT.NONE);
		coltype.setText("Type");
		coltype.setWidth(150);
		committable.setHeaderVisible(true);
		committable.setLayoutData(data);
		
		btnOpenComment = new Button(listgroup, SWT.NONE);
		GridData gd_btnOpenComment = new GridData(SWT.LEFT, SWT.CENTER, false, true, 1, 1);
		gd_btnOpenComment.widthHint = 27;
		btnOpenComment.setLayoutData(gd_btnOpenComment);
		btnOpenComment.setImage(SWTResourceManager.getImage(CommitsView.class, "/cm_mod25.gif"));
		// Empty label filling the second grid column beside the button.
		new Label(listgroup, SWT.NONE);

		//Raw Text elements
		textgroup = new Group(sashForm, SWT.NONE);
		textgroup.setText("Commit Text");
		GridLayout grid2 = new GridLayout(2,false);
		textgroup.setLayout(grid2);

		// Read-only, so the user cannot edit the displayed text but can still scroll it.
		committext =  new Text(textgroup, SWT.V_SCROLL);
		committext.setEditable(false);
		GridData gd_committext = new GridData(GridData.FILL_BOTH);
		gd_committext.grabExcessHorizontalSpace = false;
		gd_committext.widthHint = 600;
		committext.setLayoutData(gd_committext);

		new Label(textgroup, SWT.NONE);

	}

	private void registerListeners(Composite parent) {
		committable.addListener(SWT.Selection, (e) -> {
			if(committable.getSelection() == null || committable.getSelection().length == 0) {
				// Nothing was selected in the list so we do not proceed
				return;
			}
			TableItem selected = committable.getSelection()[0];
			committext.setText("");
			DatabaseManager dbmg = Activator.getDatabasemanager();
			if(dbmg.databaseExists(ProjectUtils.getProject())) {
				Database db = dbmg.getDatabase(ProjectUtils.getProject());
				String idstring = selected.getText(0);
				// Parses the id that refreshData wrote into column 0, so the commit can be fetched
				// from the database.
				int id = Integer.parseInt(IOUtils.stripSpaces(idstring));
				Commit commit = db.getCommit(id);
				// Action 1 shows the stored value as is; 2 and 3 treat the value as the other
				// block's name. Any other code leaves the text empty after the clear above.
				if(commit.getAction() == 0) {
					committext.setText("The Block '" + commit.getBlockname() + "' Was created");
				}else if(commit.getAction() == 1) {
					committext.setText(commit.getValue());
				}else if(commit.getAction() == 2) {
					committext.setText("The Block '" + commit.getValue() + "'was related to '" + commit.getBlockname() + "'");
				}else if(commit.getAction() == 3) {
					committext.setText("The relation between Block '" + commit.getValue() + "' and '" + commit.getBlockname() + "' was removed");
				}
			}
		});

		btnOpenComment.addListener(SWT.Selection, (e) -> {
			CommentView view;
			try {
				if(committable.getSelection() == null || committable.getSelection().length == 0) {
					// Nothing was selected in the list so we do not proceed
					return;
				}
				TableItem selected = committable.getSelection()[0];
				committext.setText("");
				DatabaseManager dbmg = Activator.getDatabasemanager();
				if(dbmg.databaseExists(ProjectUtils.getProject())) {
					Database db = dbmg.getDatabase(ProjectUtils.getProject());
					String idstring = selected.getText(0);
					int id = Integer.parseInt(IOUtils.stripSpaces(idstring));
					Commit commit = db.getCommit(id);
					// Opens the comment view or brings it forward and casts it to CommentView;
					// setComment then loads the commit. On PartInitException the trace is printed
					// and no comment is loaded.
					view = (CommentView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage().showView("BelviZa.CommentViewer");
					view.setComment(commit);
					System.out.println("CID " + commit.getId());
				}
			} catch (PartInitException e1) {
				e1.printStackTrace();
			}
		});
		// Filter changes refresh with false, so the combo texts the user chose stay in place as
		// filters instead of being reset.
		comboblock.addListener(SWT.Selection, (e)->{
			refreshData(false);
		});
		comboversion.addListener(SWT.Selection, (e)->{
			refreshData(false);
		});
		combotype.addListener(SWT.Selection, (e)->{
			refreshData(false);
			System.out.println(combotype.getText());
		});



	}

	public void setFocus() {
	}
}
