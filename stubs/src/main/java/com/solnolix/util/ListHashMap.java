// Stand-in for the ETL framework that the agent runs on, which is not served: an ordered map.
package com.solnolix.util;

import java.util.LinkedHashMap;

public class ListHashMap<K, V> extends LinkedHashMap<K, V> {
}
