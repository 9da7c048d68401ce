/*
 * Mutable name/value pair with chainable setters, ordered by name so that lists of properties can
 * be sorted. A null name compares as an empty string, so unnamed entries sort first.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;

public class Property implements Comparable {

    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public Property setName(String name) {
        this.name = name;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public Property setValue(Object value) {
        this.value = value;
        return this;
    }

    public int compareByName(Property p) {
        return Dtils.emptyIfNull(name).compareTo(Dtils.emptyIfNull(p.getName()));
    }

    @Override
    public int compareTo(Object o) {
        return compareByName((Property)o);
    }
}
