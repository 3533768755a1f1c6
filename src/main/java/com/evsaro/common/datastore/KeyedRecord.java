package com.evsaro.common.datastore;

/**
 * A stored record that names its own key.
 */
public interface KeyedRecord {
    Object primaryKey();
}
