package com.raldefen.realfire.ui;

import org.eclipse.ui.part.EditorPart;

/**
 * Base of the program's single-page editors.
 */
public abstract class RfeEditorPart extends EditorPart {
}
