/*
 * Wizard page for entering the regression test name and the start and end versions, which are
 * picked from combos that list every version in the project database. When the user presses Next,
 * getNextPage validates the input through nextPressed. That step parses the version ids, asks the
 * database for the candidate tests, and stores everything in the shared data for the preview page.
 * If it fails, an error message is shown and the page does not advance.
 */
package belviza.GUI.Wizard.Pages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import belviza.Activator;
import belviza.Block.Version;
import belviza.Databases.Database;
import belviza.GUI.Wizard.Models.RegressionWizardData;
import belviza.Utils.IOUtils;

public class WZTheNextPage extends WizardPage {
	
	private RegressionWizardData data;
	private Composite container;
	
	Text regressiontestname;  
	List selectlist;
	Combo combomin;
	Combo combomax;
	
	Spinner combolvl; 
	
	public WZTheNextPage(RegressionWizardData data) {
		super("Enter Info");
		this.data = data; 
	}
	
	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 1; 
		
		setTitle("Enter Regression Info below");
		setDescription("Enter The Regression info ");
		
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);   
		new Label(container, SWT.NONE).setText("Regression Test Name: ");
		regressiontestname = new Text(container, SWT.BORDER| SWT.SINGLE);
		regressiontestname.setEnabled(true); 
		// The default name carries a timestamp down to seconds, so wizards opened in different
		// seconds propose different names.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss"); 
		regressiontestname.setText("Regression-Test-" + df.format(new Date())); 
		regressiontestname.setLayoutData(layoutData);
	

		new Label(container, SWT.NONE).setText("Start Version: ");
		data.getDatabase().getProjectVersion();
		combomin = new Combo(container, SWT.NONE);
	
		new Label(container, SWT.NONE).setText("End Version: ");
		combomax = new Combo(container, SWT.NONE);
		
		// Both combos must be filled before select is called, because select ignores indexes that
		// have no item.
		fillCombos();
		// Start defaults to the second listed version and end to the first. With fewer than two
		// versions, start stays unselected and nextPressed reports the error.
		combomin.select(1);
		combomax.select(0);
		
		setControl(container);
	}
	
	private void fillCombos() {
		// Both combos get the same items in the same order, as "id : name" strings that
		// nextPressed parses back.
		java.util.List<Version> versions = data.getDatabase().getAllVersions();
		for(Version v : versions) {
			String text = v.getId() + " : " + v.getName();
			combomin.add(text);
			combomax.add(text);
		}
	}
	

	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}
	
	
	@Override
	public boolean canFlipToNextPage() {
		return true;
	}
	
	@Override
	public IWizardPage getNextPage() {
		// Index 0 of the stack is getStackTrace and index 1 is this method, so index 2 is the
		// direct caller. Validation runs only when that caller is a method named nextPressed, as
		// in the JFace wizard dialog's Next handling, and other callers get the next page without
		// any database query.
		boolean isNextPressed = "nextPressed".equalsIgnoreCase(Thread.currentThread().getStackTrace()[2].getMethodName()); 
		// When the info cannot be read the page stays, with the error shown.
		if (isNextPressed && !nextPressed()) { 
			return null;
		}
		return super.getNextPage();
	}
	
	/**
	 * Reads the entered info and stores the regression candidates for the next page 
	 * @return false when no version is chosen or the candidates cannot be found
	 */
	protected boolean nextPressed() {  
		boolean validatedNextPressed =true;  
		try { 
			String name =  regressiontestname.getText(); 
			// Takes the text before the first colon and strips the spaces, so the item "12 : name"
			// gives 12. With no selection, getSelectionIndex is -1 and getItem throws, which lands
			// in the catch.
			int startversion = Integer.parseInt(  IOUtils.stripSpaces(combomin.getItem(combomin.getSelectionIndex()).split(":")[0]));
			int endversion = Integer.parseInt( IOUtils.stripSpaces(combomax.getItem(combomax.getSelectionIndex()).split(":")[0]));
			data.setName(name);
			data.setStartversion(startversion);
			data.setEndversion(endversion);
			// The candidates come from the database looked up for the current project at this
			// moment, not from the one stored in the shared data.
			Database db = Activator.getDatabasemanager().getDatabase(Activator.getCurrentproject()); 
			java.util.List<String> candidates = db.doRegressionTest(data.getStartversion(), data.getEndversion());
			System.out.println(candidates.size());
			// The preview page reads these candidates the next time it becomes visible.
			data.setCandidates(candidates);
			// Clearing the message removes any error left over from an earlier failed attempt.
			setErrorMessage(null);
			 
		}catch(Exception ex) {
			ex.printStackTrace(); 
			System.out.println("Error validation when pressing Next: " + ex);
			validatedNextPressed = false;
			setErrorMessage("Choose a start and an end version.");
		}
		return validatedNextPressed;
	}
	
}
