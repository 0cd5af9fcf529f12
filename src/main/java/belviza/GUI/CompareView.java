/*
 * Offers a form for picking a block and two of its commits, then sends their comparison to the
 * results view. refreshData loads the blocks and versions of the current project into the combos,
 * and choosing a block fills both commit combos. Compare parses the two commit ids back from the
 * combo text, reads each commit's value from the project database, wraps both in one CompareInput
 * and hands it to the results view opened by its id. A second page with version combos is laid
 * out, and refreshData fills those combos too.
 */
package belviza.GUI;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import belviza.Activator;
import belviza.Block.Block;
import belviza.Block.Commit;
import belviza.Block.Version;
import belviza.Compare.CompareInput;
import belviza.Databases.Database;
import belviza.Databases.DatabaseManager;

public class CompareView extends ViewPart {
    Combo comboblocks;
    Combo combocommit1;
    Combo combocommit2;
    Combo comboversion1;
    Combo comboversion2;
    Button btncomparecommit;
    Button btncompareversions;

	public CompareView() {

    }

	@Override
	public void createPartControl(Composite parent) {
	    makeWidgets(parent);
	    registerListeners(parent);
	}

    private void makeWidgets(Composite parent){
        // Grid cells are filled in creation order, so the empty Label widgets act as fillers that
        // push the named widgets into their columns.
        parent.setLayout(new GridLayout(1, false));

        CTabFolder folder = new CTabFolder(parent, SWT.BORDER);
		GridData gd_folder = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// The folder fills the width but does not grab extra vertical space; it keeps a fixed
		// height hint.
		gd_folder.heightHint = 289;
		folder.setLayoutData(gd_folder);
		CTabItem item = new CTabItem(folder, SWT.CLOSE);
		item.setShowClose(false);
		item.setText("Compare Two Commits");

		Composite composite = new Composite(folder, SWT.NONE);
        item.setControl(composite);
 		// Four columns: the first row holds the block label, two fillers and the block combo; then
 		// comes a row of fillers, then the label, first commit combo, "With" and second commit
 		// combo.
 		composite.setLayout(new GridLayout(4, false));

 		Label lblNewLabel = new Label(composite, SWT.NONE);
 		lblNewLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
 		lblNewLabel.setText("Select Block :");

 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);

