/*
 * Hands the reconciler field of the given TextMateViewer to any source viewer that asks, whatever
 * viewer is passed in. The field is read on each call, so a reconciler assigned later is returned
 * too.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;

/**
 * Viewer configuration whose presentation reconciler is the TextMate reconciler of the viewer.
 */
public class TextMateConfiguration extends SourceViewerConfiguration {

	private final TextMateViewer viewer;

	public TextMateConfiguration(TextMateViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		return viewer.reconciler;
	}
}
