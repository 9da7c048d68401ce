/*
 * Context-menu action that collapses the owner's selected tree item and all of its descendants; a
 * level of -1 is JFace's value for all levels.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

class CollapseDownAction extends Action {
   final DatatableViewer owner;

   CollapseDownAction(DatatableViewer owner, String text, ImageDescriptor image) {
      super(text, image);
      this.owner = owner;
   }

   public void run() {
      this.owner.viewer.collapseToLevel(this.owner.getSelectedItem(), -1);
   }
}
