// Stand-in for the ETL framework that the agent runs on, which is not served: the name of the
// local file transport; FileManagerTask does the work.
package com.solnolix.io;

public class FileProcessor {
}
