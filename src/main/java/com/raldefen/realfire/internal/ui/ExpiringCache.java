package com.raldefen.realfire.internal.ui;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Expirable cache implementation. Each item added to cache will expire after given seconds. When
 * item expire, it will be removed from cache
 */
public class ExpiringCache {

  /**
   * Shared instance with entries capped at 300 * 1024 * 1024 = 314,572,800, each expiring after 24
   * * 60 = 1440 minutes.
   */
  public static final ExpiringCache defaultCache = new ExpiringCache();

  private final Cache<Object, CacheEntry> cache;
  private int expirySeconds;

  private ExpiringCache() {
    this(300 * 1024 * 1024);
  }

  // Default expiry is 24 hours
  public ExpiringCache(int memLimit) {
    this(memLimit, Utils.minutesToSeconds(24 * 60));
  }

  /**
   * memLimit goes to maximumSize, so it caps the number of entries, not bytes. Caffeine evicts
   * after expiryInSecs whatever the per-entry seconds, so an entry lives at most the shorter of
   * the two.
   */
  public ExpiringCache(int memLimit, int expiryInSecs) {
    this.expirySeconds = expiryInSecs;
    cache = Caffeine.newBuilder().maximumSize(memLimit)
        .expireAfterWrite(expiryInSecs, TimeUnit.SECONDS).recordStats().build();
  }

  public ExpiringCache put(String key, Object value) {
    return putWithExpiry(key, value, this.expirySeconds);
  }

  /**
   * Adds in cache with given expiry seconds. A null value removes the key.
   */
  public ExpiringCache putWithExpiry(String key, Object value, int seconds) {
    if (value == null) {
      remove(key);
    } else {
      CacheEntry entry = new CacheEntry(value, seconds);
      cache.put(key, entry);
    }
    return this;
  }

  /**
   * Expired entries are removed on read and return null. The cast is unchecked, so a mismatched
   * type fails only where the caller uses the result.
   */
  public <T> T get(String key, Class<T> cls) {
    CacheEntry entry = cache.getIfPresent(key);
    Object value = null;
    if (entry != null) {
      if (entry.isExpired())// If entry is expired, remove it from the store
        remove(key);
      else value = entry.getValue();
    }
    return (T) value;
  }

  public int remove(String key) {
    boolean exists = cache.getIfPresent(key) != null;
    cache.invalidate(key);
    return exists ? 1 : 0;
  }

  /**
   * Keys are matched by their toString. Only keys still present when removed add to the count.
   */
  public int removePrefix(String prefix) {
    AtomicInteger count = new AtomicInteger();
    cache.asMap().keySet().forEach(p -> {
      if (p.toString().startsWith(prefix)) {
        count.addAndGet(remove(p.toString()));
      }
    });
    return count.get();
  }

  public ExpiringCache clear() {
    cache.invalidateAll();
    return this;
  }

  public boolean containsKey(String key) {
    return get(key, Object.class) != null;
  }
}
