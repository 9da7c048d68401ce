/*
 * Two-column SWT form for a metadata search: each row pairs a HelpLabel with its control, and
 * every control is prefilled from MetadataSearchHelper's last request. getRequest reads the
 * controls back into a new MetadataSearchRequest. List fields are shown joined by ", " and read
 * back by splitting on commas, so a request survives the round trip through the form. isValid lets
 * callers require a search text.
 */
package com.raldefen.realfire.internal.metadata.search;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.HelpLabel;
import com.raldefen.realfire.internal.common.widgets.HistoryCombo;
import com.raldefen.realfire.internal.common.widgets.TrimmedTextField;
import com.raldefen.realfire.internal.metadata.search.model.MetadataSearchRequest;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Form of the metadata search page, filled from the last request. Connections, folders and file
 * name patterns are comma separated.
 */
public class MetadataSearchWidget extends Composite {

	private HistoryCombo searchText;
	private TrimmedTextField replaceText;
	private Button caseSensitive;
	private Button regex;
	private TrimmedTextField connections;
	private TrimmedTextField folders;
	private TrimmedTextField fileNames;

	public MetadataSearchWidget(Composite parent) {
		super(parent, SWT.NONE);
		// The parent gets a one-column grid so this composite's fill GridData applies.
		parent.setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		setLayout(new GridLayout(2, false));
		// Read once; later changes to the last request do not reach an open form.
		MetadataSearchRequest last = MetadataSearchHelper.INSTANCE.getLastRequest();

		new HelpLabel(this, "Search Text", "The text or regular expression to look for");
		searchText = new HistoryCombo(this, "metadata-search", null);
		searchText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		searchText.setText(Dtils.emptyIfNull(last.getSearchText()));

		new HelpLabel(this, "Replace With", "Used by Replace only");
		replaceText = field(last.getReplaceText());

		// An empty label still fills the first grid cell, keeping the options row in the second
		// column.
		new HelpLabel(this, "Options", "");
		Composite options = new Composite(this, SWT.NONE);
		options.setLayout(new GridLayout(2, false));
		caseSensitive = new Button(options, SWT.CHECK);
		caseSensitive.setText("Case sensitive");
		caseSensitive.setSelection(last.isCaseSensitive());
		regex = new Button(options, SWT.CHECK);
		regex.setText("Regular expression");
		regex.setSelection(last.isRegex());

		new HelpLabel(this, "Connections", "Connection names; empty searches all connections");
		connections = field(join(last.getConnections()));
		new HelpLabel(this, "Folders", "Folders under metadata, e.g. classes; empty searches all folders");
		folders = field(join(last.getFolders()));
		new HelpLabel(this, "File Names", "File name patterns, e.g. *.cls; empty searches all files");
		fileNames = field(join(last.getFileNames()));
	}

	private TrimmedTextField field(String value) {
		TrimmedTextField field = new TrimmedTextField(this);
		field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		field.setText(Dtils.emptyIfNull(value));
		return field;
	}

	/**
	 * Null gives "", and [classes, pages] gives "classes, pages".
	 */
	private static String join(List<String> values) {
		return values == null ? "" : String.join(", ", values);
	}

	/**
	 * " classes , ,pages" gives [classes, pages]; empty text gives an empty list, which the helper
	 * takes as "all".
	 */
	private static List<String> split(String text) {
		return Arrays.stream(Dtils.emptyIfNull(text).split(",")).map(String::trim).filter(Dtils::isNotBlank)
				.collect(Collectors.toList());
	}

	public boolean isValid() {
		return Dtils.isNotBlank(searchText.getText());
	}

	/**
	 * A new request on each call; the replace text is read even when only searching.
	 */
	public MetadataSearchRequest getRequest() {
		return new MetadataSearchRequest().setSearchText(searchText.getText()).setReplaceText(replaceText.getText())
				.setCaseSensitive(caseSensitive.getSelection()).setRegex(regex.getSelection())
				.setConnections(split(connections.getText())).setFolders(split(folders.getText()))
				.setFileNames(split(fileNames.getText()));
	}

	@Override
	public boolean setFocus() {
		// Focus goes to the search text, the one field isValid requires.
		return searchText.setFocus();
	}
}
