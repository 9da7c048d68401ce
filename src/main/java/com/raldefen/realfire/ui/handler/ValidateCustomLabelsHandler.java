/*
 * Checks the custom labels of the active CustomLabelsEditor and records warning markers under the
 * "Translations" type. Old markers for the group's connection username are removed first. Each
 * label then gets at most one warning for an empty default value and one for missing translations.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.editor.customlabels.CustomLabelsEditor;
import com.raldefen.realfire.ui.model.Component;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.raldefen.realfire.ui.model.CustomLabel;
import com.raldefen.realfire.ui.model.Translations;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IEditorPart;

public class ValidateCustomLabelsHandler extends RfeHandler {

    @Override
    public void execute(RfeExecutionEvent event) {
        IEditorPart editor = Utils.getActiveEditor();
        // Any other active editor, or none, makes the command do nothing.
        if(editor instanceof CustomLabelsEditor) {
            validateCustomLabels(((CustomLabelsEditor)editor).getGroup());
        }
    }

    public void validateCustomLabels(ComponentGroup compGrp) {
        // Deleting first keeps a rerun from stacking duplicate markers on top of earlier results.
        Utils.deleteProblemMarkers(compGrp.getConnection().getUsername(), "Translations");

        for(Component comp : compGrp.getComponents()) {
            CustomLabel label = (CustomLabel)comp;
            // isEmpty counts both null and "" as missing.
            if (StringUtils.isEmpty(label.getValue())) {
                logWarning(comp, "Default value missing for key " + label.getFullName());
            }
            boolean transWarning = false;

            // The group's "Translations" attribute maps a locale to its Translations; when it is
            // absent, only the default-value check applies.
            Map<String, Translations> transMap = (Map<String, Translations>) compGrp.getAttribute("Translations");

            if (transMap != null) {
                for (String locale : transMap.keySet()) {
                    Translations trans = (Translations)transMap.get(locale);
                    // The loop stops at the first locale with an empty label, so a label missing
                    // in both fr and de still gets a single warning.
                    if (StringUtils.isEmpty(trans.getCustomLabelTranslation(label.getFullName()).getLabel())) {
                        transWarning = true;
                        break;
                    }
                }
            }
            if (transWarning) {
                logWarning(comp, "Some Translations are missing for key " + label.getFullName());
            }
        }
    }

    /**
     * Every warning uses the "Translations" marker type so that the deletion at the start of
     * validateCustomLabels clears it on the next run.
     */
    public void logWarning(Component comp, String problem) {
        Utils.createProblemMarker(comp, "Translations", IMarker.SEVERITY_WARNING, problem);
    }

}
