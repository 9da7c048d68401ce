/*
 * Editor input that opens the stored results of one analysis run under the run's connection,
 * titled with its job's name. createWidget builds the results composite for that run. equals and
 * hashCode extend the superclass identity with the run.
 */
package com.raldefen.realfire.internal.fielddataanalysis;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.fielddataanalysis.model.FdaRun;
import com.raldefen.realfire.ui.editor.widgeted.WidgetedConnectionEditorInput;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class FieldDataAnalysisEditorInput extends WidgetedConnectionEditorInput {

	private FdaRun run;

	public FieldDataAnalysisEditorInput(FdaRun run) {
		// The title is "FDA Results - " followed by the name of the job found by the run's job id.
		super(ConnectionService.INSTANCE.findById(run.getConnId()),
				"FDA Results - " + FdaJobStore.INSTANCE.findJob(run.getJobId()).getName());
		
		this.run = run;
	}

	@Override
	public String getImageName() {
		return "icons2/DataFlowAnalyser.png";
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public Control createWidget(Composite comp) {
		return new FieldDataAnalysisResultsComposite(comp, this.run);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the run into the superclass hash with the usual prime-31 step, matching the run
		// check in equals.
		result = prime * result + ((run == null) ? 0 : run.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FieldDataAnalysisEditorInput other = (FieldDataAnalysisEditorInput) obj;
		// Two inputs are equal only when the superclass agrees and both hold equal runs or both
		// hold none.
		if (run == null) {
			if (other.run != null)
				return false;
		} else if (!run.equals(other.run))
			return false;
		return true;
	}
}
