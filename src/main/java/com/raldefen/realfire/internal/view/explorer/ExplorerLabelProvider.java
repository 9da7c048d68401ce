/*
 * Serves as both content provider and label provider for the explorer tree. Root nodes come from
 * ExplorerConnectionResolver. Children load lazily: the first request for a node that has children
 * but is not yet loaded starts a background fetch and returns the node's loader placeholders.
 * Later requests, once loading is done, return the real children. Cells show the node's styled
 * label and image, and connection nodes get their configured colour only when licensed. Double
 * clicks go to ActionsManager, and connect jobs refresh the connection node afterwards.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.realfire.internal.connection.ConnectJob;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.features.LicenseFeatures;
import com.raldefen.realfire.internal.actions.ActionsManager;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.LabelProvider2;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerBase;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.ui.UIResources;

import java.util.function.Consumer;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class ExplorerLabelProvider extends StyledCellLabelProvider
    implements ILabelProvider, ITreeContentProvider {
  private TreeViewer viewer = null;
  private ExplorerConnectionResolver rootState = ExplorerConnectionResolver.INSTANCE;
  private ActionsManager openAction = ActionsManager.INSTANCE;

  public ExplorerLabelProvider() {}

  /**
   * Only this constructor sets viewer. The error handler in getChildren, connectThen and
   * onDoubleClick all need it.
   */
  public ExplorerLabelProvider(final TreeViewer treeViewer) {
    this.viewer = treeViewer;
    treeViewer.addDoubleClickListener(event -> onDoubleClick(event));
  }

  @Override
  public void dispose() {}

  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

  @Override
  public Object[] getElements(Object inputElement) {
    return rootState.getRoots().toArray();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object[] getChildren(Object ele) {
    ExplorerBase base = (ExplorerBase) ele;
    // While a fetch is running the viewer gets placeholders, so repeated calls do not start a
    // second fetch.
    if (base.isLoading()) {
      return base.getLoaderArray();
    }
    if (base.hasChildren() && !base.isLoaded()) {
      // Loading is marked before the job is scheduled, so any getChildren call in between takes
      // the placeholder branch above.
      base.startLoading();

      // Runs on the UI thread. It reports the error, collapses the node and everything under it,
      // clears the node's label and redraws it.
      Consumer onError =
          (Consumer<Throwable>)
              e ->
                  Utils.runInUiThread(
                      () -> {
                        Utils.handleError(e);
                        viewer.collapseToLevel(base, AbstractTreeViewer.ALL_LEVELS);
                        base.clearLabel();
                        Utils.updateViewer(viewer, base);
                      });

      SalesforceConnection connection = base.getConnection();
      // Nodes tied to a connection fetch through that connection's progress runner; all other
      // nodes use a generic job with the same loading status.
      if (connection != null) {
        connection.runWithProgress(
            base.getLoadingStatus(),
            monitor -> base.fetchDetails(null, onError, monitor));
      } else {
        Utils.createJob(
            base.getLoadingStatus(),
            monitor -> base.fetchDetails(null, onError, monitor));
      }
      // The viewer shows these placeholders until the fetch updates the node.
      return base.getLoaderArray();
    } else {
      return Utils.nonNullList(base.getChildren()).toArray();
    }
  }

  @Override
  public Object getParent(Object element) {
    return ((ExplorerBase) element).getParent();
  }

  @Override
  public boolean hasChildren(Object element) {
    return ((ExplorerBase) element).hasChildren();
  }

  @Override
  public void update(ViewerCell cell) {
    Object element = cell.getElement();
    StyledString label = ((ExplorerBase) element).getLabel();
    cell.setImage(getImage(element));
    // A node with no label is drawn with empty text.
    if (label != null) {
      cell.setText(label.toString());
      cell.setStyleRanges(label.getStyleRanges());
    } else {
      cell.setText("");
    }
    // Without a licence the foreground is reset to the default, so no earlier colour stays on the
    // cell.
    if (element instanceof ExplorerConnection) {
      if (LicenseFeatures.INSTANCE.isLicensed()) {
        Color color =
            UIResources.getColor(
                ((ExplorerConnection) element).getConnection().getConfig().getColor());
        cell.setForeground(color);
      } else {
        cell.setForeground(null);
      }
    }

    // Called last, so the text and style ranges set above are what gets painted.
    super.update(cell);
  }

  @Override
  public String getToolTipText(Object element) {
    return ((ExplorerBase) element).getTooltip();
  }

  @Override
  public int getToolTipDisplayDelayTime(Object object) {
    // Tooltips appear after 500 milliseconds.
    return 500;
  }

  @Override
  public int getToolTipStyle(Object object) {
    return super.getToolTipStyle(object);
  }

  @Override
  public String getText(Object element) {
    return LabelProvider2.instance.getDisplayText(element);
  }

  @Override
  public Image getImage(Object element) {
    return ImageProvider.getObjectImage(element);
  }

  public void connect(SalesforceConnection connection) {
    connectThen(connection, null);
  }

  public void connectThen(SalesforceConnection connection, Runnable runnable) {
    // An already connected connection returns here, so runnable is not run in that case.
    if (connection.isConnected()) return;

    Utils.scheduleJob(
        new ConnectJob(
            connection,
            () -> {
              // The first callback refreshes the connection node and then runs runnable if one was
              // given; the second callback only refreshes the node.
              viewer.update(connection, null);
              if (runnable != null) {
                runnable.run();
              }
            },
            () -> {
              viewer.update(connection, null);
            }));
  }

  public void onDoubleClick(DoubleClickEvent event) {
    // Whatever is selected when the double click arrives is handed to ActionsManager to open.
    openAction.openExplorerSelection(Utils.getSelectedElements(viewer));
  }
}
