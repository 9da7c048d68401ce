package com.raldefen.realfire.internal.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The update check offers a release only when it is newer than the running one. */
class SemanticVersionTest {

	@Test
	void comparesNumericallyPartByPart() {
		assertTrue(new SemanticVersion("1.10.0").isNewerThan(new SemanticVersion("1.9.12")));
		assertTrue(new SemanticVersion("2.3.4").isSameAs(new SemanticVersion(2, 3, 4)));
		assertTrue(new SemanticVersion("3.4.1").isBelowVersion(3, 4, 2));
		assertFalse(new SemanticVersion("3.5.0").isBelowVersion(3, 4, 9));
	}

	@Test
	void textThatIsNoVersionCountsAsZero() {
		assertTrue(new SemanticVersion("beta").isOlderThan(new SemanticVersion("0.0.1")));
	}
}
