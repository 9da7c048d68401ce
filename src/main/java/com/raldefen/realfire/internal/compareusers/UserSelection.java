/*
 * Holds the current pick of users and pushes each new list to all listeners. Picks come from a
 * UserSelectionDialog seeded with the current list: for the active connection through
 * showDialog(), or for any open connection through the menu. The menu's clear item sets an empty
 * list.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.bulkassigner.UserSelectionDialog;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The users picked for comparison, across connections. The button picks from the active
 * connection; its menu from any connection or clears the pick. Listeners get every new pick.
 */
public class UserSelection implements Consumer<MenuBuilder> {
	private List<UserRecord> users = new ArrayList<>();
	private List<Consumer<List<UserRecord>>> listeners = new ArrayList<>();

	public void addSelectionListener(Consumer<List<UserRecord>> listener) {
		listeners.add(listener);
	}

	public void setUsers(List<UserRecord> users) {
		// The copy keeps later changes to the caller's list out of the pick; every listener
		// receives this same copy.
		this.users = new ArrayList<>(users);
		listeners.forEach(l -> l.accept(this.users));
	}

	public void showDialog() {
		SalesforceConnection conn = ConnectionService.INSTANCE.getActiveConnection();
		if (conn == null) {
			Utils.showError("No Connection", "Please open or select a connection and try again");
			return;
		}
		showDialog(conn);
	}

	private void showDialog(SalesforceConnection conn) {
		UserSelectionDialog dlg = new UserSelectionDialog(Utils.getModalShell(), conn, users);
		// Only a zero return code replaces the pick and notifies listeners; any other code leaves
		// everything as it was.
		if (Utils.isZero(dlg.open()))
			setUsers(dlg.getSelectedUsers());
	}

	@Override
	public void accept(MenuBuilder menu) {
		// One menu item per connection, each opening the dialog for that connection.
		for (SalesforceConnection conn : ConnectionService.INSTANCE.getConnections())
			menu.addItem("From " + conn.getName(), () -> showDialog(conn));
		menu.addSeparator();
		menu.addItem("Clear Selection", () -> setUsers(new ArrayList<>()));
	}
}
