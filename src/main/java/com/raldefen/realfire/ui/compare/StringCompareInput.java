/*
 * In-memory compare side. TEXT_TYPE makes compare use a text viewer, and the content is encoded as
 * UTF-8 while getCharset reports UTF-8 to match.
 */
package com.raldefen.realfire.ui.compare;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.swt.graphics.Image;

/**
 * A named text as one side of a compare.
 */
public class StringCompareInput implements ITypedElement, IEncodedStreamContentAccessor {
	private final String name;
	private final String content;

	public StringCompareInput(String name, String content) {
		this.name = name;
		this.content = content;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Image getImage() {
		return null;
	}

	@Override
	public String getType() {
		return ITypedElement.TEXT_TYPE;
	}

	@Override
	public InputStream getContents() {
		// Each call returns a new stream over the same text, so compare can read it more than
		// once.
		return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public String getCharset() {
		return StandardCharsets.UTF_8.name();
	}
}
