/*
 * Edits the comment of a commit or version and saves it to the current project's database.
 * setComment puts a commit's id in the title and its comment in the text field. Save writes the
 * field's text back, and Cancel hides the view registered as "BelviZa.CommentViewer".
 */
package belviza.GUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import belviza.Activator;
import belviza.Block.Commit;
import belviza.Block.Version;
import belviza.Databases.Database;
import belviza.Databases.DatabaseManager;

public class CommentView extends ViewPart{

	private Text text;
	Label lblTitle;
	Button btnSave;
	Button btnCancel;

	/**
	 * Save picks its target from these two fields. If only commit is set, the text goes to the
	 * commit; if only version is set, it goes to the version; if both or neither are set, nothing
	 * is written.
	 */
	Commit commit;
	Version version;
	@Override
	public void createPartControl(Composite parent) {
		makeWidgets(parent);
		registerListeners(parent);
	}
	private void registerListeners(Composite parent) {
		btnSave.addListener(SWT.Selection, (e)->{
			DatabaseManager dbmg = Activator.getDatabasemanager();
			Database db = dbmg.getDatabase(Activator.getCurrentproject());
			if(commit != null && version == null) {
				db.setComment(commit, text.getText());
			}
			if(commit == null && version != null) {
				db.setComment(version, text.getText());
			}
		});
		btnCancel.addListener(SWT.Selection, (e)->{
			// Looks the view up by id on the active page and hides it. Save, by contrast, leaves
			// the view open.
			IWorkbenchPage wp = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IViewPart myView = wp.findView("BelviZa.CommentViewer");
			wp.hideView(myView);
		});
	}
	private void makeWidgets(Composite parent) {
		parent.setLayout(new GridLayout(2, false));

		Label lblconst = new Label(parent, SWT.NONE);
		GridData gd_lblconst = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_lblconst.heightHint = 23;
		lblconst.setLayoutData(gd_lblconst);
		lblconst.setText("Modifying Comment for :");

		lblTitle = new Label(parent, SWT.NONE);
		lblTitle.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

		// Spans both columns and grabs vertical space, so it fills the row between the title and
		// the buttons.
		text = new Text(parent, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_text.heightHint = 68;
		text.setLayoutData(gd_text);

		btnSave = new Button(parent, SWT.NONE);
		GridData gd_btnSave = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		gd_btnSave.widthHint = 60;
		btnSave.setLayoutData(gd_btnSave);
		btnSave.setText("Save");

		btnCancel = new Button(parent, SWT.NONE);
		GridData gd_btnCancel = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		gd_btnCancel.widthHint = 63;
		btnCancel.setLayoutData(gd_btnCancel);
		btnCancel.setText("Cancel");

	}


	/**
	 * The text field shows the commit's comment, and is emptied for a commit without one.
	 */
	public void setComment(Commit commit) {
		// Stores the commit so a later Save writes to it; the version field is not changed here.
		this.commit = commit;
		System.out.println("ccc " + commit.getId());
		lblTitle.setText("Commit : " + commit.getId());
		text.setText(commit.getComment() != null ? commit.getComment() : "");


	}

	@Override
	public void setFocus() {
		System.out.println("Focus");
	}
}
