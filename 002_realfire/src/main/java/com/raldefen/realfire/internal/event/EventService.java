/*
 * Delivers typed events to subscriber callbacks through one shared instance: subscribe stores a
 * callback under its event type and returns an id, and publish runs every callback stored for the
 * event's type on the calling thread. publishAsync hands the same delivery to a pool of three
 * daemon threads. The closed flag, set by shutdown, makes both publish paths log a warning and
 * skip delivery. unsubscribe and logSubscriptions work over the same type-to-callbacks map.
 */
package com.raldefen.realfire.internal.event;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.focus.UiHelper;
import com.raldefen.realfire.internal.trace.Tracer;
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

public class EventService {

	private static final Logger log = LoggerFactory.getLogger(EventService.class.getName());
	public static EventService instance = new EventService();

	/**
	 * Two-level map from event type to subscriber id to callback; both levels are concurrent maps,
	 * so subscribing or unsubscribing while another thread iterates a type's callbacks does not
	 * throw ConcurrentModificationException.
	 */
	private Map<EventType, Map<String, Consumer<Event2>>> subscribers = new ConcurrentHashMap<>();

	private ExecutorService executor = Executors.newFixedThreadPool(3,
			new ThreadFactoryBuilder().setNameFormat("EventService-%d").setDaemon(true).build());
	private AtomicBoolean closed = new AtomicBoolean(false);

	private EventService() {
	}

	public String subscribe(EventType type, Consumer<Event2> action) {
		// computeIfAbsent creates the inner map atomically, so two first subscribers for the same
		// type share one map instead of one overwriting the other.
		Map<String, Consumer<Event2>> subscribersForType = subscribers.computeIfAbsent(type,
				t -> new ConcurrentHashMap<>());

		String subscriberId = UiHelper.newId();
		subscribersForType.put(subscriberId, action);
		return subscriberId;
	}

	public EventService publish(Event2 event) {
		if (closed.get()) {
			log.warn("EventService is closed so not processing the event " + event);
			return this;
		}

		Map<String, Consumer<Event2>> subscribersForType = subscribers.get(event.getType());
		if (subscribersForType == null) {
			return this;
		}
		// Each callback gets its own try block, so an exception in one is traced and the remaining
		// subscribers for the type still receive the event.
		subscribersForType.values().forEach(sc -> {
			try {
				sc.accept(event);
			} catch (Exception e) {
				Tracer.instance.error("Error while publishing event " + event.getType() + " to " + sc, e);
			}
		});
		return this;
	}

	public EventService publish(EventType type) {
		return publish(new Event2(type));
	}

	public EventService publish(EventType type, Object data) {
		return publish(new Event2(type, Dtils.mapOf(EventType.Key_Data.name(), data)));
	}

	public EventService publishAsync(EventType type, Object data) {
		if (closed.get()) {
			log.warn("EventService is closed so not processing the event " + type);
			return this;
		}
		// The submitted task calls publish, which checks the closed flag again, so a task that
		// starts after shutdown delivers nothing.
		Dtils.runQuietly(() -> executor.submit(() -> publish(new Event2(type, Dtils.mapOf(EventType.Key_Data.name(), data)))));
		return this;
	}

	public EventService unsubscribe(String subscriberId) {
		// Removes the id from every type's map because the id alone does not record its type; maps
		// left empty stay in place and logSubscriptions skips them.
		subscribers.values().forEach(m -> m.remove(subscriberId));
		return this;
	}

	public EventService unsubscribeAll(List<String> subscriberIds) {
		subscriberIds.forEach(id -> unsubscribe(id));
		return this;
	}

	public void shutdown() {
		// The flag is set before the pool is stopped so publish calls racing with shutdown are
		// refused rather than submitted to a terminating executor.
		closed.set(true);
		executor.shutdownNow();
		Dtils.runQuietly(() -> {
			try {
				executor.awaitTermination(30L, TimeUnit.SECONDS);
			} catch (Throwable t) {
				// awaitTermination declares the checked InterruptedException, which the lambda
				// cannot throw directly; sneakyThrow rethrows it unchanged.
				throw sneakyThrow(t);
			}
		});
	}

	public void logSubscriptions() {
		if (subscribers.isEmpty()) {
			return;
		}
		
		log.info("Active event subscriptions are: ");
		for (EventType eventType : subscribers.keySet()) {
			if (subscribers.get(eventType).isEmpty()) {
				continue;
			}
			
			log.info(eventType + ": " + subscribers.get(eventType));
		}
	}

	// Rethrows the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates as is; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

}
