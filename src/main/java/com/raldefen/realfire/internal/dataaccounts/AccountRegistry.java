/*
 * Keeps the list of data accounts as one JSON file that every call reads again from the workspace,
 * so nothing is cached between calls. Each change reads the full list, modifies it and writes it
 * all back while holding the instance lock. This keeps the check, read and write of one change
 * together.
 */
package com.raldefen.realfire.internal.dataaccounts;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.dataloader.common.model.DataAccount;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The data accounts (Google accounts used by data loads and exports), kept in the settings
 * directory. Names are unique, ignoring case.
 */
public class AccountRegistry {

	public static final AccountRegistry instance = new AccountRegistry();

	private WorkspaceManager workspace = WorkspaceManager.instance;

	private AccountRegistry() {
	}

	public synchronized List<DataAccount> getAll() {
		return workspace.readJsonList(workspace.getDataAccountsPath(), DataAccount.class);
	}

	/**
	 * Null when no account has the name.
	 */
	public DataAccount findByName(String name) {
		// Names are compared ignoring case, and entries without a name are skipped.
		return getAll().stream().filter(a -> a.getName() != null && a.getName().equalsIgnoreCase(name)).findFirst()
				.orElse(null);
	}

	public synchronized void add(DataAccount account) {
		// Makes names unique ignoring case, so "Sales" is rejected when "sales" already exists.
		if (findByName(account.getName()) != null) {
			throw new BusinessException("A Data Account named [" + account.getName() + "] already exists");
		}
		List<DataAccount> accounts = getAll();
		accounts.add(account);
		save(accounts);
	}

	/**
	 * Replaces the stored account of the same id.
	 */
	public synchronized void update(DataAccount account) {
		// Matches on id; when no stored account has that id, the same list is written back
		// unchanged.
		List<DataAccount> accounts = getAll().stream().map(a -> a.getId().equals(account.getId()) ? account : a)
				.collect(Collectors.toList());
		save(accounts);
	}

	public synchronized void delete(List<DataAccount> deleted) {
		List<String> ids = deleted.stream().map(DataAccount::getId).collect(Collectors.toList());
		save(getAll().stream().filter(a -> !ids.contains(a.getId())).collect(Collectors.toList()));
		// Removes the accounts from the file first, then clears the stored Google credentials for
		// each deleted account's id.
		deleted.forEach(a -> GoogleAuthService.instance.clearCredentials(a.getId()));
	}

	private void save(List<DataAccount> accounts) {
		workspace.writeJson(workspace.getDataAccountsPath(), accounts);
	}
}
