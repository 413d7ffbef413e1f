/*
 * Contract for naming a fallback command and executing a command into a string pair.
 */
package com.solnolix.command;

import com.solnolix.util.TypedKeyValue;

public interface CommandHandler {
  String defaultCommand();

  TypedKeyValue<String, String> execute(String command);
}
