/*
 * Wizard page that lists the candidate tests, saves them as a regression test, and then runs them.
 * Each time the page becomes visible, setVisible rebuilds the rows from the shared data and turns
 * Save on only when candidates exist. Save stores the candidates in the database, keeps the
 * returned id and enables Run. Run executes the candidates, recolours and refills the matching
 * rows, and hands the results to the database under the saved id.
 */
package belviza.GUI.Wizard.Pages;

import java.util.HashMap;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import belviza.GUI.Wizard.Models.RegressionWizardData;
import belviza.Run.RunManager;
import belviza.Run.TestRunResult;

public class WZShowPreview extends WizardPage {
	
	private Composite container;
	RegressionWizardData data;
	Table testlist;
	Button save; 
	Button run; 
	
	
	public WZShowPreview(RegressionWizardData data) {
		super("Candidates");
		setTitle("Candidates");
		setDescription("These tests are the candidates for the Regression Test . Press Save to save these tests for future launch "); 
		this.data = data;
		setControl(testlist);
	}
	
	@Override
	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		container.setLayout(layout);
		layout.numColumns = 1; 
		
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		// There are three columns. A row holds the test name at index 0, the time at index 1 and
		// the result text at index 2, and the Run listener relies on that order.
		testlist = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);  
		
		TableColumn colname = new TableColumn(testlist, SWT.NONE);
		colname.setText("Name");
		colname.setWidth(80); 
		
		
		TableColumn coltime = new TableColumn(testlist, SWT.NONE);
		coltime.setText("Time");
		coltime.setWidth(40); 
		testlist.setHeaderVisible(true);
		testlist.setLayoutData(data);
		
		TableColumn result = new TableColumn(testlist, SWT.NONE);
		result.setText("Result");
		result.setWidth(120); 
		testlist.setHeaderVisible(true);
		testlist.setLayoutData(data);
		
		// Save starts disabled here and again on each setVisible, and is enabled only when rows
		// were added.
		save = new Button(container, SWT.PUSH);
		save.setText("Save");   
		save.setEnabled(false);
		save.addListener(SWT.Selection, saveListener);
		
		
		run = new Button(container, SWT.PUSH); 
		run.setText("Run"); 
		run.setEnabled(false); 
		run.addListener(SWT.Selection, e -> { 
			// The results map is keyed by test name, and rows are matched to it by the text in
			// column 0.
			HashMap<String, TestRunResult> results = RunManager.runTests(data.getCandidates()); 
			// null: the tests could not be run, and the rows keep what they show.
			if(results == null) return;
			System.out.println("results len " + results.size());
			for(String s : results.keySet()) {
				System.out.println("results i " + s);
			}
			// Rows whose name is missing from the results keep their "Not Runned Yet" text and
			// their colour.
			for(TableItem i : testlist.getItems()) {
				String coltestname = i.getText(0);
				System.out.println("i text " + coltestname);
				if(results.containsKey(coltestname)) {
					System.out.println("contains " + coltestname);
					Display display = Display.getCurrent();
					TestRunResult r = results.get(coltestname);
					if(r.isSuccess()) {
						
						i.setForeground(display.getSystemColor(SWT.COLOR_GREEN));
					} else {
						i.setForeground(display.getSystemColor(SWT.COLOR_RED));
						System.out.println("error that caused " + coltestname +  " to fail " + r.getErrorMessage());
					}	
					// For example, a passing test named t with time 12 becomes the row t, 12,
					// Success.
					i.setText(new String[] {coltestname, String.valueOf(r.getTime()), r.isSuccess() ? "Success" : "Fail"});
				}
			}
			// Stores the results under the id from the last Save, which is why Run stays disabled
			// until a Save has happened.
			this.data.getDatabase().setCandidates(this.data.getInsertedId(), results);  
		});
		
		if(data.getCandidates() != null && data.getCandidates().size() > 0) {
			System.out.println(data.getCandidates().size());
		}
		testlist.setLayoutData(layoutData); 	
		setControl(container);
	}
	
	/**
	 * The Save handler persists the current name and candidates, remembers the new id, and unlocks
	 * Run.
	 */
	Listener saveListener = new Listener() {
	 
		@Override
		public void handleEvent(Event event) {
			// Makes the wizard re-check canFinish, which is true while this page is current.
			getContainer().updateButtons();
			int id = data.getDatabase().saveRegressionTest(data.getName(), data.getCandidates());
			data.setInsertedId(id);
			run.setEnabled(true);  
			setControl(container);
		}
		 
	}; 

	@Override
	public boolean isPageComplete() {
		// The page counts as complete even before Save or Run.
		return true; 
	}	
	
	@Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if(visible) {
        	// Clears the rows so that returning from the info page with new versions shows only
        	// the new candidates.
        	testlist.removeAll();
        	// Save waits for candidates, and Run for a Save of the candidates shown now.
        	save.setEnabled(false);
        	run.setEnabled(false);
    		if(data.getCandidates() != null && data.getCandidates().size() > 0) {
    			for(String s : data.getCandidates()) {
    				TableItem item1 = new TableItem(testlist, SWT.NONE);
                    item1.setText(new String[] {s, "0","Not Runned Yet"});   
    			} 
    			save.setEnabled(true);  
    		}	
        }
        
    }
}
