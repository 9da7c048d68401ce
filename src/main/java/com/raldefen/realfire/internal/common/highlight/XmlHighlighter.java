/*
 * Supplies style ranges to a styled text widget one line at a time as it is drawn; each match of
 * the pattern gets the colour at the position of the group that matched.
 */
package com.raldefen.realfire.internal.common.highlight;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Display;

/**
 * Colours one line of XML at a time: comments, tag names and quoted attribute values.
 */
public class XmlHighlighter implements LineStyleListener {

	/**
	 * A comment with no closing marker runs to the end of the line, so a comment spanning lines is
	 * coloured only on its first line.
	 */
	private static final Pattern TOKENS = Pattern.compile("(<!--.*?(?:-->|$))|(</?[\\w:.-]+|/?>)|(\"[^\"]*\"|'[^']*')");
	private static final int[] COLORS = { SWT.COLOR_DARK_GREEN, SWT.COLOR_DARK_BLUE, SWT.COLOR_DARK_MAGENTA };

	@Override
	public void lineGetStyle(LineStyleEvent event) {
		List<StyleRange> styles = new ArrayList<>();
		Matcher m = TOKENS.matcher(event.lineText);
		while (m.find()) {
			for (int g = 1; g <= COLORS.length; g++) {
				if (m.group(g) != null) {
					// Adding the line's offset turns match positions into document positions.
					styles.add(new StyleRange(event.lineOffset + m.start(), m.end() - m.start(),
							Display.getCurrent().getSystemColor(COLORS[g - 1]), null));
				}
			}
		}
		event.styles = styles.toArray(new StyleRange[0]);
	}
}
