package com.raldefen.realfire.internal.ui;

import org.eclipse.ui.IPartListener2;

/**
 * A part listener that ignores every event; subclasses override the ones they need.
 */
public class PartListenerAdapter implements IPartListener2 {
}
