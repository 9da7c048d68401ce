/*
 * Panel that shows values published on the ValueViewer_Value event as text in a viewer widget set
 * up for XML. A writable value replaces the viewer with a fresh one before its text is set. Any
 * other value reuses the current viewer, and null clears it. The constructor starts with a
 * placeholder viewer reading No value to show.
 */
package com.raldefen.realfire.internal.valueviewer;

import com.raldefen.realfire.internal.common.widgets.EditorLanguage;
import com.raldefen.realfire.internal.common.widgets.SubscribedComposite;
import com.raldefen.realfire.internal.common.widgets.SubscribedPanel;
import com.raldefen.realfire.internal.common.widgets.TextViewerWidget;
import com.raldefen.realfire.internal.common.widgets.Toolbar;
import com.raldefen.realfire.internal.event.EventType;
import com.raldefen.realfire.internal.ui.Utils;
import com.raldefen.realfire.internal.valueviewer.model.WritableValue;

import org.eclipse.swt.widgets.Composite;

public class ValueViewerPanel extends SubscribedComposite {

  private SubscribedPanel content;
  private Toolbar toolbar;
  private TextViewerWidget messageView;

  public ValueViewerPanel(Composite parent) {
    super(parent);
    subs.subscribe(EventType.ValueViewer_Value, e -> showValue(e.getData()));
    createToolbar();
    content = new SubscribedPanel(this);
    showNoValue();
  }

  private void createToolbar() {
    toolbar = new Toolbar(this);
    toolbar.onFilter(t -> handleText(t));
  }

  private void handleText(String text) {
    // Text changes are ignored.
  }

  private void showValue(Object value) {
    // Null empties the current viewer rather than bringing back the placeholder text.
    if (value == null) {
      messageView.setText("");
      return;
    }

    if (value instanceof WritableValue) {
      showWritableValue((WritableValue)value);
    } else {
      messageView.setText(value.toString());
    }
  }

  private void showWritableValue(WritableValue value) {
    // The old viewer is disposed and messageView is repointed, so later non-writable values write
    // into this new widget.
    Utils.disposeChildren(content);
    messageView = new TextViewerWidget(content, true, true, false, EditorLanguage.xml);
    messageView.setText(value.toString());
  }

  private void showNoValue() {
    Utils.disposeChildren(content);
    messageView = new TextViewerWidget(content, true, true, false, EditorLanguage.xml);
    messageView.setText("No value to show");
  }
}
