/*
 * Wizard page that explains the wizard and shows the current project's name. When a project is
 * selected, it also stores that project's database in the shared data, which the info page then
 * reads to fill its version combos. The page enables Next only when the wizard added a page after
 * it.
 */
package belviza.GUI.Wizard.Pages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import belviza.Activator;
import belviza.GUI.Wizard.Models.RegressionWizardData;

public class WZWelcomePage extends WizardPage {
	private Composite container; 
	private RegressionWizardData data; 
	Label label1; 
	
	public WZWelcomePage(RegressionWizardData data) {
		super("Welcome");
		setTitle("Welcome"); 
		setDescription("Welcome to the regression test Wizard "); 
		this.data = data;
		setControl(label1);
		// The page is flagged incomplete, but canFlipToNextPage decides on Next: enabled when
		// there is a next page.
		setPageComplete(false); 

	}
	
	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 1; 
		
		
		// The explanation text is set on every open, whether or not a project exists.
		label1 = new Label(container, SWT.NONE);
		label1.setText("This Wizard will help you to find changed blocks in certain versions and the tests that are related to them and candidates those tests for launch"); 
		
		Label label2 = new Label(container, SWT.NONE); 
		// Without a current project the wizard holds this page alone (RegressionWizard.addPages).
		if (Activator.getCurrentproject() != null) {
			label2.setText("Click next to proceed to the test . Project Name : " + Activator.getCurrentproject().getName());
			
			// This must happen before the info page builds its controls, because the info page
			// reads the database from the shared data.
			this.data.setDatabase(Activator.getDatabasemanager().getDatabase(Activator.getCurrentproject()));
		}
		
		setControl(container); 
	}
	
	/**
	 * Overridden because the default also requires the page to be complete, and the constructor
	 * marks it incomplete.
	 */
	public boolean canFlipToNextPage() {
		return getNextPage() != null; 
	}
}
