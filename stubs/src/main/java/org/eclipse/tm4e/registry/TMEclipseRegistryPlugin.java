// Stand-in for tm4e's TMEclipseRegistryPlugin, which Maven Central doesn't serve; written from its
// callers. Its registry holds no TextMate grammars, so viewers fall back to plain text.
package org.eclipse.tm4e.registry;

import org.eclipse.tm4e.core.grammar.IGrammar;

public class TMEclipseRegistryPlugin {
	private static final GrammarRegistryManager manager = new GrammarRegistryManager();

	public static GrammarRegistryManager getGrammarRegistryManager() {
		return manager;
	}

	public static class GrammarRegistryManager {
		/** Null: no grammar is registered for any scope. */
		public IGrammar getGrammarForScope(String scopeName) {
			return null;
		}
	}
}
