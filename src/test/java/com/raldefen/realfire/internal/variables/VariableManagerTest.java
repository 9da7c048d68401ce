package com.raldefen.realfire.internal.variables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.realfire.internal.connection.StandInConnection;
import com.raldefen.realfire.internal.variables.model.Var;
import com.raldefen.realfire.internal.variables.model.VarQuoteType;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Custom and standard variables of scripts, resolved against a connection to the stand-in org. */
class VariableManagerTest {
	@RegisterExtension
	static final StandInConnection.Listed org = new StandInConnection.Listed();
	final VariableManager vars = VariableManager.instance;

	/** The connection's value wins over the default; auto quotes only non-numbers; unknown names stay. */
	@Test
	void resolvesVariablesForAConnection() {
		vars.addVar(new Var().setName("region").setDefaultValue("EU").setValue("Stand-in", "US"));
		vars.addVar(new Var().setName("limit").setDefaultValue("5"));
		vars.addVar(new Var().setName("raw").setDefaultValue("Name").setQuoteType(VarQuoteType.no));
		var r = vars.resolve(org.con, "select ${raw} from Account where Region = ${region} and OwnerId = ${rf.userId}"
				+ " and Email = ${rf.userEmail} limit ${limit} ${nope}");
		String userId = org.con.getActiveSession().getUserId();
		assertEquals("select Name from Account where Region = 'US' and OwnerId = '" + userId + "' and Email = '"
				+ org.con.getActiveSession().getEmail() + "' limit 5 ${nope}", r.fst());
		assertEquals(List.of("nope"), r.snd());
		vars.removeVars(List.of(vars.findVar("region"), vars.findVar("limit"), vars.findVar("raw")));
	}

	/** name=value lines update known variables and add new ones; all is saved to the workspace. */
	@Test
	void importsSavesAndRemovesVariables() throws Exception {
		vars.addVar(new Var().setName("city").setDefaultValue("Oslo"));
		vars.importVars("city=Bergen\n stage =Closed Won\nempty", "Stand-in", false);
		assertEquals("Oslo", vars.findVar("city").getDefaultValue());
		assertEquals("Bergen", vars.findVar("city").getValue("Stand-in"));
		assertEquals("Closed Won", vars.findVar("stage").getValue("Stand-in"));
		assertEquals("", vars.findVar("empty").getValue("Stand-in"));
		String saved = Files.readString(Path.of(WorkspaceManager.instance.getRealfireVarsPath()));
		assertTrue(saved.contains("Closed Won") && saved.contains("Bergen"), saved);

		vars.removeVars(List.of(vars.findVar("city"), vars.findVar("stage"), vars.findVar("empty")));
		assertNull(vars.findVar("stage"));
		assertTrue(!Files.readString(Path.of(WorkspaceManager.instance.getRealfireVarsPath())).contains("Bergen"));
	}

	/** Only the first '=' ends the name: the rest of the line is the value. */
	@Test
	void importsAValueThatHoldsAnEqualsSign() {
		vars.importVars("filter=Amount = 5", "Stand-in", true);
		assertEquals("Amount = 5", vars.findVar("filter").getDefaultValue());
		vars.removeVars(List.of(vars.findVar("filter")));
	}

	/** A variable with neither a value nor a default stays unresolved. */
	@Test
	void leavesAVariableWithoutValueUnresolved() {
		vars.addVar(new Var().setName("unset"));
		var r = vars.resolve(org.con, "select Id from Account where Name = ${unset}");
		assertEquals(List.of("unset"), r.snd());
		vars.removeVars(List.of(vars.findVar("unset")));
	}
}
