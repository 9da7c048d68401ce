/*
 * A fluent wrapper around a JFace menu manager for adding actions, separators, check items and
 * submenus. Each submenu is a new MenuBuilder over its own MenuManager. It is added to this
 * builder as a contribution and then returned, so the caller can fill it directly or through a
 * configurator callback. lastWasSeparator drops a separator that follows another one through
 * addContribution. Many methods are aliases that forward to addItem, addCheckAction or
 * addConfiguredMenu.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;

public class MenuBuilder {
	private IMenuManager manager;
	private boolean lastWasSeparator = false;
	private Menu menu;

	public MenuBuilder(String text, String imageId) {
		// Creates a standalone builder with its own MenuManager, using the image descriptor found
		// for imageId.
		this(new MenuManager(text, UIResources.getImageDescriptor(imageId), null));
	}

	public MenuBuilder(IMenuManager manager) {
		this(manager, null);
	}

	public MenuBuilder(IMenuManager manager, Menu menu) {
		this.manager = manager;
		this.menu = menu;
	}
	
	public void addNoOpItem(String text) {
		// The item does nothing when chosen.
		addAction(Utils.createAction(text, () -> {}));
	}

	public void addItem(String text, Runnable runnable) {
		addAction(Utils.createAction(text, runnable));
	}

	public void addLicensedItem(String text, Runnable runnable) {
		// Adds the item only when the license reports licensed; otherwise the call does nothing
		// and gives no sign of it.
		if (LicenseFeatures.INSTANCE.isLicensed())
			addAction(Utils.createAction(text, runnable));
	}

	public void addFeatureItem(String text, Runnable runnable) {
		// Uses the same licensed check as addLicensedItem.
		if (LicenseFeatures.INSTANCE.isLicensed())
			addAction(Utils.createAction(text, runnable));
	}

	public void addRestrictedItem(String text, Runnable runnable) {
		// Uses the same licensed check as addLicensedItem.
		if (LicenseFeatures.INSTANCE.isLicensed())
			addAction(Utils.createAction(text, runnable));
	}

	public void addItemWithImage(String text, String imageId, Runnable runnable) {
		addAction(Utils.createImageAction(text, imageId, runnable));
	}

	public void addSeparator() {
		// Adds straight to the manager without going through addContribution, so it leaves
		// lastWasSeparator unchanged and is not checked for duplicates.
		manager.add(new Separator());
	}

	public void addAction(IAction action) {
		manager.add(action);
		// Any entry that is not a separator resets the flag, so the next separator is allowed.
		lastWasSeparator = false;
	}

	public void addContribution(IContributionItem item) {
		// avoid adding consecutive separators
		if (item instanceof Separator) {
			if (!lastWasSeparator) {
				lastWasSeparator = true;
				manager.add(item);
			}
		} else {
			lastWasSeparator = false;
			manager.add(item);
		}

	}

	public IMenuManager getManager() {
		return manager;
	}

	public void addSubMenu(MenuBuilder menu) {
		// Goes through addContribution, so the separator flag is reset.
		addContribution(menu.getManager());
	}

	public MenuBuilder addMenu(String text) {
		// Passes a null image id and no configurator.
		return addConfiguredMenu(text, null, null);
	}

	public MenuBuilder addMenuWithImage(String text, String imageId) {
		MenuBuilder sub = new MenuBuilder(new MenuManager(text, UIResources.getImageDescriptor(imageId), null));
		addContribution(sub.getManager());
		return sub;
	}

	public MenuBuilder addConfiguredMenu(String text, String imageId, Consumer<MenuBuilder> configurator) {
		// The submenu is attached before the configurator runs, so it keeps its position even if
		// the configurator adds nothing.
		MenuBuilder sub = addMenuWithImage(text, imageId);
		if (configurator != null)
			configurator.accept(sub);
		return sub;
		
	}
	
	public void addCheckAction(String text, boolean checked, Consumer<Boolean> consumer) {
		// the callback needs the created action, so it is bound after creation
		AtomicReference<Runnable> ref = new AtomicReference<>(); 
		Action action = Utils.createStyledAction(text, IAction.AS_CHECK_BOX, () -> ref.get().run());
		action.setChecked(checked);
		addAction(action);
		ref.set(()->consumer.accept(action.isChecked()));
	}

	public MenuBuilder addNamedMenu(String text, Consumer<MenuBuilder> configurer) {
		return addConfiguredMenu(text, null, configurer);
	}

	public boolean addPreferenceCheck(String title, String prefKey, Consumer<Boolean> checkStateUpdated) {
		// Writes the preference first, then runs the callback with the new value.
		addCheckAction(title, Preferences.getBoolean(prefKey), (b)->{
			Preferences.setBoolean(prefKey, b);
			checkStateUpdated.accept(b);
		});
		// Reads the preference again here, which gives the same value as the initial checked
		// state.
		return Preferences.getBoolean(prefKey);
	}

	public void add(IAction action) {
		addAction(action);
	}

	public void add(IContributionItem item) {
		addContribution(item);
	}

	public void add(String text, Runnable runnable) {
		addItem(text, runnable);
	}

	public void addWithIcon(String text, String imageId, Runnable runnable) {
		addItemWithImage(text, imageId, runnable);
	}

	/**
	 * A disabled item that only shows its text.
	 */
	public void addLabel(String text) {
		IAction action = Utils.createAction(text, () -> {});
		action.setEnabled(false);
		addAction(action);
	}

	public void addCheck(String text, boolean checked, Consumer<Boolean> consumer) {
		addCheckAction(text, checked, consumer);
	}

	public void addCheckItem(String text, boolean checked, Consumer<Boolean> consumer) {
		addCheckAction(text, checked, consumer);
	}

	public void addCheckboxItem(String text, boolean checked, Consumer<Boolean> consumer) {
		addCheckAction(text, checked, consumer);
	}

	public boolean addPreferenceCheckItem(String title, String prefKey, Consumer<Boolean> checkStateUpdated) {
		return addPreferenceCheck(title, prefKey, checkStateUpdated);
	}

	public MenuBuilder addSubMenu(String text) {
		return addMenu(text);
	}

	public MenuBuilder addSubMenu(String text, Consumer<MenuBuilder> configurer) {
		return addNamedMenu(text, configurer);
	}

	public MenuBuilder addSubMenu(String text, String imageId, Consumer<MenuBuilder> configurer) {
		return addConfiguredMenu(text, imageId, configurer);
	}

	/**
	 * Despite its name, this overload creates a submenu rather than a plain item.
	 */
	public MenuBuilder addItem(String text, Consumer<MenuBuilder> configurer) {
		return addNamedMenu(text, configurer);
	}

	public MenuBuilder addSubmenu(String text, Consumer<MenuBuilder> configurer) {
		return addNamedMenu(text, configurer);
	}

	public MenuBuilder addImageSubMenu(String text, String imageId, Consumer<MenuBuilder> configurer) {
		return addConfiguredMenu(text, imageId, configurer);
	}

	public IMenuManager build() {
		// Returns the same manager as getManager; nothing is finalized.
		return manager;
	}

}
