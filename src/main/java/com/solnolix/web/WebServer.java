/*
 * Serves HTTP requests by taking the first path segment as a command name and passing it to the
 * CommandHandler. The handler's pair becomes the response: its key is the MIME type and its value
 * the body. Favicon requests get a 404, and a missing handler yields a fixed JSON "ok" body.
 */
package com.solnolix.web;

import com.solnolix.command.CommandHandler;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

public class WebServer extends NanoHTTPD {
  private static final String FAVICON_URL = "/favicon.ico";

  private CommandHandler commandHandler;

  public WebServer(CommandHandler commandHandler, String hostname, int port) {
    super(hostname, port);
    this.commandHandler = commandHandler;
  }

  private TypedKeyValue<String, String> defaultResponse() {
    return new TypedKeyValue<String, String>("application/json", "{\"status\":\"ok\"}");
  }

  /**
   * "/status/x" splits into ["", "status", "x"], giving "status"; "/" splits into an empty array,
   * giving "".
   */
  private String parseRequest(String uri, Map<String, String> parameters) {
    String[] tokens = uri.split("/");

    return tokens.length >= 2 ? tokens[1] : "";
  }

  @Override
  public Response serve(String uri, Method method,
                        Map<String, String> header,
                        Map<String, String> parameters,
                        Map<String, String> files) {
    if (uri.equals(FAVICON_URL)) {
      return new Response(Response.Status.NOT_FOUND, "text/html", "404. Not Found");
    } else {
      String command = parseRequest(uri, parameters);

      // A blank command is replaced by the default only when a handler exists.
      command = commandHandler != null && Utils.isNothing(command) ? commandHandler.defaultCommand() : command;

      TypedKeyValue<String, String> mimeAndResponse = commandHandler == null ? defaultResponse() : commandHandler.execute(command);

      // A null result from the handler still returns 200, with type "text" and an empty body.
      return new Response(Response.Status.OK,
          mimeAndResponse != null ? mimeAndResponse.getKey() : "text",
          mimeAndResponse != null ? mimeAndResponse.getValue() : "");
    }
  }
}
