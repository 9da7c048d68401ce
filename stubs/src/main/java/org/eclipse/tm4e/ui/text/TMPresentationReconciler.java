// Stand-in for tm4e's TMPresentationReconciler, which Maven Central doesn't serve; written from its
// callers. Without a TextMate engine it colours nothing: the text shows plain.
package org.eclipse.tm4e.ui.text;

import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.tm4e.core.grammar.IGrammar;

public class TMPresentationReconciler extends PresentationReconciler {
	private IGrammar grammar;

	/** Kept for the viewer; with no engine a grammar changes nothing. */
	public void setGrammar(IGrammar grammar) {
		this.grammar = grammar;
	}
}
