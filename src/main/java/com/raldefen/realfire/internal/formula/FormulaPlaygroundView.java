/*
 * Interactive formula panel where the user enters an input field name, type and value plus a
 * formula, and each edit re-evaluates the formula and shows the result, its type code or the
 * error. Settings are read from the workspace store when the view is built and filled into the
 * widgets. They are copied back on each evaluation that has a non-blank formula and written out by
 * persistSettings. Stored variables become a map once and are merged with the input field on every
 * evaluation. The input text is converted to the chosen field type before it is passed to the
 * formula service.
 */
package com.raldefen.realfire.internal.formula;

import static com.raldefen.common.core.model.FieldType.boolean_;
import static com.raldefen.common.core.model.FieldType.date;
import static com.raldefen.common.core.model.FieldType.datetime;
import static com.raldefen.common.core.model.FieldType.double_;
import static com.raldefen.common.core.model.FieldType.fromCode;
import static com.raldefen.common.core.model.FieldType.int_;
import static com.raldefen.common.core.model.FieldType.string;
import static com.raldefen.common.core.type.TypeUtils.toBoolean;
import static com.raldefen.common.core.type.TypeUtils.toDate;
import static com.raldefen.common.core.type.TypeUtils.toDateTime;
import static com.raldefen.common.core.type.TypeUtils.toDouble;
import static com.raldefen.common.core.type.TypeUtils.toInteger;
import static com.raldefen.common.core.utils.Dtils.emptyIfNull;
import static com.raldefen.common.core.utils.Dtils.firstNotBlank;
import static com.raldefen.common.core.utils.Dtils.isBlank;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.mapOf;
import static com.raldefen.common.core.utils.Dtils.newMapIgnoreCase;
import static com.raldefen.common.core.utils.Dtils.nullIfEmpty;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.FieldType;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.realfire.internal.common.OptionCombo;
import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.restclient.UrlConstants;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.UIResources;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FormulaPlaygroundView extends SubscribedPanel {

	private WorkspaceManager workspaceStore = WorkspaceManager.instance;
	private FormulaSettings settings;
	/**
	 * Built from the stored variables on the first evaluation and then reused for the life of the
	 * view.
	 */
	private Map<String,Object> variablesCache = null;

	private Text inputFieldText;
	private OptionCombo inputTypeCombo;
	private Text inputValueText;
	private TextViewerWidget formulaEditor;
	private Text outputTypeText;
	private TextViewerWidget outputValueEditor;

    public FormulaPlaygroundView(Composite parent) {
        super(parent);
        // Settings must exist before buildUi, which fills the widgets from them and runs the first
        // evaluation.
        settings = workspaceStore.readJsonOrNew(workspaceStore.getFormulaPlaygroundSettingsPath(), FormulaSettings.class);
        installHelp();
        buildUi();
	}

	private void buildUi() {
		Composite panel = new Composite(this, SWT.NONE);
		// Each row has three cells: a label, a control, and either a filler Label or a control
		// that spans the last two cells.
		panel.setLayout(new GridLayout(3, false));
		panel.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label l = new Label(panel, SWT.NONE);
		l.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		l.setText("Input Field");

		inputFieldText = new Text(panel, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd.widthHint = 167;
		inputFieldText.setLayoutData(gd);
        // Every input widget re-evaluates on modification, so the output follows each keystroke.
        inputFieldText.addModifyListener(e -> evaluateFormula());

        new Label(panel, SWT.NONE);

        Label inputTypeLabel = new Label(panel, SWT.NONE);
		inputTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		inputTypeLabel.setText("Input Type");

		inputTypeCombo = new OptionCombo(panel, mapOf("string", "string",
                "boolean", "boolean", "int", "int", "double", "double", "date", "date",
                                                    "datetime", "datetime"), "string");
        inputTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        inputTypeCombo.addModifyListener(e -> evaluateFormula());

        new Label(panel, SWT.NONE);

        Label inputValueLabel = new Label(panel, SWT.NONE);
		inputValueLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		inputValueLabel.setText("Input Value");

		inputValueText = new Text(panel, SWT.BORDER);
		inputValueText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		inputValueText.setFont(Utils.getDialogFont());
        inputValueText.addModifyListener(e -> evaluateFormula());

		Label formulaLabel = new Label(panel, SWT.NONE);
		formulaLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		formulaLabel.setText("Formula");

		formulaEditor = new TextViewerWidget(panel, true, false, false, EditorLanguage.java);
		formulaEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        formulaEditor.addModifyListener(e -> evaluateFormula());

        Label outputTypeLabel = new Label(panel, SWT.NONE);
		outputTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		outputTypeLabel.setText("Output Type");

		outputTypeText = new Text(panel, SWT.BORDER | SWT.READ_ONLY);
		outputTypeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		outputTypeText.setFont(Utils.getDialogFont());

		new Label(panel, SWT.NONE);

		Label outputValueLabel = new Label(panel, SWT.NONE);
		outputValueLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		outputValueLabel.setText("Output Value");

		outputValueEditor = new TextViewerWidget(panel, true, true, false, null);
		outputValueEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		outputValueEditor.setFont(Utils.getDialogFont());

		// The explicit evaluation afterwards makes sure one run happens once every widget holds
		// its stored value.
		populateFields();
		evaluateFormula();
	}

	/**
	 * The formula is set last. While the editor is still blank, the modify events fired by the
	 * earlier setText calls return from evaluateFormula before copyFieldsToSettings, so
	 * half-filled widgets do not overwrite the loaded settings.
	 */
	private void populateFields() {
        inputFieldText.setText(emptyIfNull(settings.getInputField()));
        // A missing or blank stored type falls back to string.
        inputTypeCombo.setText(firstNotBlank(settings.getInputType(), "string"));
        inputValueText.setText(emptyIfNull(settings.getInputValue()));
        formulaEditor.setContent(EditorLanguage.java, settings.getFormula());
    }

    /**
     * Only evaluateFormula calls this, so settings hold the widget values from the last evaluation
     * that had a non-blank formula.
     */
    private void copyFieldsToSettings() {
        settings.setInputField(inputFieldText.getText());
        settings.setInputType(inputTypeCombo.getText());
        settings.setInputValue(inputValueText.getText());
        settings.setFormula(formulaEditor.getText());
    }

	private void installHelp() {
		new Toolbar(this).addHelpItem(() -> Utils.openUrl(UrlConstants.INSTANCE.resolve("docs:formulas/")));
	}

	/**
	 * A blank formula clears the output and type and leaves settings untouched.
	 */
	private void evaluateFormula() {
		if (isBlank(formulaEditor.getText())) {
			outputValueEditor.setText("");
			outputValueEditor.setBackground(null);
			outputTypeText.setText("");
			return;
		}

		copyFieldsToSettings();
		try {
			// Stored variables go in first.
			Map<String, Object> variables = newMapIgnoreCase();
			variables.putAll(getVariableMap());

			// The input field is added after the stored variables, so it replaces a stored
			// variable of the same name. It is bound to the raw text, while the typed value is
			// passed separately as the value argument.
			if (isNotBlank(inputFieldText.getText())) {
				variables.put(inputFieldText.getText(), inputValueText.getText());
			}
			Object result = new FormulaServiceImpl().evaluate(formulaEditor.getText(), variables,
					new Field(inputFieldText.getText(), getInputFieldType()), getTypedInputValue());
			// A null result is shown as the text null, with an empty type code.
			outputValueEditor.setText(result == null ? "null" : TypeUtils.toString(result));
            outputValueEditor.setBackground(UIResources.getColor("#fcfff5"));
			outputTypeText.setText(result == null ? "" : typeCodeOf(result));
		} catch (Throwable t) {
			outputValueEditor.setText(t.getClass().getSimpleName() + (isBlank(t.getMessage()) ? "" : (" - " + t.getMessage())));
            outputValueEditor.setBackground(UIResources.getColor("#fff6f6"));
			outputTypeText.setText("");
		}
	}

	/**
	 * Called from the editor input's preDispose and writes the same path the constructor reads.
	 */
	void persistSettings() {
		workspaceStore.writeJson(workspaceStore.getFormulaPlaygroundSettingsPath(), settings);
	}

    private Map<String,Object> getVariableMap() {
        if (variablesCache == null) {
            variablesCache = new HashMap<>();
            // Blank names are skipped, and for duplicate names the later entry wins because each
            // put replaces the earlier value.
            settings.getVariables().stream().filter(v -> isNotBlank(v.getName()))
                    .forEach(v -> variablesCache.put(v.getName(), v.getValue()));
        }
        return variablesCache;
    }

	private FieldType getInputFieldType() {
		// Blank combo text resolves as string.
		return fromCode(firstNotBlank(inputTypeCombo.getText(), "string"));
	}

	/**
	 * The checks run in order, so a Collection reports list before any scalar check. Integer and
	 * Long both give the int code (5L gives int_.getCode()), and any other type, such as Float,
	 * falls back to the string code.
	 */
	private String typeCodeOf(Object result) {
		if (result instanceof Collection) {
			return "list";
		} else if (result instanceof Boolean) {
			return boolean_.getCode();
		} else if (result instanceof Integer || result instanceof Long) {
			return int_.getCode();
		} else if (result instanceof Double) {
			return double_.getCode();
		} else if (result instanceof LocalDate) {
			return date.getCode();
		} else if (result instanceof ZonedDateTime) {
			return datetime.getCode();
		} else {
			return string.getCode();
		}
    }

    private Object getTypedInputValue() {
        FieldType type = getInputFieldType();
        // Empty text becomes null before conversion, and the string type keeps the text as it is.
        Object inputValue = nullIfEmpty(inputValueText.getText());
        if (type == boolean_) {
            inputValue = toBoolean(inputValue);
        } else if (type == int_) {
            inputValue = toInteger(inputValue);
        } else if (type == double_) {
            inputValue = toDouble(inputValue);
        } else if (type == date) {
            inputValue = toDate(inputValue);
        } else if (type == datetime) {
            inputValue = toDateTime(inputValue);
        }
        return inputValue;
    }

}
