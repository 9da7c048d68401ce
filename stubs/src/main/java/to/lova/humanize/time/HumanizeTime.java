// Stand-in for the humanize library's HumanizeTime (to.lova.humanize), which no registry serves;
// written from its callers. Tells a moment relative to another in words, e.g. "5 minutes ago".
package to.lova.humanize.time;

import java.time.Duration;
import java.time.temporal.Temporal;

public class HumanizeTime {
	private static final String[] UNITS = { "year", "month", "week", "day", "hour", "minute" };
	private static final long[] SECONDS = { 365 * 86400L, 30 * 86400L, 7 * 86400L, 86400L, 3600L, 60L };

	private final Temporal time;

	public HumanizeTime(Temporal time) {
		this.time = time;
	}

	/** The time relative to reference: "just now", "3 hours ago" or "in 2 days". */
	public String from(Temporal reference) {
		long seconds = Duration.between(time, reference).getSeconds();
		long abs = Math.abs(seconds);
		for (int i = 0; i < UNITS.length; i++) {
			long count = abs / SECONDS[i];
			if (count > 0) {
				String text = count + " " + UNITS[i] + (count == 1 ? "" : "s");
				return seconds > 0 ? text + " ago" : "in " + text;
			}
		}
		return "just now";
	}
}
