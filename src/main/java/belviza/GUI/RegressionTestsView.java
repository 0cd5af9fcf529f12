/*
 * Lists the regression tests of the current project and, for the selected one, its candidates with
 * their time and status, colored by outcome. refreshData fills the list with "<id>| <name>" rows.
 * A selection parses the id back, reads that test from the database and fills the table. Run
 * passes every table row's name to RunManager.runTests, rewrites and recolors the rows that got a
 * result, and stores the whole result map under the selected test's id.
 */
package belviza.GUI;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

import belviza.Activator;
import belviza.Databases.Database;
import belviza.Databases.DatabaseManager;
import belviza.Models.RegressionTest.Candidate;
import belviza.Models.RegressionTest.RegressionTest;
import belviza.Run.RunManager;
import belviza.Run.TestRunResult;

public class RegressionTestsView extends ViewPart {
    SashForm sashRegressionList;
    /**
     * Shared layout data, applied to the regression list so that it fills its group.
     */
    GridData data;
    Group regressionlistgroup;
    List regressionlist;
    Group candidategroup;
    Table candidatetable;
    Button runtests;
    Group commitgroup;
    List commitlist;

	public RegressionTestsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
	    makeWidgets(parent);
	    registerListeners(parent);

	}

    private void makeWidgets(Composite parent){
        // Horizontal sash: the test list on the left and the candidate group on the right, with a
        // divider the user can drag.
        sashRegressionList = new SashForm(parent, SWT.HORIZONTAL);
        data = new GridData(GridData.FILL_BOTH);
        regressionlistgroup = new Group(sashRegressionList, SWT.NONE);
        regressionlistgroup.setText("All regression tests done :");
        regressionlistgroup.setLayout(new GridLayout(2, false));

        regressionlist = new List(regressionlistgroup, SWT.V_SCROLL);
        regressionlist.setLayoutData(data);

        candidategroup = new Group(sashRegressionList, SWT.NONE);
        candidategroup.setText("Candidates");
        // Two columns, so the table and the Run button sit side by side on one row.
        candidategroup.setLayout(new GridLayout(2, false));


        candidatetable = new Table(candidategroup, SWT.BORDER | SWT.FULL_SELECTION);
        // Column order matters: Run reads the candidate name from column 0 and rewrites all three
        // cells in this order.
        TableColumn colname = new TableColumn(candidatetable, SWT.NONE);
        colname.setText("Name");
        colname.setWidth(80);
        TableColumn coltime = new TableColumn(candidatetable, SWT.NONE);
        coltime.setText("time");
        coltime.setWidth(40);
        TableColumn colresult = new TableColumn(candidatetable, SWT.NONE);
        colresult.setText("result");
        colresult.setWidth(80);
        candidatetable.setHeaderVisible(true);
        candidatetable.setLayoutData(new GridData(GridData.FILL_BOTH));

        runtests = new Button(candidategroup, SWT.PUSH);
        runtests.setText("Run");
    }

	@Override
	public void setFocus() {
	}
	public void refreshData(){
        regressionlist.removeAll();
        // No row is selected after the reload, so no candidates are shown either.
        candidatetable.removeAll();
        DatabaseManager dbmg = Activator.getDatabasemanager();
        System.out.println("DOES PROJECT EXISTS? "+dbmg.databaseExists(Activator.getCurrentproject()));
        if (dbmg.databaseExists(Activator.getCurrentproject())){
            Database db =dbmg.getDatabase(Activator.getCurrentproject());
            for (RegressionTest t : db.getAllRegressionTests()){
                // The '|' separator is what the selection and Run listeners split on to get the id
                // back; "7| Smoke" yields 7.
                regressionlist.add(t.getId()+"| "+t.getName());
            }
        }
    }

    public void registerListeners(Composite parent){
        regressionlist.addListener(SWT.Selection, e -> {
             if (regressionlist.getSelection()==null || regressionlist.getSelection().length==0) return;
             System.out.println(regressionlist.getSelection()[0]);
             String selected = regressionlist.getSelection()[0];
             System.out.println(selected);
             // split takes a regex, hence the escaped '|'; the text before it must be digits only,
             // or parseInt throws.
             int selectedid=Integer.parseInt(selected.split("\\|")[0]);
             // The rows are rebuilt from the database on each selection, so any results shown from
             // an earlier Run are replaced by what was stored.
             candidatetable.removeAll();
             DatabaseManager dbmg = Activator.getDatabasemanager();
             if (dbmg.databaseExists(Activator.getCurrentproject())){
                 Database db = dbmg.getDatabase(Activator.getCurrentproject());
                 RegressionTest regression = db.getRegressionTest(selectedid);
                 for (Candidate c : regression.getCandidates()){
                     System.out.println(c.getName());
                     TableItem item1 = new TableItem(candidatetable, SWT.NONE);
                     item1.setText(new String[]{c.getName(),String.valueOf(c.getTime()),c.getStatus()});
                     // Display.getCurrent is the display of the UI thread, where this listener
                     // runs. System colors belong to the display and are not disposed here.
                     Display display = Display.getCurrent();
                     // Green for success, blue for not run yet, and red for anything else.
                     if (c.isSuccess()){
                         item1.setForeground(display.getSystemColor(SWT.COLOR_GREEN));
                     }
                     else {
                         Color color;
                         if (c.isNotRunnedYet()){
                             color =display.getSystemColor(SWT.COLOR_BLUE);
                         }
                         else color =display.getSystemColor(SWT.COLOR_RED);
                         item1.setForeground(color);
                     }
                 }
             }
        });

        runtests.addListener(SWT.Selection, e -> {
           // The results are stored under the selected row's id, so Run needs a selected row.
           if (regressionlist.getSelectionCount() == 0) return;
           java.util.List<String> tests = new ArrayList<String>();
           // Every row is run, not only the selected ones; column 0 holds the candidate name.
           for (TableItem i :candidatetable.getItems()){
                tests.add(i.getText(0));
                System.out.println("x"+i.getText(0));
           }
           HashMap<String,TestRunResult> results =RunManager.runTests(tests);
           // null: the tests could not be run, and the rows keep what they show.
           if (results == null) return;
           System.out.println(results.containsKey("ta003"));
           // Rows with no entry in the map keep their former text and color.
           for (TableItem i :candidatetable.getItems()){
               String coltestname = i.getText(0);
               System.out.println("i text "+coltestname);
               if (results.containsKey(coltestname)){
                   System.out.println("contains "+coltestname);
                   Display display = Display.getCurrent();
                   TestRunResult r = results.get(coltestname);
                   if (r.isSuccess()){
                       i.setForeground(display.getSystemColor(SWT.COLOR_GREEN));
                   }
                   else {
                       i.setForeground(display.getSystemColor(SWT.COLOR_RED));
                       System.out.println("error that caused "+coltestname+" to fail "+r.getErrorMessage());
                   }
                   // The status is rewritten as "Success" or "Fail", which may differ from the
                   // status wording loaded from the database.
                   i.setText(new String[]{coltestname,String.valueOf(r.getTime()),(r.isSuccess() ? "Success" : "Fail")});
               }
           }
           // The id comes from the regression row that is still selected, so the results go to
           // that test.
           int regressionid = Integer.parseInt(regressionlist.getSelection()[0].split("\\|")[0]);
           System.out.println(regressionid);
           DatabaseManager dbmg = Activator.getDatabasemanager();
           System.out.println("DOES PROJECT EXISTS? "+dbmg.databaseExists(Activator.getCurrentproject()));
           if (dbmg.databaseExists(Activator.getCurrentproject())){
               Database db =dbmg.getDatabase(Activator.getCurrentproject());
               // The whole map is passed, including any entries whose names match no row.
               db.setCandidates(regressionid,results);
           }
        });
    }
    /**
     * Empties both widgets without reading the database, unlike refreshData, which reloads the
     * list.
     */
    public void removeAllLoadedBlocks(){
        this.regressionlist.removeAll();
        this.candidatetable.removeAll();
    }
}
