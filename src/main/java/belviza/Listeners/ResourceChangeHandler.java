/*
 * Forwards each workspace post-change delta to a new DeltaHandler visitor. Other event types are
 * ignored, and a CoreException from the walk is only printed.
 */
package belviza.Listeners;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.runtime.CoreException;

public class ResourceChangeHandler implements IResourceChangeListener {
	public void resourceChanged(IResourceChangeEvent event) {
		try {
			switch (event.getType()) {

			case IResourceChangeEvent.POST_CHANGE:
				System.out.println("Resources have changed.");
				event.getDelta().accept(new DeltaHandler());
				break;
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
