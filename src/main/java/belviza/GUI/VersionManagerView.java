/*
 * Shows the current project's stored versions in a table and lets the user record a newer version.
 * refreshData reads every version from the project's database through the Activator, fills the
 * table and labels, and treats the first listed version as current; clearVersion resets the same
 * widgets. The Set Version button compares the typed text with that current version using
 * getVersionDouble, and only a strictly higher number opens a confirmation. A yes inserts the
 * version, makes it the project's version and refreshes the view. Dialogs are queued with
 * asyncExec, so they open after the click handler has returned.
 */
package belviza.GUI;

import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

import belviza.Activator;
import belviza.Block.Version;
import belviza.Databases.Database;
import belviza.Databases.DatabaseManager;

public class VersionManagerView extends ViewPart {

	/**
	 * Disabled until refreshData finds a current project.
	 */
	Button setver;
	/**
	 * Holds the version name to set; refreshData prefills it with the current version's name.
	 */
	private Text txtVersion;
	private Table table;
	Label lblProject;
	Label lblCurrentversion;
	Label lblVersioncount;

	public VersionManagerView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		// Widgets are built before listeners are attached, since the listener reads setver and
		// txtVersion.
		makeWidgets(parent);
		registerListeners(parent);

	}

	public void refreshData() {
		// The table is emptied first so repeated refreshes do not duplicate rows; with no database
		// or an empty list it stays empty and the labels keep their earlier text.
		table.removeAll();
		DatabaseManager dbmg = Activator.getDatabasemanager();
		if (dbmg.databaseExists(Activator.getCurrentproject())) {
			Database db = dbmg.getDatabase(Activator.getCurrentproject());
			List<Version> versions = db.getAllVersions();
			for (Version v : versions) {
				TableItem item1 = new TableItem(table, SWT.NONE);
				// Cells follow the six columns made in makeWidgets: id, name, commit count, block
				// count, time, comment.
				item1.setText(new String[] { String.valueOf(v.getId()),
						v.getName(), String.valueOf(v.getCommitcount()),
						String.valueOf(v.getBlockcount()),
						String.valueOf(v.getTime()), v.getComment() });
				lblVersioncount.setText("Version Count : " + versions.size());
				// Element 0 of getAllVersions is taken as the current version, the same one the
				// Set Version check compares against.
				lblCurrentversion.setText("Current Version : "
						+ versions.get(0).getName());
				txtVersion.setText(versions.get(0).getName());
			}
		}
		// Runs even when the project has no database, so the button can be enabled with an empty
		// table.
		if (Activator.getCurrentproject() != null) {
			String projectname = Activator.getCurrentproject().getName();
			lblProject.setText("Project Name : " + projectname);
			setver.setEnabled(true);
		}
	}

	@Override
	public void setFocus() {
		System.out.println("focus");
	}

	private void makeWidgets(Composite parent) {

		// Three columns: the three labels fill the first row, the text field (spanning two) and
		// the button the second, and the table spans all three below.
		parent.setLayout(new GridLayout(3, false));

		lblProject = new Label(parent, SWT.NONE);
		lblProject.setLayoutData(new GridData(SWT.END,
				SWT.CENTER, false, false, 1, 1));
		lblProject.setText("Selected Project :");

		lblCurrentversion = new Label(parent, SWT.NONE);
		lblCurrentversion.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false, 1, 1));
		lblCurrentversion.setText("Current Version : ");

		lblVersioncount = new Label(parent, SWT.NONE);
		lblVersioncount.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, false, false, 1, 1));
		lblVersioncount.setText("Version Count : 0");
				
		txtVersion = new Text(parent, SWT.BORDER);
		txtVersion.setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, false, false, 2, 1));

		setver = new Button(parent, SWT.PUSH);
		setver.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false,
				1, 1));
			
		setver.setText("Set Version");
		setver.setEnabled(false);

		table = new Table(parent, SWT.FULL_SELECTION | SWT.BORDER);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1));

		TableColumn colid = new TableColumn(table, SWT.NONE);
		colid.setText("ID");
		colid.setWidth(50);

		TableColumn colname = new TableColumn(table, SWT.NONE);
		colname.setText("Name");
		colname.setWidth(120);

		TableColumn colcommits = new TableColumn(table, SWT.NONE);
		colcommits.setText("Commits Count");
		colcommits.setWidth(120);

		TableColumn colblocks = new TableColumn(table, SWT.NONE);
		colblocks.setText("Blocks Created");
		colblocks.setWidth(120);

		TableColumn coltime = new TableColumn(table, SWT.NONE);
		coltime.setText("Time");
		coltime.setWidth(120);

		TableColumn colcomment = new TableColumn(table, SWT.NONE);
		colcomment.setText("Comment");
		colcomment.setWidth(200);

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
	}

	private void registerListeners(Composite parent) {
		setver.addListener(SWT.Selection, e -> {
			// -1 marks unparsable text; currentversion is either -1 or a non-negative sum, so -1
			// never passes the check below and no confirmation follows the error.
			double input = getVersionDouble(txtVersion.getText());
			if (input == -1) {
				// asyncExec defers the dialog until this handler returns.
				parent.getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openError(parent.getShell(),
								"Wrong Format",
								"Version should be in 'n.n.n.n' format ");
					}
				});
			}

			DatabaseManager dbmg = Activator.getDatabasemanager();
			if (!dbmg.databaseExists(Activator.getCurrentproject()))
				return;
			Database db = dbmg.getDatabase(Activator.getCurrentproject());
			final List<Version> versions = db.getAllVersions();
			// With no stored version yet, any well-formed version is higher.
			double currentversion = versions.isEmpty() ? -1 : getVersionDouble(versions.get(0).getName());
			System.out.println("input " + input);
			System.out.println("currentversion " + currentversion);

			// Strict comparison: "1.2" against a current "1.2.0" gives 1.002 > 1.002, which is
			// false, so an equal version is refused without a message.
			if (input > currentversion) {
				parent.getShell().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {

						MessageBox messageBox = new MessageBox(parent
								.getShell(), SWT.ICON_QUESTION | SWT.YES
								| SWT.NO);
						messageBox
								.setMessage("Change project version to "
										+ VersionManagerView.this.txtVersion
												.getText() + " ?");
						messageBox.setText("Confirmation");
						int response = messageBox.open();
						if (response == SWT.YES) {
							// The new id is the one insertVersion gives the new row.
							int id = db
									.insertVersion(VersionManagerView.this.txtVersion
											.getText());
							System.out.println("khhkhkj " + id);
							db.setProjectVersion(id);
							MessageDialog
									.openInformation(parent.getShell(),
											"Version changed",
											"Version of the project : '"
													+ Activator
															.getCurrentproject()
															.getName()
													+ "' Changed to "
													+ VersionManagerView.this.txtVersion
															.getText());
						}
						// Refreshes whatever the answer, so a declined change also reloads the
						// table.
						refreshData();
					}
				});

			}

		});

	}

	/**
	 * Turns a dotted version into a number that orders versions part by part, each part taking
	 * three decimal places (e.g. "1.10" becomes 1.010, above "1.9" at 1.009); returns -1 if it is
	 * not numeric.
	 */
	private double getVersionDouble(String versionname) {
		try {
			// Each part is read on its own, so "1.10" and "1.1.0" differ, and "0.2" stays below
			// "1.0". An empty or signed part returns -1. Null text is not caught here.
			double d = 0;
			double pow = 1;
			for (String part : versionname.split("\\.", -1)) {
				// Example: "1.2.3" gives 1 + 2/1000 + 3/1000000 = 1.002003.
				d += Integer.parseUnsignedInt(part) / pow;
				pow *= 1000;
			}
			System.out.println("version " + d);
			return d;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void setProjectVersion() {
		DatabaseManager dbmg = Activator.getDatabasemanager();
		if (dbmg.databaseExists(Activator.getCurrentproject())) {
			Database db = dbmg.getDatabase(Activator.getCurrentproject());

		}
	}

	/**
	 * Empties what refreshData fills, for an editor whose file lies in no project.
	 */
	public void clearVersion(){
		table.removeAll();
		lblProject.setText("Selected Project :");
		lblCurrentversion.setText("Current Version : ");
		lblVersioncount.setText("Version Count : 0");
		txtVersion.setText("");
	}
}
