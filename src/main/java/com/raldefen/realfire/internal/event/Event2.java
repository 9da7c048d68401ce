/*
 * Carries an EventType plus a string-keyed map. getData reads the entry stored under the name of
 * EventType.Key_Data, which is the key EventService uses for published data, and hasData is true
 * when that entry is non-null.
 */
package com.raldefen.realfire.internal.event;

import java.util.HashMap;
import java.util.Map;

public class Event2 {

    private EventType type;
    private Map<String, Object> data = new HashMap<>();

    public Event2(EventType type) {
        this(type, new HashMap<>());
    }

    public Event2(EventType type, Map<String, Object> data) {
        this.type = type;
        this.data = data;
    }

    public EventType getType() {
        return type;
    }

    public Object get(String key) {
        return data.get(key);
    }

    public Object getData() {
        return get(EventType.Key_Data.name());
    }

	public boolean hasData() {
		return getData() != null;
	}
    
    @Override
    public String toString() {
        return "Event [type=" + type +"]";
    }

}
