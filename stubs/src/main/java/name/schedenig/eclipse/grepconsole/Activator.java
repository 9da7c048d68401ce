// Stand-in for the Grep Console plug-in's Activator, which Maven Central doesn't serve; written from
// its callers. Keeps the plug-in's "what's new" choice in its instance preferences.
package name.schedenig.eclipse.grepconsole;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class Activator {
	public static final String PLUGIN_ID = "name.schedenig.eclipse.grepconsole";
	private static final String SHOW_WHATS_NEW = "showWhatsNewNotice";

	public void setShowWhatsNew(boolean show) {
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(PLUGIN_ID);
		prefs.putBoolean(SHOW_WHATS_NEW, show);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}
}
