/*
 * Builds a JFace ColumnLabelProvider from up to four functions applied to each row element: one
 * each for text, image, foreground and background colour. A null function selects the default for
 * that aspect. A non-null image or colour function must return an Image or Color, since its result
 * is cast.
 */
package com.raldefen.realfire.internal.focus;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class FunctionLabelProvider extends ColumnLabelProvider {

	private final Function textFunction,
			imageFunction,
			foregroundFunction,
			backgroundFunction;

	public FunctionLabelProvider(Function textFunction, Function imageFunction, Function foregroundFunction, Function backgroundFunction) {
		this.textFunction = textFunction;
		this.imageFunction = imageFunction;
		this.foregroundFunction = foregroundFunction;
		this.backgroundFunction = backgroundFunction;
	}

	/**
	 * With no text function, the element's own toString is used; a null from either the function
	 * or the element becomes an empty string, never null.
	 */
	@Override
	public String getText(Object element) {
		if(textFunction == null) {
			return element == null ? "" : element.toString();
		}
		Object o = textFunction.apply(element);
		return o == null ? "" : String.valueOf(o);
	}

	@Override
	public Image getImage(Object element) {
		if(imageFunction != null) {
			return (Image)imageFunction.apply(element);
		}
		return null;
	}

	@Override
	public Color getForeground(Object element) {
		if(foregroundFunction != null) {
			return (Color)foregroundFunction.apply(element);
		}
		return null;
	}

	@Override
	public Color getBackground(Object element) {
		if(backgroundFunction != null) {
			return (Color)backgroundFunction.apply(element);
		}
		return null;
	}
}
