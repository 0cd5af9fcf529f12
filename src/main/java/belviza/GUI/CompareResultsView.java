/*
 * Shows a list of text comparisons and, for the selected one, both texts side by side with line
 * numbers and colored line backgrounds. setInputs replaces the whole comparison set, builds one
 * Comparator per input and rebuilds the list. Selecting a row reads its position back from the row
 * text, finds the input at that position in insertion order, and paints the inserts, changes and
 * deletes from its Comparator. The widgets must exist, so createPartControl has to run before
 * setInputs or refreshData. The three Colors are created with the widgets and released in dispose.
 */
package belviza.GUI;

import difflib.Chunk;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.part.ViewPart;

import belviza.Compare.Comparator;
import belviza.Compare.CompareInput;
import belviza.Utils.IOUtils;

public class CompareResultsView extends ViewPart {
    List list;
    Label lblCompText1;
    Label lblCompText2;
    StyledText styledText;
    StyledText styledText_1;
    Color orange;
    Color red;
    Color green;

    /**
     * Insertion order is kept so that row i of the list and position i of the key set name the
     * same input. Inputs that are equal as keys share one entry: the later Comparator replaces the
     * earlier one and the first position is kept, so the list gets one row fewer.
     */
    LinkedHashMap<CompareInput,Comparator> inputs = new LinkedHashMap<CompareInput,Comparator>();

    public void setInputs(java.util.List<CompareInput> input){
        inputs.clear();
        for (CompareInput inp : input){
            // Each Comparator is built once here from the two texts and reused on every later
            // selection of that row.
            inputs.put(inp,new Comparator(inp.getFirstinputtext(),inp.getSecondinputtext()));
        }
        refreshData();
    }

