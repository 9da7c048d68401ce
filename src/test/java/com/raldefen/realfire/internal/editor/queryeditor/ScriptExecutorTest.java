package com.raldefen.realfire.internal.editor.queryeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.realfire.internal.savedscripts.model.ScriptType;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A query-editor script is cut into statements, each typed by how it starts; DML is shown as the SOQL it would touch. */
class ScriptExecutorTest {
	private final ScriptExecutor executor = ScriptExecutor.instance;

	@Test
	void collectsTheDmlOfAScriptAsSoql() {
		String script = "select Id from Account; // ; in a comment\n"
				+ "delete from Contact where Email = \"a;b@x.example\";\n"
				+ "/* again */ delete from Contact where Email = \"a;b@x.example\";\n"
				+ "update Project__c set Status__c = 'Done' where Name = 'X';;";
		// comments go first, a repeated statement runs once, the select is not DML
		assertEquals(List.of("SELECT Id FROM Contact WHERE Email = \"a;b@x.example\"",
				"SELECT Id, Status__c FROM Project__c WHERE Name = 'X'"), executor.collectDml(null, script));
	}

	@Test
	void typesStatementsByTheirFirstWord() {
		assertEquals(List.of(ScriptType.soql, ScriptType.sosl, ScriptType.insert, ScriptType.update, ScriptType.delete,
				ScriptType.undelete, ScriptType.purge, ScriptType.rest, ScriptType.apex),
				List.of("/* x */ SELECT Id from Account", "find {a}", "insert into A", "update A", "delete from A",
						"undelete from A", "purge from A", "{\"url\": \"/x\"}", "System.debug(1);").stream()
						.map(executor::detectType).toList());
		// single and double quotes protect a ';'
		assertEquals(List.of("a = 'x;y'", "b = \"x;y\""), executor.splitStatements(" a = 'x;y'; ;b = \"x;y\";"));
		assertThrows(BusinessException.class, () -> executor.collectDml(null, "  "));
		assertThrows(BusinessException.class, () -> executor.collectDml(null, "select Id from Account"));
	}
}