 		comboblocks = new Combo(composite, SWT.NONE);
 		comboblocks.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);

 		Label lblCompareCommit = new Label(composite, SWT.NONE);
 		lblCompareCommit.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
 		lblCompareCommit.setText("Compare Commit");

 		combocommit1 = new Combo(composite, SWT.NONE);
 		combocommit1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

 		Label lblWith = new Label(composite, SWT.NONE);
 		lblWith.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
 		lblWith.setText("With");

 		combocommit2 = new Combo(composite, SWT.NONE);
 		combocommit2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

 		// Seven fillers plus the button make two full rows, so the button lands right-aligned in
 		// the fourth column.
 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);
 		new Label(composite, SWT.NONE);

 		btncomparecommit = new Button(composite, SWT.NONE);
 		btncomparecommit.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
 		btncomparecommit.setText("Compare !");


 		Composite composite_1 = new Composite(folder, SWT.NONE);
 		// Same four-column pattern as the commit page, with a filler row first and version combos
 		// instead of commit combos.
 		composite_1.setLayout(new GridLayout(4, false));

 		new Label(composite_1, SWT.NONE);
 		new Label(composite_1, SWT.NONE);
 		new Label(composite_1, SWT.NONE);
 		new Label(composite_1, SWT.NONE);

 		Label lblCompareVersion = new Label(composite_1, SWT.NONE);
 		lblCompareVersion.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
 		lblCompareVersion.setText("Compare version");

 		comboversion1 = new Combo(composite_1, SWT.NONE);
 		comboversion1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

 		Label label_2 = new Label(composite_1, SWT.NONE);
 		label_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
 		label_2.setText("With");

 		comboversion2 = new Combo(composite_1, SWT.NONE);
 		comboversion2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

 		new Label(composite_1, SWT.NONE);
 		new Label(composite_1, SWT.NONE);
 		new Label(composite_1, SWT.NONE);
 		new Label(composite_1, SWT.NONE);
 		new Label(composite_1, SWT.NONE);
 		new Label(composite_1, SWT.NONE);
 		new Label(composite_1, SWT.NONE);

 		btncompareversions = new Button(composite_1, SWT.NONE);
 		btncompareversions.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
 		btncompareversions.setText("Compare !");
    }
    public void registerListeners(Composite parent){
        // The manager is read once at registration and captured by every listener, but the current
        // project is read again on each event, so the listeners follow project changes.
        DatabaseManager dbmg = Activator.getDatabasemanager();
        btncomparecommit.addListener(SWT.Selection, e -> {
            Database db =dbmg.getDatabase(Activator.getCurrentproject());
            try {
                // Combo text must have the form "Commit #<id>", as filled in by the block
                // listener; "Commit #12" gives 12. Empty or other text, or the id of no commit,
                // compares nothing.
                int commit1=Integer.parseInt(combocommit1.getText().split("#")[1]);
                int commit2=Integer.parseInt(combocommit2.getText().split("#")[1]);
                dbmg.getCommitsLog(Activator.getCurrentproject()).getRawWithRange(commit1);
                dbmg.getCommitsLog(Activator.getCurrentproject()).getRawWithRange(commit2);
                // The title "Commit #3 Vs. Commit #5" and both names are rebuilt from the parsed
                // ids, not copied from the combo text.
                CompareInput input = new CompareInput("Commit #"+commit1+" Vs. Commit #"+commit2,"Commit #"+commit1,db.getCommit(commit1).getValue(),"Commit #"+commit2,db.getCommit(commit2).getValue());
                // showView opens or brings forward the results view by its id and returns it, so
                // its widgets exist before setInputs runs.
                CompareResultsView view = (CompareResultsView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("BelviZa.CompareResultsView");
                java.util.List<CompareInput> list = new ArrayList<CompareInput>();
                list.add(input);
                // All former comparisons in the results view are replaced by this single one.
                view.setInputs(list);
            } catch (PartInitException | IndexOutOfBoundsException | NumberFormatException | NullPointerException e1) {
                e1.printStackTrace();
            }

         });
        btncompareversions.addListener(SWT.Selection, e -> {
        });
        comboblocks.addListener(SWT.Selection, e -> {
            Database db =dbmg.getDatabase(Activator.getCurrentproject());
            // The event comes from a chosen item, so getSelectionIndex points at an existing item.
            String blockname = comboblocks.getItem(comboblocks.getSelectionIndex());
            java.util.List<Commit> commits =db.getAllCommits(blockname,-1,1);
            // Both commit combos are rebuilt from the same list, in the order the database returns
            // it.
            combocommit1.removeAll();
            combocommit2.removeAll();
            for (Commit c : commits){
                combocommit1.add("Commit #"+c.getId());
                combocommit2.add("Commit #"+c.getId());
            }
            // Both start on the first commit, so an immediate Compare compares that commit with
            // itself; with no commits, select(0) is ignored and both combos stay empty.
            combocommit1.select(0);
            combocommit2.select(0);
        });
    }

    public void refreshData() {
        DatabaseManager dbmg = Activator.getDatabasemanager();
        // Without a database for the current project nothing is cleared, and the combos keep what
        // they showed before.
        if (dbmg.databaseExists(Activator.getCurrentproject())){
            Database db =dbmg.getDatabase(Activator.getCurrentproject());
            java.util.List<Block> blocks =db.getAllBlocks();
            comboblocks.removeAll();
            for (Block b :blocks){
                comboblocks.add(b.getName());
            }
            comboversion1.removeAll();
            comboversion2.removeAll();
            // The commit combos are emptied because no block is selected after the block list is
            // reloaded; choosing a block fills them again.
            combocommit1.removeAll();
            combocommit2.removeAll();
            java.util.List<Version> versions = db.getAllVersions();
            for (Version v :versions){
                // Version entries read "<id> : <name>".
                comboversion1.add(""+v.getId()+" : "+v.getName());
                comboversion2.add(""+v.getId()+" : "+v.getName());
            }
        }
    }

	@Override
	public void setFocus() {
	}

}
