// Stand-in for tm4e's IGrammar (TextMate grammars for Eclipse), which Maven Central doesn't serve;
// written from its callers. No grammar engine comes with this stand-in, so no grammar exists.
package org.eclipse.tm4e.core.grammar;

public interface IGrammar {
}
