/*
 * Bundles a connection and a piece of text with the record ids that UiHelper.extractIds pulls from
 * that text when the request is built. Connection and text stay fixed after construction, while
 * setIds can replace the id list and returns the request for chaining.
 */
package com.raldefen.realfire.internal.recordpreview.model;

import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.ArrayList;
import java.util.List;

public class RecordPreviewRequest {
    private SalesforceConnection conn;
    private String text;
    private List<String> ids = new ArrayList<String>();
    
    public RecordPreviewRequest(SalesforceConnection conn, String text) {
        this.conn = conn;
        this.text = text;
        this.ids = UiHelper.extractIds(text);
    }
    
    public SalesforceConnection getConn() {
        return conn;
    }
    
    public String getText() {
        return text;
    }
    
    public List<String> getIds() {
        return ids;
    }
    
    public RecordPreviewRequest setIds( List<String> ids){
        this.ids = ids;return this;
    }
    
    @Override
    public String toString() {
        return "RecordPreviewRequest [conn=" + conn + ", text=" + text + ", ids=" + ids + "]";
    }


}
