/*
 * Supplies drag data from the explorer tree as plain text. A drag is vetoed when nothing is
 * selected. Otherwise each selected node becomes its qualified name or label, and the results are
 * joined with commas.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerField;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;

public class ExplorerDragListener implements DragSourceListener {

  private TreeViewer viewer;

  public ExplorerDragListener(TreeViewer viewer) {
    this.viewer = viewer;
  }

  @Override
  public void dragStart(DragSourceEvent event) {
    List elements = Utils.getSelectedElements(viewer);
    if (elements == null || elements.isEmpty()) {
      // Clearing doit cancels the drag before any data is requested.
      event.doit = false;
      return;
    }
  }

  @Override
  public void dragSetData(DragSourceEvent event) {
    List selectedElements = Utils.getSelectedElements(viewer);

    // No data is set when the selection is empty or the drop target did not ask for text.
    if (selectedElements.isEmpty() || !TextTransfer.getInstance().isSupportedType(event.dataType))
      return;

    List<String> qualifiedNames = new ArrayList<>();
    for (Object o : selectedElements) {
      if (o instanceof ExplorerField) {
        qualifiedNames.add(((ExplorerField) o).getQualifiedName());
      } else if (o instanceof ExplorerObject) {
        qualifiedNames.add(((ExplorerObject) o).getQualifiedName());
      } else {
        // Every selected element that is not a field or object must be an ExplorerBase with a
        // non-null label, or the cast or toString fails.
        qualifiedNames.add(((ExplorerBase) o).getLabel().toString());
      }
    }
    // For example, two selected nodes named A and B produce "A, B".
    event.data = Dtils.join(qualifiedNames, ", ");
  }

  @Override
  public void dragFinished(DragSourceEvent event) {}
}
