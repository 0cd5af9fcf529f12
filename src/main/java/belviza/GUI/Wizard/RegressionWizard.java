/*
 * Regression test wizard that builds one shared data object and passes it to the welcome, info and
 * preview pages. When no project is selected, only the welcome page is added, and init queues an
 * error dialog. Finish is available only on the preview page, and finishing does nothing beyond
 * closing the wizard.
 */
package belviza.GUI.Wizard;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

import belviza.Activator;
import belviza.GUI.Wizard.Models.RegressionWizardData;
import belviza.GUI.Wizard.Pages.WZShowPreview;
import belviza.GUI.Wizard.Pages.WZTheNextPage;
import belviza.GUI.Wizard.Pages.WZWelcomePage;

public class RegressionWizard extends Wizard implements INewWizard {
	
	protected WZWelcomePage welcome; 
	protected WZTheNextPage newreg;
	protected WZShowPreview showpreview;
	
	public RegressionWizard() {
		setNeedsProgressMonitor(true); 
	}
	
	@Override
	public boolean performFinish() {
		return true;
	}
	
	@Override
	public void addPages() {
		// A single data instance links the pages: each page writes what the next one reads.
		RegressionWizardData data = new RegressionWizardData();
		welcome = new WZWelcomePage(data);
		newreg = new WZTheNextPage(data);  
		showpreview = new WZShowPreview(data);
		
		addPage(welcome);
		// Without a current project there is nothing to test: init says so, and Next stays off.
		if(Activator.getCurrentproject() == null) return;
		addPage(newreg);
		addPage(showpreview); 
	}
	
	@Override
	public boolean canFinish() {
		// Finish is offered only once the preview page is showing.
		if(getContainer().getCurrentPage() == showpreview) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs before the pages are added. It only schedules the dialog and does not stop the wizard
	 * from opening.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		if(Activator.getCurrentproject() == null) {
			Shell shell = workbench.getActiveWorkbenchWindow().getShell();
			// The dialog is queued on the UI thread and only informs; the wizard opens with its
			// welcome page alone.
			shell.getDisplay().asyncExec(new Runnable() {
			      public void run () {
			  		MessageDialog.openError(shell, "No Project Selected", "No project is currently selected to perform regression test. Make sure to open a file in the project to select the project. ");
			      }
			    });
		}
	}
}
