// Stand-in for the ETL framework that the agent runs on, which is not served: a typed pair.
package com.solnolix.util;

public class TypedKeyValue<K, V> {
    private final K key;
    private final V value;

    public TypedKeyValue(final K key, final V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
