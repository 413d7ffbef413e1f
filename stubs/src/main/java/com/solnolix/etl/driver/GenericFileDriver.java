// Stand-in for the ETL framework that the agent runs on, which is not served: the name of the
// scenario's file driver; EtlProcess does the work.
package com.solnolix.etl.driver;

public class GenericFileDriver {
}
