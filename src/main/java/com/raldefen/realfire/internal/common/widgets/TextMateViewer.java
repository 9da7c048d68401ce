/*
 * A JFace SourceViewer that colours text with TextMate grammars through a
 * TMPresentationReconciler. The five-argument constructor builds the viewer and installs the
 * reconciler. The four-argument one then adds an empty document, the editor font and an initial
 * empty java-grammar state. setTextForLanguage replaces the document text and picks the grammar
 * for a language's scope, falling back to no grammar. setText does the same using the language
 * stored at construction.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.tm4e.core.grammar.IGrammar;
import org.eclipse.tm4e.registry.TMEclipseRegistryPlugin;
import org.eclipse.tm4e.ui.text.TMPresentationReconciler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextMateViewer extends SourceViewer {
	
	private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.common.widgets.TMViewer");
	
	/**
	 * This must exist before setTextForLanguage runs, which is why initReconciler is called in the
	 * five-argument constructor that every other constructor chains to.
	 */
	TMPresentationReconciler reconciler;
	/**
	 * May be null; setText then shows plain text with no grammar.
	 */
	private EditorLanguage language;
	private StyledText textControl;

	public TextMateViewer(Composite composite, boolean editable, boolean disableWrapping) {
		this(composite, editable, disableWrapping, null);
	}
	
	public TextMateViewer(Composite composite, boolean editable, boolean disableWrapping, EditorLanguage language) {
		this(composite, null, null, false, buildStyle(editable, disableWrapping));
		
		this.language = language;
		
		super.setDocument(new Document());
		textControl = (StyledText) getControl();
		textControl.setLayoutData(Utils.fillGridData());
		textControl.setFont(Utils.getEditorFont());
		if(editable) {
			textControl.setEditable(false);
		}
		
		// Starts empty under the java grammar, whatever the stored language is. The first setText
		// call switches to the stored language.
		setTextForLanguage(EditorLanguage.java, "");
	}
		
	private static int buildStyle(boolean editable, boolean disableWrapping) {
		int style = SWT.H_SCROLL |
		SWT.V_SCROLL |
		SWT.BORDER;
		
		if(editable) {
			style |= SWT.READ_ONLY;
		}
		
		if(disableWrapping) {
			style |= SWT.WRAP;
		}
		return style;
	}

	public void setText(String text) {
		setTextForLanguage(language, text);
	}
	
	public void setTextForLanguage(EditorLanguage lang, String text) {
		// With no document set, the call is ignored and the text is dropped.
		if(getDocument() == null) {
			return;
		}
		
		// The text is set before the grammar is chosen. A null text becomes an empty document.
		getDocument().set(Dtils.emptyIfNull(text));
		
		try {
			if(lang !=null) {
				IGrammar grammar = TMEclipseRegistryPlugin.getGrammarRegistryManager().getGrammarForScope(lang.getScope());
				// An unknown scope is logged, and the text stays without highlighting instead of
				// failing.
				if(grammar == null) {
					log.warn("Textmate Syntax not found for languate " + lang);
					applyGrammar(null);
				} else {
					applyGrammar(grammar);
				}
			} else {
				applyGrammar(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			applyGrammar(null);
		}
	}

	public TextMateViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
			boolean showAnnotationsOverview, int styles) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
		initReconciler();
	}

	private void initReconciler() {
		reconciler = new TMPresentationReconciler();
		configure(new TextMateConfiguration(this));
	}

	public void applyGrammar(IGrammar grammar) {
		reconciler.setGrammar(grammar);
		// A new document is attached when none exists, so the viewer always has a document after a
		// grammar change.
		if (getDocument() == null) {
			super.setDocument(new Document());
		}
	}
	
	public String getContent() {
		IDocument document = getDocument();
		// Returns null only when no document is attached.
		return document != null ? document.get() : null;
	}
	
	public String getSelectedText() {
		return getTextWidget().getSelectionText();
	}

	public void setControlLayoutData(GridData gd) {
		getControl().setLayoutData(gd);
	}

	public void focusControl() {
		Utils.focusControl(getControl());
	}

	public void markInvalid() {
		textControl.setForeground(UIResources.getColorErrorFg());
	}

	public void addModifyListener(ModifyListener listener) {
		textControl.addModifyListener(listener);
	}

	public void setControlEnabled(boolean enabled) {
		textControl.setEnabled(enabled);
	}
}
