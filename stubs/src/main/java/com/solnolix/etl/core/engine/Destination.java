// Stand-in for the ETL framework that the agent runs on, which is not served: where a dataset goes.
package com.solnolix.etl.core.engine;

public class Destination extends Block {
    private String ownerName;
    private String metadataExtractorClass;
    private boolean createIndexes;
    private String loadKey;
    private boolean ignoreBindVarCheck;
    private int batchWindow;
    private boolean parallel;
    private boolean stream;
    private String highWatermarkField;

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(final String ownerName) {
        this.ownerName = ownerName;
    }

    public String getMetadataExtractorClass() {
        return metadataExtractorClass;
    }

    public void setMetadataExtractorClass(final String metadataExtractorClass) {
        this.metadataExtractorClass = metadataExtractorClass;
    }

    public void setCreateIndexes(final boolean createIndexes) {
        this.createIndexes = createIndexes;
    }

    public String getLoadKey() {
        return loadKey;
    }

    public void setLoadKey(final String loadKey) {
        this.loadKey = loadKey;
    }

    public void setIgnoreBindVarCheck(final boolean ignoreBindVarCheck) {
        this.ignoreBindVarCheck = ignoreBindVarCheck;
    }

    public int getBatchWindow() {
        return batchWindow;
    }

    public void setBatchWindow(final int batchWindow) {
        this.batchWindow = batchWindow;
    }

    public void setParallel(final boolean parallel) {
        this.parallel = parallel;
    }

    public void setStream(final boolean stream) {
        this.stream = stream;
    }

    public String getHighWatermarkField() {
        return highWatermarkField;
    }

    public void setHighWatermarkField(final String highWatermarkField) {
        this.highWatermarkField = highWatermarkField;
    }
}
