/*
 * Background job for a group's translations that reports its outcome through two callbacks. An
 * exception whose text says the Translations entity is not available in the organization counts as
 * a normal outcome. In that case the group gets "Translations_Status" set to "NOT_AVAILABLE" and
 * the success callback still runs synchronously on the UI thread. Any other exception posts the
 * error callback and is rethrown wrapped in SystemException. endDetailsRetrieval is called on the
 * group in every case.
 */
package com.raldefen.realfire.internal.retrieval;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.ui.model.ComponentGroup;
import com.sforce.soap.metadata.Translations;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class TranslationsRetrievalJob extends Job {
  private final ComponentGroup group;
  private final Runnable onSuccess;
  private final Runnable onError;

  public TranslationsRetrievalJob(ComponentGroup group, Runnable onSuccess, Runnable onError) {
    super(new StringBuilder().append("Retrieving ").append(group.getType().toString()).append(" Translations").toString());
    this.group = group;
    this.onSuccess = onSuccess;
    this.onError = onError;
    setPriority(20);
    setUser(false);
  }

  protected IStatus run(IProgressMonitor monitor) {
    try {
      List tns = null;
      // A TreeMap keeps the entries ordered by full name.
      Map tnsData = new TreeMap();
      for (Translations t : (List<Translations>) tns) {
        // Entries without a full name are left out of the map.
        if (StringUtils.isNotEmpty(t.getFullName())) {
          tnsData.put(t.getFullName(), new com.raldefen.realfire.ui.model.Translations(t));
        }
      }
      this.group.setAttribute("Translations", tnsData);
      
      if (this.onSuccess != null) {
        Utils.getDisplay2().syncExec(this.onSuccess);
      }
      return Status.OK_STATUS;
    } catch (Exception e) {
      if (!e.toString().contains("Entity type 'Translations' is not available in this organization")) {
        Utils.runInUiThread(this.onError);
        throw new SystemException(e.getMessage(), e);
      }
      this.group.setAttribute("Translations_Status", "NOT_AVAILABLE");
      if (this.onSuccess != null) {
        Utils.getDisplay2().syncExec(this.onSuccess);
      }
    }finally {
    	this.group.endDetailsRetrieval();
    }
    return Status.OK_STATUS;
  }
}