	public CompareResultsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
        makeWidgets(parent);
        registerListeners(parent);
	}

    private void registerListeners(Composite parent){
        list.addListener(SWT.Selection, e -> {
            if (list.getSelection()==null || list.getSelection().length==0) return;
            System.out.println(list.getSelection()[0]);
            String selected = list.getSelection()[0];
            System.out.println(selected);
            // Rows read "<index> : <name>", as written by refreshData; for "2 : foo" the part
            // before the first ':' gives 2, which is a position in inputs and not an id stored in
            // the input.
            int selectedid=Integer.parseInt(IOUtils.stripSpaces(selected).split(":")[0]);
            CompareInput inp = getIndexAt(selectedid);
            // A position past the end gives null, and the click changes nothing.
            if (inp == null ) return;
            Comparator comparator = inputs.get(inp);
            lblCompText1.setText(inp.getFirstname());
            lblCompText2.setText(inp.getSecondname());
            styledText.setText(inp.getFirstinputtext());
            styledText_1.setText(inp.getSecondinputtext());
            // Backgrounds are applied after setText, on the new text. Changes are painted after
            // inserts, so a line in both ends up orange. Inserts and changes go on the right pane
            // and deletes on the left, and each chunk's position and line count must fall inside
            // that pane's lines.
            try {
            	for (Chunk c : comparator.getInsertsFromOriginal()){
            		styledText_1.setLineBackground(c.getPosition(),c.getLines().size(),green);
            	}
            	for (Chunk c : comparator.getChangesFromOriginal()){
            		styledText_1.setLineBackground(c.getPosition(),c.getLines().size(),orange);
            	}
            	for (Chunk c : comparator.getDeletesFromOriginal()){
            		styledText.setLineBackground(c.getPosition(),c.getLines().size(),red);
            	}
            } catch (IOException e1) {
                // An IOException stops the painting where it occurred; the texts and labels
                // already set stay as they are.
                e1.printStackTrace();
            }
        });
    }

	private void makeWidgets(Composite parent){
        // These Colors are owned by this view and are released in dispose.
        orange = new Color(parent.getDisplay(),255,127,0);
        green = new Color(parent.getDisplay(),124,252,0);
        red   = new Color(parent.getDisplay(),255,0,0);

        // Five columns: the result list takes one, and the comparison group spans the other four.
        parent.setLayout(new GridLayout(5, false));
        //
        // LISTE DES RESULTATS    ---------------------------
        //
	    Group grpResultList = new Group(parent, SWT.NONE);
        grpResultList.setText("Result List :");
        grpResultList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        grpResultList.setLayout(new GridLayout(1, false));

        list = new List(grpResultList, SWT.BORDER);
        list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        //
        // COMPARAISON DES TEXTES ---------------------------
        //
	    Group grpComparisonResult = new Group(parent, SWT.NONE);
	    grpComparisonResult.setText("Comparison Result :");
	    // Three columns: left label, an empty filler label and right label on the first row; left
	    // text, the arrow button and right text on the second.
	    grpComparisonResult.setLayout(new GridLayout(3, false));
	    grpComparisonResult.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,false,4,1));

	    lblCompText1 = new Label(grpComparisonResult,SWT.NONE);
	    lblCompText1.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));

	    new Label(grpComparisonResult,SWT.NONE);

	    lblCompText2 = new Label(grpComparisonResult,SWT.NONE);
	    lblCompText2.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));

        styledText = new StyledText(grpComparisonResult, SWT.BORDER);
	    styledText.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
        // Each line gets a number bullet whose index is that line's own index, which gives a
        // line-number gutter; the right pane uses the same body on its own widget.
        styledText.addLineStyleListener(new LineStyleListener() {
            @Override
            public void lineGetStyle(LineStyleEvent e) {
                // Set the line number
                e.bulletIndex = styledText.getLineAtOffset(e.lineOffset);

                // Set the style, 12 pixles wide for each digit
                StyleRange style = new StyleRange();
                style.foreground = Display.getDefault().getSystemColor(
                        SWT.COLOR_GRAY);
                // For 250 lines, lineCount+1 is "251", which has 3 digits and so gives a gutter 36
                // pixels wide.
                style.metrics = new GlyphMetrics(0, 0, Integer
                        .toString(styledText.getLineCount() + 1).length() * 12);
                e.bullet = new Bullet(ST.BULLET_NUMBER, style);
            }
        });

		Button button = new Button(grpComparisonResult, SWT.NONE);
		button.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,false,true,1,1));
		button.setText("->");

		styledText_1 = new StyledText(grpComparisonResult, SWT.BORDER);
		styledText_1.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,1,1));
		styledText_1.setBounds(0, 0, 75, 19);
		styledText_1.addLineStyleListener(new LineStyleListener() {
            @Override
            public void lineGetStyle(LineStyleEvent e) {
                // Set the line number
                e.bulletIndex = styledText_1.getLineAtOffset(e.lineOffset);

                // Set the style, 12 pixles wide for each digit
                StyleRange style = new StyleRange();
                style.foreground = Display.getDefault().getSystemColor(
                        SWT.COLOR_GRAY);
                style.metrics = new GlyphMetrics(0, 0, Integer
                        .toString(styledText_1.getLineCount() + 1).length() * 12);
                e.bullet = new Bullet(ST.BULLET_NUMBER, style);
            }
        });

        // These five cells complete a second row of the parent's five-column grid, below the two
        // groups.
        new Label(parent,SWT.NONE);
        new Label(parent,SWT.NONE);
        Label label = new Label(parent, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));

        Label label_1 = new Label(parent, SWT.NONE);
        label_1.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));

        Label label_2 = new Label(parent, SWT.NONE);
        label_2.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,1,1));
	}

	@Override
	public void setFocus() {
	}

	public void refreshData() {
        // Both texts are emptied, but the two name labels keep the last selection's names until
        // another row is selected.
        list.removeAll();
        styledText.setText("");
        styledText_1.setText("");
        for (int i=0;i<inputs.size();i++){
        	
        	// getIndexAt walks the keys from the start for each row, so building the list takes
        	// time quadratic in the number of inputs.
        	list.add(i+" : "+getIndexAt(i).getName());
        }
    }

    /**
     * Returns the key at position id in insertion order, or null when id is negative or not less
     * than the map size.
     */
    private CompareInput getIndexAt(int id) {
        Iterator<CompareInput> iterator = inputs.keySet().iterator();
        int n = 0;
        while (iterator.hasNext()) {
            CompareInput entry = iterator.next();
            if (n == id) {
                return entry;
            }
            n++;
        }
        return null;
    }

    @Override
    public void dispose() {
        // The Colors are released before the part itself and are not used after this.
        orange.dispose();
        green.dispose();
        red.dispose();
        super.dispose();
    }
}
