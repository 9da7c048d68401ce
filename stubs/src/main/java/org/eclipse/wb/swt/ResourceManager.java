// Stand-in for WindowBuilder's org.eclipse.wb.swt.ResourceManager, which no registry serves;
// written from its callers. Images are loaded from a bundle's entries and cached, as are the images
// made by decorating one image with another in a corner.
package org.eclipse.wb.swt;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;

public class ResourceManager extends SWTResourceManager {
	private static final int TOP_LEFT = 1;
	private static final int BOTTOM_RIGHT = 4;

	private static final Map<String, Image> pluginImages = new HashMap<>();
	private static final Map<List<Object>, Image> decoratedImages = new HashMap<>();

	/** Null when the bundle or the entry is missing. */
	public static synchronized Image getPluginImage(String symbolicName, String path) {
		String key = symbolicName + '/' + path;
		Image image = pluginImages.get(key);
		if (image == null) {
			ImageDescriptor descriptor = getPluginImageDescriptor(symbolicName, path);
			if (descriptor == null) {
				return null;
			}
			image = descriptor.createImage(false);
			if (image != null) {
				pluginImages.put(key, image);
			}
		}
		return image;
	}

	/** Null when the bundle or the entry is missing. */
	public static ImageDescriptor getPluginImageDescriptor(String symbolicName, String path) {
		Bundle bundle = Platform.getBundle(symbolicName);
		URL url = bundle == null ? null : bundle.getEntry(path);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}

	/**
	 * The base image with the decorator drawn in a corner: 1 top left, 2 top right, 3 bottom left,
	 * 4 bottom right; other values take the bottom right.
	 */
	public static synchronized Image decorateImage(Image baseImage, Image decorator, int corner) {
		if (baseImage == null || decorator == null) {
			return baseImage;
		}
		int quadrant = corner >= TOP_LEFT && corner <= BOTTOM_RIGHT ? corner - 1 : BOTTOM_RIGHT - 1;
		return decoratedImages.computeIfAbsent(Arrays.asList(baseImage, decorator, quadrant),
				k -> new DecorationOverlayIcon(baseImage, ImageDescriptor.createFromImage(decorator), quadrant).createImage());
	}
}
