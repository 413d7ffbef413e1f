/*
 * Turns a request read from JSON into an EtlRequest that the ETL engine can run directly. Each
 * connection becomes an alias, and each dataset becomes one full source and one destination in a
 * single scenario.
 */
package com.solnolix.agent.etl.util;

import com.solnolix.agent.ScenarioFactory;
import com.solnolix.agent.etl.model.Connection;
import com.solnolix.agent.etl.model.Dataset;
import com.solnolix.agent.etl.model.EtlServiceRequest;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.text.TextConnector;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Source;
import com.solnolix.etl.metadata.GenericMetadataExtractor;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class MappingUtils {
    /**
     * An alias per connection, and per dataset a full source and a destination named after it,
     * upper-cased.
     */
    public static EtlRequest getEtlRequest(final EtlServiceRequest request) {
        // Keyed by connection name, so a repeated name keeps the last connection.
        final Map<String, Alias> aliases = new HashMap<>();

        for (final Connection connection : request.getConnections()) {
            final Alias alias = new Alias();
            alias.setName(connection.getName());
            alias.setJdbcDriverClass(connection.getDriver());
            alias.setUrl(connection.getUrl());
            alias.setUserId(connection.getUserId());
            alias.setPassword(connection.getPassword());

            // Without a driver the connection is a file written at its url.
            if (Utils.isNothing(connection.getDriver()))
                alias.setConnectorClassName(TextConnector.class.getName());

            aliases.put(connection.getName(), alias);
        }

        final Scenario scenario = new Scenario();
        scenario.setName(request.getName());

        for (final Dataset dataset : request.getDatasets()) {
            // For dataset "orders" this gives the source ORDERS plus the full suffix
            // ScenarioFactory uses, and the destination ORDERS.
            final String theName = dataset.getName().toUpperCase();

            final Source source = new Source();
            source.setName(theName + ScenarioFactory.FULL);
            source.setConnectionName(dataset.getSource());
            source.setSql(dataset.getSql());
            scenario.addSource(source);

            final Destination destination = new Destination();
            destination.setName(theName);
            destination.setConnectionName(dataset.getDestination());

            // The destination must name one of the request's connections. Otherwise destAlias is
            // null and the check below throws.
            final Alias destAlias = aliases.get(dataset.getDestination());

            if (Utils.isNothing(destAlias.getJdbcDriverClass()))
                destination.setOwnerName(theName + "." + FilenameUtils.getExtension(destAlias.getUrl()));
            else {
                destination.setObjectName(dataset.getTable());
                destination.setMetadataExtractorClass(GenericMetadataExtractor.class.getName());
            }

            scenario.addDestination(destination);
        }

        final EtlRequest etlRequest = new EtlRequest();
        etlRequest.setAliases(aliases);
        etlRequest.setScenario(scenario);

        return etlRequest;
    }
}
