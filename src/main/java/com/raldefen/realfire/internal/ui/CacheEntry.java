/*
 * Holds a cached value with an absolute expiry time, checked against the current clock by
 * isExpired.
 */
package com.raldefen.realfire.internal.ui;

import java.time.ZonedDateTime;

/**
 * An entry in Cache maintained to support Expiry
 */
class CacheEntry {
  private ZonedDateTime expiresAt;
  private Object value;

  public CacheEntry(Object value, int seconds) {
    // Converts a relative lifetime to an absolute instant; 60 means one minute after construction.
    this(value, ZonedDateTime.now().plusSeconds(seconds));
  }

  public CacheEntry(Object value, ZonedDateTime expiresAt) {
    super();
    this.expiresAt = expiresAt;
    this.value = value;
  }

  public boolean isExpired() {
    return Utils.isPast(expiresAt);
  }

  public Object getValue() {
    return value;
  }
}
