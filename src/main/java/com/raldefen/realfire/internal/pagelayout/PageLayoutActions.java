/*
 * Adds a menu item that opens the page layout editor for every given layout record, building the
 * editor URL from the record's object and its pageLayoutId.
 */
package com.raldefen.realfire.internal.pagelayout;

import com.raldefen.common.core.model.Record;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;

import java.util.List;

public class PageLayoutActions {

  public static void addEditAction(SalesforceConnection connection, MenuBuilder mb, List<Record> layouts) {
    mb.addItem("Edit Page Layut", () -> {
      layouts.forEach(pageLayout -> {
        SobjectSummary os = connection.getSobjectSummary(pageLayout.getString("object"));
        // A layout whose object has no summary on this connection is skipped, and the remaining
        // layouts still open.
        if (os != null) {
          String url = new StringBuilder("/layouteditor/layoutEditor.apexp?type=")
              .append(os.getEnumOrId())
              .append("&lid=")
              .append(pageLayout.getString("pageLayoutId"))
              .toString();
          connection.openUrl(url);
        }
      });
    });
  }
}
