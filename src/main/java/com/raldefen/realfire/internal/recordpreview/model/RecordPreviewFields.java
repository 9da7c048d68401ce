/*
 * Holds an object name and a list of field names, tagged with an id taken from UiHelper.newId when
 * the instance is created. The setters return the instance so calls can be chained, and addFields
 * merges in more names while dropping repeats. Equality and hashing look only at that id, so two
 * instances with the same object and fields are unequal unless they share the id.
 */
package com.raldefen.realfire.internal.recordpreview.model;

import com.raldefen.realfire.internal.focus.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecordPreviewFields{
    private String id = UiHelper.newId();
    private String sobject;
    private List<String> fields = new ArrayList<String>();
    
    public RecordPreviewFields() {
    }
    
    public RecordPreviewFields(String sobject, List<String> fields) {
        this.sobject = sobject;
        this.fields = fields;
    }
    
    public String getSobject(){
        return this.sobject;
    }

    public RecordPreviewFields setSobject( String sobject){
        this.sobject = sobject;return this;
    }

    public List<String> getFields(){
        return this.fields;
    }

    public RecordPreviewFields setFields( List<String> fields){
        this.fields = fields;return this;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        RecordPreviewFields other = (RecordPreviewFields)obj;
        if (id == null) {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        return true;
    }

    public void addFields(List<String> fields){
        // addAll writes into the current list, which can be the very list passed to the
        // constructor or to setFields.
        this.fields.addAll(fields);
        // distinct keeps the first occurrence in order, e.g. [Name, Id] plus [Id, Email] gives
        // [Name, Id, Email]; the field then points at a new list, so a list fetched earlier
        // through getFields is not the one that later calls update.
        this.fields = this.fields.stream().distinct().collect(Collectors.toList());
    }
}
