/*
 * Fills the NatTable config registry with label-keyed attributes. These are image and custom
 * painters from the config, fixed color styles for the REALFIRE_ labels, header backgrounds and
 * alignments, plus the editable rule and display converters that apply to all cells. The protected
 * helpers register an editor, a painter or a converter for a single label, and configureRegistry
 * itself calls none of them. In NatTable's registry, a later registration for the same attribute,
 * display mode and label replaces the earlier one, so the order of the calls below decides which
 * value wins on a shared label.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;

import org.eclipse.nebula.widgets.nattable.config.CellConfigAttributes;
import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.data.convert.IDisplayConverter;
import org.eclipse.nebula.widgets.nattable.edit.EditConfigAttributes;
import org.eclipse.nebula.widgets.nattable.edit.editor.ComboBoxCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.EditorSelectionEnum;
import org.eclipse.nebula.widgets.nattable.edit.editor.MultiLineTextCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.editor.TextCellEditor;
import org.eclipse.nebula.widgets.nattable.edit.gui.AbstractDialogCellEditor;
import org.eclipse.nebula.widgets.nattable.painter.cell.CheckBoxPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ComboBoxPainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.ImagePainter;
import org.eclipse.nebula.widgets.nattable.painter.cell.TextPainter;
import org.eclipse.nebula.widgets.nattable.style.CellStyleAttributes;
import org.eclipse.nebula.widgets.nattable.style.DisplayMode;
import org.eclipse.nebula.widgets.nattable.style.HorizontalAlignmentEnum;
import org.eclipse.nebula.widgets.nattable.style.Style;
import org.eclipse.swt.graphics.Color;

public class StyleConfigurer implements CellConfigurer {
	private DatagridConfig config;

	public StyleConfigurer(DatagridConfig config) {
		this.config = config;
	}

	@Override
	public void configureRegistry(IConfigRegistry configRegistry) {
		// Each label maps to an image path, and cells carrying that label are drawn as that image.
		for (String label: config.getLabels().keySet()) {
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
					new ImagePainter(UIResources.getImage(config.getLabels().get(label))), DisplayMode.NORMAL, label);
		}

		// Custom painters are registered after the image labels, so a key found in both maps ends
		// up with the custom painter.
		for (String key: config.getCellPainters().keySet()) {
			configRegistry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
					config.getCellPainters().get(key), DisplayMode.NORMAL, key);				
		}

		// Add some styling 
		registerColors(configRegistry, "REALFIRE_NULL", UIResources.getColorNullBg(), UIResources.getColorNullFg());
		// The null variants differ only in background and share the null foreground color.
		registerColors(configRegistry, "REALFIRE_NULL2", UIResources.getColorNull2(), UIResources.getColorNullFg());
		registerColors(configRegistry, "REALFIRE_NULL3", UIResources.getColorNull3(), UIResources.getColorNullFg());
		// Background-only styles leave the foreground unset.
		registerBackground(configRegistry, "REALFIRE_NEW", UIResources.getColorNew());
		registerBackground(configRegistry, "REALFIRE_NEW_DARK1", UIResources.getColorNewDark1());
		registerColors(configRegistry, "REALFIRE_UPDATED", UIResources.getColorUpdated(), UIResources.getColorHighlightFg());
		registerColors(configRegistry, "REALFIRE_UPDATED_DARK1", UIResources.getColorUpdatedDark1(), UIResources.getColorHighlightFg());
		// Error, deleted and highlight rows each pair their own background with a matching
		// foreground.
		registerColors(configRegistry, "REALFIRE_ERROR_ROW", UIResources.getColorError(), UIResources.getColorErrorFg());
		registerColors(configRegistry, "REALFIRE_DELETED", UIResources.getColorDeletedBg(), UIResources.getColorDeletedFg());
		registerBackground(configRegistry, "REALFIRE_DELETED2", UIResources.getColorDeletedDark1());
		registerColors(configRegistry, "REALFIRE_HIGHLIGHT", UIResources.getColorHighlightBg(), UIResources.getColorHighlightFg());	
		registerColors(configRegistry, "REALFIRE_HIGHLIGHT2", UIResources.getColorHighlight2(), UIResources.getColorHighlightFg());	
		registerColors(configRegistry, "REALFIRE_HIGHLIGHT3", UIResources.getColorHighlight3(), UIResources.getColorHighlightFg());	

		// Header labels map to color keys resolved through UIResources.getColor. A null map skips
		// this step.
		if (config.getHeaderLabels() != null) {
			for (String key: config.getHeaderLabels().keySet()) {
				registerBackground(configRegistry, key, UIResources.getColor(config.getHeaderLabels().get(key)));			
			}
		}

		// These labels register a CELL_STYLE holding only alignment, so they would replace a color
		// style registered under the same label.
		registerAlignment(configRegistry, "REALFIRE_HALIGN_LEFT", HorizontalAlignmentEnum.LEFT);
		registerAlignment(configRegistry, "REALFIRE_HALIGN_CENTER", HorizontalAlignmentEnum.CENTER);
		registerAlignment(configRegistry, "REALFIRE_HALIGN_RIGHT", HorizontalAlignmentEnum.RIGHT);

		// Row header alignment comes from the alignment provider, or is LEFT when there is none.
		registerAlignment(configRegistry, "ROW_HEADER",
				config.getAlignmentProvider() == null ? HorizontalAlignmentEnum.LEFT : config.getAlignmentProvider().getAlignment());

		// The editable rule is only registered when the grid is enabled or editable. Without an
		// explicit rule, every cell becomes editable.
		if (config.isEnabled() || config.isEditable()) {
			// The config's own rule is used when set, otherwise ALWAYS_EDITABLE.
			configRegistry.registerConfigAttribute(EditConfigAttributes.CELL_EDITABLE_RULE,
					Dtils.firstNotNull(config.getEditableRule(), IEditableRule.ALWAYS_EDITABLE));
		}
		// Separate converter instances are registered for NORMAL and EDIT without a label, so they
		// apply to every cell unless a label-specific converter, such as the checkbox one, is
		// registered.
		configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER,
				new ValueDisplayConverter(config), DisplayMode.NORMAL);
		configRegistry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER,
				new ValueDisplayConverter(config), DisplayMode.EDIT);
	}

	/**
	 * A null foreground makes registerColors store the background only.
	 */
	protected void registerBackground(IConfigRegistry registry, String label, Color bgColor) {
		registerColors(registry, label, bgColor, null);
	}
	
	protected void registerAlignment(IConfigRegistry registry, String label, HorizontalAlignmentEnum alignment) {
		Style cellStyle = new Style();
		cellStyle.setAttributeValue(CellStyleAttributes.HORIZONTAL_ALIGNMENT, alignment);
		registry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, cellStyle, DisplayMode.NORMAL, label);		
	}

	/**
	 * Foreground is set only when given, so a null leaves the attribute absent from the style.
	 */
	protected void registerColors(IConfigRegistry registry, String label, Color bgColor, Color fgColor) {
		Style cellStyle = new Style();
		cellStyle.setAttributeValue(CellStyleAttributes.BACKGROUND_COLOR, bgColor);
		if (fgColor != null) {
			cellStyle.setAttributeValue(CellStyleAttributes.FOREGROUND_COLOR, fgColor);
		}
		registry.registerConfigAttribute(CellConfigAttributes.CELL_STYLE, cellStyle, DisplayMode.NORMAL, label);		
	}

	/**
	 * strict disables free edit, so only the listed items can be picked. The editor shows at most
	 * 10 items at a time, and cells are painted as combo boxes while not editing.
	 */
	protected void registerComboEditor(IConfigRegistry registry, String label, List<? extends Object> items,
			boolean strict) {
		ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(items, 10);
		comboBoxCellEditor.setFreeEdit(!strict);
		registry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, comboBoxCellEditor, DisplayMode.EDIT, label);			
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, new ComboBoxPainter(), DisplayMode.NORMAL, label);
	}
	
	/**
	 * Checkbox columns need three registrations on the same label: the editor in EDIT mode, and
	 * the painter and converter in NORMAL mode. Both the editor and the converter receive this
	 * configurer.
	 */
	protected void registerCheckBox(IConfigRegistry registry, String label) {
		CheckBoxEditor editor = new CheckBoxEditor(this);
		registry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, editor, DisplayMode.EDIT, label);
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
				new CheckBoxPainter(UIResources.getImage("icons2/checkmark.png;icons2/checkmark_dark.png"), UIResources.getImage("")), 
				DisplayMode.NORMAL, label);
		registry.registerConfigAttribute(CellConfigAttributes.DISPLAY_CONVERTER,
				createCheckBoxConverter(), DisplayMode.NORMAL, label);
	}

	private IDisplayConverter createCheckBoxConverter() {
		return new CheckBoxDisplayConverter(this);
	}
	
	/**
	 * Unlike registerCheckBox, this registers only a painter, which reads the raw value itself, so
	 * no editor or converter is involved.
	 */
	protected void registerBooleanPainter(IConfigRegistry registry, String label) {
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER,
				new BooleanCheckBoxPainter(), DisplayMode.NORMAL, label);
	}
	
	protected void registerTextEditor(IConfigRegistry registry, String label) {
		TextCellEditor textCelLEditor = new TextCellEditor();			
		// The text caret starts at the end of the existing value instead of selecting it.
		textCelLEditor.setSelectionMode(EditorSelectionEnum.END);
		registry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR,
				textCelLEditor, DisplayMode.EDIT, label);
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, new TextPainter(), DisplayMode.NORMAL,
				label);
	}

	protected void registerMultiLineEditor(IConfigRegistry registry, String label) {
		MultiLineTextCellEditor multiLineCellEditor = new MultiLineEditor(this, false);
		multiLineCellEditor.setSelectionMode(EditorSelectionEnum.END);
		registry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR,
				multiLineCellEditor, DisplayMode.EDIT, label);
		registry.registerConfigAttribute(CellConfigAttributes.CELL_PAINTER, new TextPainter(), DisplayMode.NORMAL,
				label);
	}

	/**
	 * Only the editor is registered, and whatever painter the label already has is kept.
	 */
	protected void registerDialogEditor(IConfigRegistry registry, String label, AbstractDialogCellEditor editor) {
		registry.registerConfigAttribute(EditConfigAttributes.CELL_EDITOR, editor, DisplayMode.EDIT, label);
	}}
