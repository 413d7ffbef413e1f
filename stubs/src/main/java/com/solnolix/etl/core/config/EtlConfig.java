// Stand-in for the ETL framework that the agent runs on, which is not served: what one run does.
package com.solnolix.etl.core.config;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.engine.Scenario;

import java.util.Map;

public class EtlConfig {
    public static final String SOURCE_CONNECTION_NAME = "source";
    public static final String DEST_CONNECTION_NAME = "dest";

    private boolean enabled = true;
    private String xmlConfigFileName;
    private Map<String, Alias> aliases;
    private Scenario scenario;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String getXmlConfigFileName() {
        return xmlConfigFileName;
    }

    public void setXmlConfigFileName(final String xmlConfigFileName) {
        this.xmlConfigFileName = xmlConfigFileName;
    }

    public Map<String, Alias> getAliases() {
        return aliases;
    }

    public void setAliases(final Map<String, Alias> aliases) {
        this.aliases = aliases;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setScenario(final Scenario scenario) {
        this.scenario = scenario;
    }
}
