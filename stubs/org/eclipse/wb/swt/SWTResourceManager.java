package org.eclipse.wb.swt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the SWTResourceManager helper that WindowBuilder generates into projects (no
 * registry serves it): only getImage(Class, String), which loads the image from the class's
 * resource and keeps it for the next call.
 */
public class SWTResourceManager {

	private static Map<String, Image> images = new HashMap<String, Image>();

	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = images.get(key);
		if (image == null) {
			try (InputStream stream = clazz.getResourceAsStream(path)) {
				image = new Image(Display.getCurrent(), stream);
			} catch (Exception e) {
				return null;
			}
			images.put(key, image);
		}
		return image;
	}
}
