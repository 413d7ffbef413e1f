// Stand-in for the ETL framework that the agent runs on, which is not served: a run built from a
// JSON request.
package com.solnolix.etl.core.engine;

import com.solnolix.etl.core.config.EtlConfig;

public class EtlRequest extends EtlConfig {
}
