/*
 * Lets the user pick a data source kind from a combo, then shows either a file path chooser or a
 * name combo for that kind, and turns the choices into a Url. The type combo lists the keys of
 * sourceOptions, narrowed by allowedTypes. Choosing a type runs rebuildDetails through
 * RefreshOnSelectListener, which disposes the old detail widget and builds a new one. Every
 * rebuild, and every edit in the detail widget, runs changeListener so the owner can read buildUrl
 * again.
 */
package com.raldefen.realfire.internal.dataload.ui.datasource;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSourceType;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.dataloader.common.model.Url;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.FileChooserOptions;
import com.raldefen.realfire.internal.common.widgets.FilePathChooser;
import com.raldefen.realfire.internal.common.widgets.OpenSaveMode;
import com.raldefen.realfire.internal.common.widgets.PathTarget;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DataSourcePanel extends Composite {

	private StepSourceMode mode;
	/**
	 * Maps each source kind to the names offered in the name combo; its key set also decides which
	 * kinds the type combo offers.
	 */
	private Map<DataSourceType, List<String>> sourceOptions;
	private OptionCombo typeCombo;
	private OptionCombo nameCombo;
	private FilePathChooser fileChooser;
	private Composite detailsContainer;
	/**
	 * Starting Url text used to preselect widgets; buildUrl overwrites it with the current
	 * selection, so a later rebuild restores from the last built value.
	 */
	private String url;
	private Runnable changeListener;
	private Consumer<StatusMessage> messageConsumer;
	/**
	 * An empty list means no narrowing, so every key of sourceOptions is offered.
	 */
	private List<DataSourceType> allowedTypes;
	private PathTarget fileSelectionMode;
	private List<Pair<String, String>> extraOptions;

	public DataSourcePanel(Composite parent, StepSourceMode mode, String url,
			Map<DataSourceType, List<String>> sourceOptions,
			List<DataSourceType> allowedTypes, PathTarget fileSelectionMode,
			List<Pair<String, String>> extraOptions, Runnable changeListener,
			Consumer<StatusMessage> messageConsumer) {
		super(parent, SWT.NONE);
		this.mode = mode;
		this.url = url;
		this.fileSelectionMode = fileSelectionMode;
		this.extraOptions = extraOptions;
		this.allowedTypes = Utils.nonNullList(allowedTypes);
		this.sourceOptions = Dtils.initMap(sourceOptions);
		this.changeListener = changeListener;
		this.messageConsumer = messageConsumer;
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);

		// Combo keys are enum constant names and labels come from getLabel; the first available
		// type is preselected, or nothing when no type is available.
		typeCombo = new OptionCombo(this, typeLabels(), firstTypeName());
		typeCombo.addSelectionListener(new RefreshOnSelectListener(this));

		detailsContainer = new Composite(this, SWT.NONE);
		detailsContainer.setLayout(new GridLayout(1, false));
		detailsContainer.setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		// applyUrl rebuilds only when a url was given; the rebuild after it builds the details for
		// the preselected type either way.
		applyUrl();
		rebuildDetails();
	}

	private void applyUrl() {
		if (url != null) {
			Url parsedUrl = new Url(url);
			// The parsed type text must match a combo key, meaning a DataSourceType constant name,
			// because getSourceType reads it back with valueOf.
			typeCombo.setText(parsedUrl.getType());
			rebuildDetails();
			notifyChanged();
		}
	}

	private String firstTypeName() {
		List<DataSourceType> types = availableTypes();
		// The first type in the key-set order of sourceOptions, so which type is preselected
		// depends on that map's iteration order.
		return types.isEmpty() ? null : types.get(0).toString();
	}

	private Map<String, String> typeLabels() {
		return availableTypes().stream()
				.collect(Collectors.toMap(DataSourceType::toString,
						DataSourceType::getLabel));
	}

	private List<DataSourceType> availableTypes() {
		return sourceOptions.keySet().stream()
				.filter(t -> allowedTypes.isEmpty() || allowedTypes.contains(t))
				.collect(Collectors.toList());
	}

	private Map<String, String> valuesForType() {
		// Each name is both key and label. The type comes from the combo, whose entries are keys
		// of sourceOptions, so the lookup finds a list; a name listed twice makes toMap throw
		// IllegalStateException.
		return this.sourceOptions.get(getSourceType()).stream().collect(
				Collectors.toMap(option -> option, option -> option));
	}

	final void rebuildDetails() {
		// Both references are cleared so that after a rebuild only the widget for the current type
		// is set; getValue, isComplete and buildUrl read whichever one matches the type.
		Utils.disposeChildren(detailsContainer);
		fileChooser = null;
		nameCombo = null;

		DataSourceType type = getSourceType();
		if (type == null) {
			return;
		}

		// A blank url leaves nothing to restore, so the new widget starts empty.
		Url parsedUrl = StringUtils.isNotBlank(url) ? new Url(url) : null;

		if (type.isFile()) {
			// Input steps get an open dialog and output steps a save dialog; extraOptions become
			// the chooser's extension filters.
			fileChooser = new FilePathChooser(detailsContainer,
					new FileChooserOptions()
						.setSelectionMode(fileSelectionMode)
						.setDialogMode(mode.isInput() ? OpenSaveMode.open
								: OpenSaveMode.save)
						.setExtensionFilters(extraOptions));

			fileChooser.setValue(null);
			fileChooser.setReadOnly(false);
			fileChooser.setLayoutData(
					new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			fileChooser.onChange(value -> notifyChanged());
			if (parsedUrl != null && StringUtils.isNotBlank(parsedUrl.getPath())) {
				fileChooser.setValue(parsedUrl.getPath());
			}
		} else {
			DataSourceType selectedType = getSourceType();
			List<String> selectedTypes = sourceOptions.get(selectedType);
			nameCombo = new OptionCombo(detailsContainer,
					valuesForType(), null);
			nameCombo.setLayoutData(
					new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			nameCombo.addSelectionListener(new NotifyOnSelectListener(this));

			if (parsedUrl != null && StringUtils.isNotBlank(parsedUrl.getName())) {
				nameCombo.setText(parsedUrl.getName());
			}
		}
		// Every rebuild notifies the listener, including those run during construction, so the
		// owner sees the initial selection too.
		notifyChanged();
		detailsContainer.layout();
	}

	final void notifyChanged() {
		if (changeListener != null) {
			changeListener.run();
		}
	}

	public Url buildUrl() {
		DataSourceType type = getSourceType();
		if (type == null) {
			return null;
		}
		if (type == DataSourceType.file) {
			url = "file://" + Dtils
					.emptyIfNull(fileChooser.getPath());
		} else {
			url = type.toString() + ":" + Dtils
					.emptyIfNull(nameCombo == null ? null : nameCombo.getText());
		}
		return new Url(url);
	}

	/**
	 * The empty body turns off SWT's subclass check for this class.
	 */
	@Override
	protected void checkSubclass() {

	}

	/**
	 * Non-blank combo text is passed to valueOf, which throws IllegalArgumentException for
	 * anything that is not a constant name.
	 */
	public DataSourceType getSourceType() {
		return StringUtils.isBlank(typeCombo.getText()) ? null
				: DataSourceType.valueOf(typeCombo.getText());
	}

	/**
	 * Reads the detail widget that rebuildDetails built for the current type.
	 */
	public String getValue() {
		if (isFileSource()) {
			return fileChooser.getPath();
		} else {
			return nameCombo.getText();
		}
	}

	private boolean isFileSource() {
		if (getSourceType() == DataSourceType.file) {
			return true;
		}
		return false;
	}

	@Override
	public boolean setFocus() {
		// After a rebuild only the widget for the current type exists, so at most one of these
		// takes focus; the method returns true regardless.
		if (!Utils.isDisposed2(fileChooser)) {
			fileChooser.setFocus();
		}
		if (!Utils.isDisposed2(nameCombo)) {
			nameCombo.setFocus();
		}
		return true;
	}

	/**
	 * Complete means a type is chosen and the detail value for that type, either a path or a name,
	 * is non-blank.
	 */
	public boolean isComplete() {
		if (StringUtils.isNotBlank(typeCombo.getText())
				&& (isFileSource() ? StringUtils.isNotBlank(fileChooser.getPath())
						: StringUtils.isNotBlank(nameCombo.getText()))) {
			return true;
		}
		return false;
	}
}
