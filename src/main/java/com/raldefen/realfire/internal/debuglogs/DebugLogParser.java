/*
 * Reads the whole file, matches each line against ENTRY, and turns each matching line into an
 * entry numbered from 1. A stack of open units builds the tree: an entry goes under the innermost
 * open unit, or among the roots when none is open. Each entry's block time runs until the next
 * entry starts. Lines that do not match are appended to the entry before them; any such lines
 * before the first entry are dropped. Cancelling through the monitor throws
 * OperationCanceledException, and a read failure is rethrown as UncheckedIOException.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.realfire.internal.debuglogs.model.LogEventType;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Parses Salesforce debug logs: entry lines "HH:mm:ss.SSS (nanos)|EVENT_TYPE|details", where a line
 * of another form continues the entry before it. A *_STARTED, *_BEGIN, *_START or *_ENTRY entry
 * whose closing type is known opens a unit that the closing entry ends.
 */
public class DebugLogParser {
	/**
	 * Groups: 1 is the time text, 2 the nanosecond counter, 3 the type name, and 4 the optional
	 * details after the second bar.
	 */
	private static final Pattern ENTRY = Pattern.compile("^(\\d{1,2}:\\d{2}:\\d{2}(?:\\.\\d+)?) \\((\\d+)\\)\\|([A-Z_0-9]+)(?:\\|(.*))?$");
	private static final List<String> OPENERS = Arrays.asList("_STARTED", "_BEGIN", "_START", "_ENTRY");
	private static final List<String> CLOSERS = Arrays.asList("_FINISHED", "_END", "_EXIT");
	/**
	 * Only these names can close a unit, so that an opener whose closer is not a known type never
	 * stays open.
	 */
	private static final Set<String> TYPES = Arrays.stream(LogEventType.values()).map(Enum::name)
			.collect(Collectors.toSet());

	/**
	 * A null charset reads UTF-8.
	 */
	public DebugLogContent parseLogFile(File file, Charset charset, IProgressMonitor monitor) {
		List<String> lines;
		try {
			lines = Files.readAllLines(file.toPath(), charset == null ? StandardCharsets.UTF_8 : charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		SubMonitor progress = SubMonitor.convert(monitor, "Parsing " + file.getName(), lines.size());
		List<DebugLogEntry> entries = new ArrayList<>();
		List<DebugLogEntry> roots = new ArrayList<>();
		Deque<DebugLogEntry> open = new ArrayDeque<>();
		DebugLogEntry last = null;
		for (String line : lines) {
			if (progress.isCanceled())
				throw new OperationCanceledException();
			progress.worked(1);
			Matcher m = ENTRY.matcher(line);
			if (!m.matches()) {
				// Continuation lines add to the entry before them and do not count toward its
				// block time.
				if (last != null)
					last.appendLine(line);
				continue;
			}
			// The entry number is its 1-based position among matched lines; continuation lines are
			// not counted.
			DebugLogEntry entry = new DebugLogEntry(entries.size() + 1, m.group(1), Long.parseLong(m.group(2)),
					m.group(3), m.group(4) == null ? "" : m.group(4));
			// The previous entry's block time ends where this entry starts.
			if (last != null)
				last.setNextStart(entry.getStartTime());
			entries.add(entry);
			last = entry;
			// A closing entry is added to its unit's children inside close, so it is not added
			// here again.
			if (close(open, entry))
				continue;
			(open.isEmpty() ? roots : open.peek().getChildren()).add(entry);
			// For METHOD_ENTRY the key is METHOD, and the entry is pushed only if METHOD_FINISHED,
			// METHOD_END or METHOD_EXIT names a constant.
			String key = unitKey(entry.getTypeName(), OPENERS);
			if (key != null && CLOSERS.stream().anyMatch(s -> TYPES.contains(key + s)))
				open.push(entry);
		}
		// The last entry has no next entry, so its block time is zero.
		if (last != null)
			last.setNextStart(last.getStartTime());
		return new DebugLogContent(entries, roots);
	}

	/**
	 * Ends the innermost open unit of the entry's kind, with the units inside it; false when the
	 * entry ends none.
	 */
	private boolean close(Deque<DebugLogEntry> open, DebugLogEntry entry) {
		String key = unitKey(entry.getTypeName(), CLOSERS);
		// A closer with no matching open unit stays an ordinary entry instead of emptying the
		// whole stack.
		if (key == null || open.stream().noneMatch(o -> key.equals(unitKey(o.getTypeName(), OPENERS))))
			return false;
		DebugLogEntry unit;
		// Inner units that were never closed are popped along with the unit and get no unit end
		// time.
		do {
			unit = open.pop();
		} while (!key.equals(unitKey(unit.getTypeName(), OPENERS)));
		unit.getChildren().add(entry);
		unit.setUnitEnd(entry.getStartTime());
		return true;
	}

	private String unitKey(String type, List<String> suffixes) {
		// Takes the first suffix in list order that the name ends with and strips it; returns null
		// when none matches.
		return suffixes.stream().filter(type::endsWith).findFirst()
				.map(s -> type.substring(0, type.length() - s.length())).orElse(null);
	}
}
