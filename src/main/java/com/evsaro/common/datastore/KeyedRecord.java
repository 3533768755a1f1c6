package com.evsaro.common.datastore;

import java.io.Serializable;

/**
 * A stored record that names its own key.
 */
public interface KeyedRecord extends Serializable {
    Object primaryKey();
}
