/*
 * An in-process publish/subscribe registry shared through INSTANCE. Handlers are stored per event
 * type under a generated id returned by subscribe, and that id is the only handle unsubscribe
 * accepts. publish calls each handler for the event's type on the caller's thread, logging a
 * handler's exception so the remaining handlers still run. publishAsync hands the same work to a
 * three-thread daemon pool. After shutdown, both publish paths log a warning and drop the event.
 */
package com.raldefen.realfire.internal.event;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.logging.ErrorLogger;
import com.raldefen.realfire.internal.ui.Utils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes events to the handlers subscribed to their type.
 */
public class EventService {

    private static final Logger logger = LoggerFactory.getLogger(EventService.class);

    public static EventService INSTANCE = new EventService();

    /**
     * Both map levels are concurrent, so subscribe and unsubscribe can run while publish iterates
     * on another thread; handlers run in no defined order.
     */
    private Map<EventType, Map<String, Consumer<Event2>>> subscribers =new ConcurrentHashMap<>();

    /**
     * Daemon threads do not keep the JVM running, and threads are named EventService-0,
     * EventService-1 and so on.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactoryBuilder().setNameFormat("EventService-%d").setDaemon(true).build());

    private AtomicBoolean closed=new AtomicBoolean(false);

    private EventService() {}

    public String subscribe(EventType event, Consumer<Event2> handler) {

        Map<String, Consumer<Event2>> handlers = subscribers.computeIfAbsent(event, e -> new ConcurrentHashMap<>());

        String id = Utils.newUuid();
        handlers.put(id, handler);
        return id;
    }

    public EventService publish(Event2 event) {

        if (closed.get()) {
            logger.warn("EventService is closed so not processing the event " + event);
            return this;
        }

        Map<String, Consumer<Event2>> handlers = subscribers.get(event.getType());

        // A type with no handler map yet is simply ignored.
        if (handlers==null) {
            return this;
        }

        for(Consumer<Event2> handler: handlers.values()) {
            try {
                handler.accept(event);

            } catch (Exception e) {
                ErrorLogger.INSTANCE.error("Error while publishing event " + event.getType() + " to " + handler, e);
            }
        }
        
        return this;
    }

    public EventService publish(EventType eventType) {
        return publish(new Event2(eventType));
    }

    public EventService publish(EventType eventType, Object data) {
        return publish(new Event2(eventType, Dtils.mapOf(EventType.Key_Data.name(), data)));
    }

    public EventService publishAsync(EventType eventType, Object data) {
        if (closed.get()) {
            logger.warn("EventService is closed so not processing the event " + eventType);
            return this;
        }

        Dtils.runQuietly(() -> {
            executor.submit(() -> {
                // The event is built on the pool thread and goes through publish, so the closed
                // check runs again there.
                publish(new Event2(eventType, Dtils.mapOf(EventType.Key_Data.name(), data)));
            });
        });
        return this;
    }

    /**
     * The id does not record its type, so it is removed from every type's map; an unknown id
     * changes nothing.
     */
    public EventService unsubscribe(String uId) {

        subscribers.values().forEach(m -> {
            m.remove(uId);
        });
        
        return this;
    }

    public EventService unsubscribeAll(List<String> idList) {
        idList.forEach(id -> unsubscribe(id));
        return this;
    }

    public void shutdown() {
        closed.set(true);
        // shutdownNow interrupts running tasks and discards queued ones. The wait for running
        // tasks is capped at 30 seconds.
        executor.shutdownNow();
        Dtils.runQuietly(() -> executor.awaitTermination(30, TimeUnit.SECONDS));
    }

    /**
     * Logs only types that still have handlers, printing each handler map by id.
     */
    public void logSubscriptions() {
        if (subscribers.isEmpty()) {
            return;
        }

        logger.info("Active event subscriptions are: ");
        for (EventType type : subscribers.keySet()) {
            if (!subscribers.get(type).isEmpty()) {
                logger.info(type + ": " + subscribers.get(type));
            }
        }
    }

}
