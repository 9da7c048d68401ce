/*
 * Wraps a JFace SourceViewer and its StyledText in a composite that fills its parent's grid cell.
 * The wrap, read-only and border options are fixed into the text widget's creation style when
 * createViewer runs from the constructor. Line numbers are drawn as text bullets by a line style
 * listener. Text goes in through setText, which trims it and replaces the document, and comes out
 * through getText2, which trims it and returns null when nothing is left. Color, font, focus,
 * listener and enablement calls go to the inner text widget, not to the composite.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.highlight.XmlHighlighter;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import java.util.Map;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.CompositeRuler;
import org.eclipse.jface.text.source.LineNumberRulerColumn;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.SWTResourceManager;

public class CodeEditor extends Composite {
	private SourceViewer viewer;
	private boolean wrapText;
	private StyledText textWidget;
	private boolean readOnly;
	private boolean lineNumbers;
	private boolean bordered;
	private static Map<String, Object> highlighters = Dtils.mapOf("xml", new XmlHighlighter());

	public CodeEditor(Composite parent) {
		this(parent, false, false, true, true);
	}

	public CodeEditor(Composite parent, boolean wrapText) {
		this(parent, wrapText, false, true, true);
	}

	public CodeEditor(Composite parent, boolean wrapText, boolean readOnly, boolean lineNumbers) {
		this(parent, wrapText, readOnly, lineNumbers, true);
	}

	public CodeEditor(Composite parent, boolean wrapText, boolean readOnly, boolean lineNumbers, boolean bordered) {
		this(parent, wrapText, readOnly, lineNumbers, bordered, null);
	}

	public CodeEditor(Composite parent, boolean wrapText, boolean readOnly, boolean lineNumbers, boolean bordered,
			String text) {
		super(parent, lineNumbers ? SWT.BORDER : SWT.NONE);
		this.wrapText = wrapText;
		this.readOnly = readOnly;
		this.lineNumbers = lineNumbers;
		this.bordered = bordered;

		setLayout(Utils.createGridLayout(1, 0, 0));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		createViewer();

		setText(text);
	}

	private void createViewer() {
		if (lineNumbers) {
			// Calls Composite's own setForeground because the overridden one forwards to the text
			// widget, which does not exist yet at this point.
			super.setForeground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		}

		CompositeRuler ruler = new CompositeRuler(2);

		LineNumberRulerColumn numbers = new LineNumberRulerColumn();
		numbers.setBackground(UIResources.getColorWidgetBg());

		ruler.addDecorator(0, numbers);

		int style = SWT.V_SCROLL | SWT.H_SCROLL;
		if (bordered) {
			style |= SWT.BORDER;
		}
		if (wrapText) {
			style |= SWT.WRAP;
		}
		if (readOnly) {
			style |= SWT.READ_ONLY;
		}

		if (viewer != null) {
			Utils.disposeControl(viewer.getControl());
		}

		// The viewer gets no vertical ruler and no overview ruler, so it is only the text widget
		// with the style flags built above.
		viewer = new SourceViewer(this, null, null, false, style);
		textWidget = viewer.getTextWidget();

		if (Utils.isDarkTheme()) {
			textWidget.setBackground(UIResources.getColorWidgetBg());
		}

		textWidget.setForeground(UIResources.getGridTextFgColor());

		textWidget.setAlwaysShowScrollBars(false);
		textWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		textWidget.setFont(Utils.getDialogFont());

		viewer.showAnnotations(true);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Gives the widget an empty document right away; setText in the constructor replaces it.
		viewer.setDocument(new Document(""));

		viewer.getTextWidget().setFont(Utils.getDialogFont());

		if (lineNumbers) {
			installLineNumberBullets();
		}
	}

	// Draws right-aligned line numbers as text bullets in front of each line
	private void installLineNumberBullets() {
		textWidget.addLineStyleListener(event -> {

			StyleRange style = new StyleRange();
			style.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);

			int pad = Integer.toString(textWidget.getLineCount()).length();
			int width = (pad + 1) * textWidget.getLineHeight() / 2;

			style.metrics = new GlyphMetrics(0, 0, width);

			event.bullet = new Bullet(ST.BULLET_TEXT, style);

			// getLineAtOffset is zero-based, so one is added to number lines from 1.
			int currentLine = textWidget.getLineAtOffset(event.lineOffset) + 1;

			event.bullet.text = String.format("%" + pad + "s", Integer.valueOf(currentLine));
		});

		// Redraws the whole widget after each edit, so the bullets of lines below an insertion get
		// new numbers, and every line gets the new width when the digit count changes.
		textWidget.addModifyListener(event -> textWidget.redraw());
	}

	/**
	 * Registers on the inner StyledText, so the listener sees edits to the editor text.
	 */
	public void addModifyListener2(ModifyListener listener) {
		viewer.getTextWidget().addModifyListener(listener);
	}

	/**
	 * Left empty, so no subclass check runs when this Composite subclass is built.
	 */
	@Override
	protected void checkSubclass() {
	}

	public void setText(String txt) {
		// Null becomes empty and surrounding whitespace is dropped, for example "  a\n " becomes
		// "a".
		viewer.setDocument(new Document(Dtils.emptyIfNull(txt).trim()));
	}

	public String getText2() {
		// Reads the widget text, not the document. Text that is only whitespace trims to "" and is
		// returned as null.
		return Dtils.nullIfEmpty(viewer.getTextWidget().getText().trim());
	}

	@Override
	public void setForeground(Color color) {
		// Returns silently while the viewer or its widget is not yet created.
		if (viewer == null || viewer.getTextWidget() == null) {
			return;
		}

		viewer.getTextWidget().setForeground(color);
	}

	@Override
	public void setBackground(Color color) {
		if (viewer == null || viewer.getTextWidget() == null) {
			return;
		}

		viewer.getTextWidget().setBackground(color);
	}

	@Override
	public void setFont(Font font) {
		if (viewer == null || viewer.getTextWidget() == null) {
			return;
		}

		viewer.getTextWidget().setFont(font);
	}

	@Override
	public boolean setFocus() {
		if (viewer == null || viewer.getTextWidget() == null) {
			// Reports success even when there is no widget to focus.
			return true;
		}

		viewer.getTextWidget().setFocus();

		return true;
	}

	public void addFocusListener(FocusListener listener) {
		textWidget.addFocusListener(listener);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		textWidget.addMouseListener(listener);
	}

	/**
	 * Only the text widget is disabled; the composite itself keeps its enabled state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		textWidget.setEnabled(enabled);
	}
}
