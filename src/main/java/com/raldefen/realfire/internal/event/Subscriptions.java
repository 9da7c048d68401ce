/*
 * Collects the ids returned by EventService.INSTANCE.subscribe so an owner can remove all its
 * handlers with one unsubscribe call. The id list is not cleared afterwards, so a second call
 * removes the same ids again, which changes nothing.
 */
package com.raldefen.realfire.internal.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Subscriptions {

    private List<String> subscriptionIds = new ArrayList<>();

    public Subscriptions subscribe(EventType event, Consumer<Event2> handler) {
        subscriptionIds.add(EventService.INSTANCE.subscribe(event, handler));
        return this;
    }

    public Subscriptions subscribe(List<EventType> events, Consumer<Event2> handler) {
        events.forEach(e -> {
            subscriptionIds.add(EventService.INSTANCE.subscribe(e, handler));
        });
        return this;
    }

    public void unsubscribe() {
        EventService.INSTANCE.unsubscribeAll(subscriptionIds);
    }
}
