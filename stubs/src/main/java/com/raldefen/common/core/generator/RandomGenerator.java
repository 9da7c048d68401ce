// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.generator;

import java.security.SecureRandom;

public class RandomGenerator {

	public static final RandomGenerator INSTANCE = new RandomGenerator();

	private final SecureRandom random = new SecureRandom();

	private RandomGenerator() {
	}

	/** A random non-negative long. */
	public long randomLong() {
		return random.nextLong() & Long.MAX_VALUE;
	}
}
