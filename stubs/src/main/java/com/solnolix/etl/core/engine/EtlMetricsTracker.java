// Stand-in for the ETL framework that the agent runs on, which is not served: rows loaded in the
// current run, by destination.
package com.solnolix.etl.core.engine;

import java.util.HashMap;
import java.util.Map;

public class EtlMetricsTracker {
    private final Map<String, Long> loaded = new HashMap<>();

    public Long getCurrentNumberOfLoadedRecords(final String destinationName) {
        return loaded.get(destinationName);
    }

    public void addLoadedRecords(final String destinationName, final long count) {
        loaded.merge(destinationName, count, Long::sum);
    }
}
