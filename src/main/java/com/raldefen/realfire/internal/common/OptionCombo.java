package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.model.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Combo that shows labels and answers keys: options map each key to its label, getText gives the
 * key of the shown label and setText shows the label of a key. An editable combo also takes text
 * that is no label, and gives it back as it is.
 */
public class OptionCombo extends Combo {

	private final Map<String, String> options = new LinkedHashMap<>();
	private final List<Consumer<String>> changeListeners = new ArrayList<>();
	private Predicate<String> changeValidator;
	private String current;

	public OptionCombo(Composite parent, Map<String, String> options, String selected) {
		this(parent, options, selected, false);
	}

	public OptionCombo(Composite parent, Map<String, String> options, String selected, boolean editable) {
		super(parent, editable ? SWT.DROP_DOWN : SWT.DROP_DOWN | SWT.READ_ONLY);
		setOptions(options);
		setText(selected);
		addListener(SWT.Selection, e -> changed());
		if (editable) {
			addListener(SWT.Modify, e -> changed());
		}
	}

	public OptionCombo(Composite parent, List<Pair<String, String>> options, String selected) {
		this(parent, toMap(options), selected, false);
	}

	private static Map<String, String> toMap(List<Pair<String, String>> pairs) {
		Map<String, String> map = new LinkedHashMap<>();
		pairs.forEach(p -> map.put(p.getLeft(), p.getRight()));
		return map;
	}

	public void setOptions(Map<String, String> newOptions) {
		String selected = current;
		options.clear();
		if (newOptions != null) {
			options.putAll(newOptions);
		}
		setItems(options.values().toArray(new String[0]));
		setText(selected);
	}

	private void changed() {
		String key = getText();
		if (key == null ? current == null : key.equals(current)) {
			return;
		}
		if (changeValidator != null && !changeValidator.test(key)) {
			setText(current);
			return;
		}
		current = key;
		changeListeners.forEach(l -> l.accept(key));
	}

	public void addChangeListener(Consumer<String> listener) {
		changeListeners.add(listener);
	}

	/**
	 * A change that the validator refuses is undone.
	 */
	public void setChangeValidator(Predicate<String> validator) {
		this.changeValidator = validator;
	}

	@Override
	public String getText() {
		String label = super.getText();
		for (Map.Entry<String, String> e : options.entrySet()) {
			if (e.getValue().equals(label)) {
				return e.getKey();
			}
		}
		return (getStyle() & SWT.READ_ONLY) != 0 && label.isEmpty() ? null : label;
	}

	@Override
	public void setText(String key) {
		current = key;
		String label = key == null ? null : options.get(key);
		if (label != null) {
			select(indexOf(label));
		} else if ((getStyle() & SWT.READ_ONLY) == 0) {
			super.setText(key == null ? "" : key);
		} else {
			deselectAll();
		}
	}

	@Override
	protected void checkSubclass() {
		// Allow subclassing of this SWT widget
	}
}
