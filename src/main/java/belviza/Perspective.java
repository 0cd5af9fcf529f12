/*
 * Perspective factory whose initial layout is left as the page provides it.
 */
package belviza;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class Perspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {

	}

}
