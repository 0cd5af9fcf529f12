/*
 * Preference page for the plugin's settings: two folder paths and three two-way choices (block
 * selection, code granuality, TDD mode). init binds the page to the Activator's preference store.
 * createContents reads each key into a text field or a pair of radio buttons, and performOk writes
 * the widgets back under the same keys. performDefaults resets only the radio pairs to the store's
 * defaults.
 */
package belviza.GUI;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import belviza.Activator;

public class WorkbenchPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	/**
	 * Holds the path stored under the "dependencies" key.
	 */
	Text dep;
	/**
	 * Holds the path stored under the "exceptions" key.
	 */
	Text exception;
	Group grouptdd;
	Group groupauto;
	Group groupgranuality;
	Group groupregrel;
	Button buttonAuto;
	Button buttonManual;
	Button buttonTddEnable;
	Button buttonTddDisable;
	Button buttonGranualityStatement;
	Button buttonGranualityClassMethod;
	Button buttonBlockLevel;
	Button buttonregrelyes;
	Button buttonregrelno;

	public WorkbenchPreferencePage() {

	}

	public WorkbenchPreferencePage(String title) {
		super(title);

	}

	public WorkbenchPreferencePage(String title, ImageDescriptor image) {
		super(title, image);

	}

	@Override
	public void init(IWorkbench workbench) {

		// Must run before createContents, which reads its initial values from this store.
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	protected Control createContents(Composite parent) {
		GridLayout layout = new GridLayout();
		parent.setLayout(layout);
		// Two columns set after setLayout still apply at layout time; each label below takes the
		// first column and its field or radio group the second.
		layout.numColumns = 2;
		// Both folder fields use this to fill their column horizontally.
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		new Label(parent, SWT.NONE).setText("Dependencies Folder :");
		dep = new Text(parent, SWT.BORDER);
		dep.setLayoutData(layoutData);
		dep.setText(getPreferenceStore().getString("dependencies"));

		new Label(parent, SWT.NONE).setText("Exception Manager Folder :");
		exception = new Text(parent, SWT.BORDER);
		exception.setLayoutData(layoutData);
		exception.setText(getPreferenceStore().getString("exceptions"));

		new Label(parent, SWT.NONE).setText("Block Selection :");
		groupauto = new Group(parent, SWT.NONE);
		groupauto.setLayout(new RowLayout(SWT.HORIZONTAL));

		// Radios in one Group exclude each other, so each group holds one selected choice once the
		// if below picks it.
		buttonAuto = new Button(groupauto, SWT.RADIO);
		buttonAuto.setText("Automatic");
		buttonManual = new Button(groupauto, SWT.RADIO);
		buttonManual.setText("Manual");
		// A false or unset "isauto" selects Manual.
		if (Activator.getDefault().getPreferenceStore().getBoolean("isauto"))
			buttonAuto.setSelection(true);
		else
			buttonManual.setSelection(true);

		new Label(parent, SWT.NONE).setText("Code Granuality :");
		groupgranuality = new Group(parent, SWT.NONE);
		groupgranuality.setLayout(new RowLayout(SWT.HORIZONTAL));

		buttonGranualityClassMethod = new Button(groupgranuality, SWT.RADIO);
		buttonGranualityClassMethod.setText("Class and Method");
		buttonGranualityStatement = new Button(groupgranuality, SWT.RADIO);
		buttonGranualityStatement.setText("Statements");

		// Stored 0 selects Statements; any other value selects Class and Method, matching the 0 or
		// 1 that performOk writes.
		if (Activator.getDefault().getPreferenceStore().getInt("granuality") == 0)
			buttonGranualityStatement.setSelection(true);
		else
			buttonGranualityClassMethod.setSelection(true);

		new Label(parent, SWT.NONE).setText("TDD Mode (Automatic Relation) :");
		grouptdd = new Group(parent, SWT.NONE);
		grouptdd.setLayout(new RowLayout(SWT.HORIZONTAL));

		buttonTddEnable = new Button(grouptdd, SWT.RADIO);
		buttonTddEnable.setText("Enable");
		buttonTddDisable = new Button(grouptdd, SWT.RADIO);
		buttonTddDisable.setText("Disable");
		System.out.println("tdd "
				+ Activator.getDefault().getPreferenceStore().getBoolean("tddmode"));
		if (Activator.getDefault().getPreferenceStore().getBoolean("tddmode"))
			buttonTddEnable.setSelection(true);
		else
			buttonTddDisable.setSelection(true);

		return null;
	}

	@Override
	public boolean performOk() {
		// Writes straight to the store; the radio pairs become booleans, true for Automatic and
		// Enable.
		Activator.getDefault().getPreferenceStore().setValue("dependencies",
				dep.getText());
		Activator.getDefault().getPreferenceStore().setValue("exceptions",
				exception.getText());
		Activator.getDefault().getPreferenceStore().setValue("isauto",
				buttonAuto.getSelection());
		Activator.getDefault().getPreferenceStore().setValue("tddmode",
				buttonTddEnable.getSelection());

		// Statements is saved as 0 and Class and Method as 1.
		Activator.getDefault().getPreferenceStore().setValue("granuality",
				buttonGranualityStatement.getSelection() ? 0 : 1);

		return super.performOk();
	}

	@Override
	protected void performDefaults() {
		// Only the three choices show their defaults; OK stores them, Cancel leaves the store as
		// it was. The folder paths are left as they are.
		buttonAuto.setSelection(getPreferenceStore().getDefaultBoolean("isauto"));
		// Each pair's second button is set to the opposite so one of the two is selected.
		buttonManual.setSelection(!buttonAuto.getSelection());
		buttonTddEnable.setSelection(getPreferenceStore().getDefaultBoolean("tddmode"));
		buttonTddDisable.setSelection(!buttonTddEnable.getSelection());
		buttonGranualityStatement.setSelection(getPreferenceStore().getDefaultInt("granuality") == 0);
		buttonGranualityClassMethod.setSelection(!buttonGranualityStatement.getSelection());
		super.performDefaults();

	}

}
