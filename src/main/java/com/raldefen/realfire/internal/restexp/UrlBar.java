/*
 * A combo for the REST explorer url, backed by the history stored under "rest-explorer-urls".
 * Choosing an entry with non-blank text runs the executor. Text that starts with "curl " after
 * trimming is parsed into a RestRequest. That request is passed to the setter through asyncExec,
 * so it runs on the UI thread after the current modify event has finished.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.HistoryCombo;
import com.raldefen.realfire.internal.restclient.model.HttpMethod;
import com.raldefen.realfire.internal.restexp.model.RestRequest;
import com.raldefen.realfire.internal.ui.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * The request url with its history. Picking a url from the history sends it; a pasted cURL
 * command becomes the request.
 */
public class UrlBar extends HistoryCombo {

	public UrlBar(Composite parent, Consumer<RestRequest> requestSetter, Runnable executor) {
		super(parent, "rest-explorer-urls", null);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// HistoryCombo's own listener runs first and blanks the text for its clear entry.
		addSelectionListener(Utils.createSelectionAdapter(e -> {
			if (Dtils.isNotBlank(super.getText())) {
				executor.run();
			}
		}));
		addModifyListener(e -> {
			String text = super.getText().trim();
			if (text.startsWith("curl ")) {
				getDisplay().asyncExec(() -> requestSetter.accept(parseCurl(text)));
			}
		});
	}

	public String getUrl() {
		return getText();
	}

	public void setUrl(String url) {
		setText(url);
	}

	public void addToHistory() {
		setText(super.getText());
	}

	/** Method, headers, body and the path after the host of a "curl ..." command. */
	private RestRequest parseCurl(String command) {
		// Backslash line continuations, with CRLF or LF endings, become spaces before splitting,
		// so a pasted multi-line command splits like a single line. The loop starts at index 1 and
		// skips the word curl.
		List<String> args = tokenize(command.replace("\\\r\n", " ").replace("\\\n", " "));
		RestRequest r = new RestRequest();
		boolean hasUrl = false;
		for (int i = 1; i < args.size(); i++) {
			String a = args.get(i);
			boolean hasNext = i + 1 < args.size();
			// The method name is upper-cased before the lookup, so "-X patch" sets PATCH.
			if ((a.equals("-X") || a.equals("--request")) && hasNext) {
				String m = args.get(++i).toUpperCase();
				try {
					r.setMethod(HttpMethod.valueOf(m));
				} catch (IllegalArgumentException ex) {
					// a method outside HttpMethod keeps the current one
				}
			} else if ((a.equals("-H") || a.equals("--header")) && hasNext) {
				String h = args.get(++i);
				// The header is split at its first colon, so "Content-Type: application/json"
				// gives the key Content-Type and the value application/json. A header with no
				// colon keeps its whole text as the key and gets an empty value.
				r.getHeaders().put(StringUtils.substringBefore(h, ":").trim(), StringUtils.substringAfter(h, ":").trim());
			} else if ((a.equals("-d") || a.startsWith("--data")) && hasNext) {
				r.setBody(args.get(++i));
				// A body on a request that is still GET switches it to POST, while an explicit -X
				// given earlier is kept.
				if (r.getMethod() == HttpMethod.GET) {
					r.setMethod(HttpMethod.POST);
				}
			} else if (!a.startsWith("-") && (!hasUrl || a.contains("://"))) {
				hasUrl = true;
				r.setUrl(a.contains("://") ? "/" + StringUtils.substringAfter(StringUtils.substringAfter(a, "://"), "/") : a);
			}
		}
		return r;
	}

	/**
	 * Splits on whitespace outside quotes. Single or double quotes group text and are dropped,
	 * while the other kind of quote inside them is kept as a character. For example, -H 'A: b'
	 * gives the two tokens -H and A: b. A backslash escapes nothing, and an unclosed quote runs to
	 * the end of the string.
	 */
	private List<String> tokenize(String s) {
		List<String> tokens = new ArrayList<>();
		StringBuilder current = null;
		char quote = 0;
		for (char c : s.toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					current.append(c);
				}
			} else if (Character.isWhitespace(c)) {
				if (current != null) {
					tokens.add(current.toString());
					current = null;
				}
			} else {
				if (current == null) {
					current = new StringBuilder();
				}
				if (c == '\'' || c == '"') {
					quote = c;
				} else {
					current.append(c);
				}
			}
		}
		if (current != null) {
			tokens.add(current.toString());
		}
		return tokens;
	}
}
