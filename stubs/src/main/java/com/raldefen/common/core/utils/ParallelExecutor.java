// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Runs submitted tasks on a pool of at most the given number of threads. await() waits for all
 * of them, then throws the failures together as a ParallelExecutionException.
 */
public class ParallelExecutor {

	private final String name;
	private final ExecutorService pool;
	private final List<Future<?>> futures = new ArrayList<>();
	private final List<Object> results = new ArrayList<>();

	public ParallelExecutor(String name, int threads) {
		this.name = name;
		AtomicInteger count = new AtomicInteger();
		this.pool = Executors.newFixedThreadPool(Math.max(1, threads), r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
	}

	public void submit(Runnable task) {
		futures.add(pool.submit(task));
	}

	public <T> void submit(Callable<T> task) {
		futures.add(pool.submit(task));
	}

	/** Waits for every task; the results can then be read by submission index with get. */
	public void await() {
		List<Throwable> errors = new ArrayList<>();
		results.clear();
		try {
			for (Future<?> f : futures) {
				try {
					results.add(f.get());
				} catch (ExecutionException e) {
					results.add(null);
					errors.add(e.getCause() != null ? e.getCause() : e);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					futures.forEach(x -> x.cancel(true));
					throw new ParallelExecutionException(name + " interrupted", List.of(e));
				}
			}
		} finally {
			pool.shutdown();
		}
		if (!errors.isEmpty()) {
			throw new ParallelExecutionException("Exception while executing " + name, errors);
		}
	}

	/** The result of the index-th submitted task, null for a Runnable; valid after await. */
	public Object get(int index) {
		return results.get(index);
	}

	/** Runs the suppliers in parallel and returns their results in the same order. */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> List<T> call(String name, Supplier<T>... suppliers) {
		ParallelExecutor executor = new ParallelExecutor(name, suppliers.length);
		for (Supplier<T> s : suppliers) {
			executor.submit((Callable<T>) s::get);
		}
		executor.await();
		return (List<T>) new ArrayList<>(executor.results);
	}
}
