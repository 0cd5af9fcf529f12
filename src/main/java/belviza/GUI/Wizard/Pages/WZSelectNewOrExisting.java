/*
 * Wizard page that shows a two-item list, start a new test or continue an existing one, and writes
 * the chosen item into the shared wizard data as a WizardContinueType. The first item is
 * preselected, so the list agrees with the data's Makenew default before any click.
 */
package belviza.GUI.Wizard.Pages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

import belviza.GUI.Wizard.Models.RegressionWizardData;
import belviza.GUI.Wizard.Models.WizardContinueType;

public class WZSelectNewOrExisting extends WizardPage {
	
	private Composite container;
	private RegressionWizardData data; 
	/**
	 * The same constants fill the list and are matched in the selection listener, so editing one
	 * text keeps both sides in step.
	 */
	final String text_new = "Start a new Regression Test";
	final String text_existing = "Continue with a previously made Regression Test"; 
	
	List selectlist; 
	
	
	public WZSelectNewOrExisting(RegressionWizardData data) {
		super("New / Select");
		setTitle("Start a new Test or Select an existing one");
		setDescription("Select an options from the list below: ");  
		this.data = data; 
		setControl(selectlist);
	}
	
	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 1; 
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		selectlist = new List(container, SWT.BORDER);   
		selectlist.add(text_new);
		selectlist.add(text_existing); 
		// Preselecting index 0 puts the new-test choice in view, consistent with the data's
		// default.
		selectlist.select(0);
		selectlist.setLayoutData(layoutData); 
		// Compares the selected text, ignoring case, with the two constants and stores the
		// matching enum value; text that matches neither leaves the data unchanged.
		selectlist.addListener(SWT.Selection, e -> {
			if(selectlist.getSelection()[0].equalsIgnoreCase(text_new)) {
				data.setContinuetype(WizardContinueType.Makenew);
			} else if (selectlist.getSelection()[0].equalsIgnoreCase(text_existing)) {
				data.setContinuetype(WizardContinueType.Existing);
			}
		}); 
		setControl(container);
	}

	@Override
	public boolean canFlipToNextPage() {
		// Next is offered regardless of which item is selected.
		return true; 
	}
	
}
