/*
 * Calls WebServer.serve directly, without starting a listener, and checks the status and body of
 * each response. One test uses a server with no agent. The other uses a server with a new
 * IntegrationAgent, where the empty path yields a JSON status that includes a running count.
 */
package com.solnolix.web;

import com.solnolix.agent.IntegrationAgent;

import fi.iki.elonen.NanoHTTPD;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class WebServerTest {
  private static String body(NanoHTTPD.Response response) throws Exception {
    // Decodes the response stream with the platform default charset, which is enough for the ASCII
    // JSON these tests compare.
    return new String(response.getData().readAllBytes());
  }

  private static NanoHTTPD.Response get(WebServer server, String uri) {
    // The three empty maps stand for no headers, no query parameters and no uploaded files.
    return server.serve(uri, NanoHTTPD.Method.GET, Map.of(), Map.of(), Map.of());
  }

  @Test
  public void faviconIsNotFoundAndNoHandlerAnswersOk() throws Exception {
    // With a null agent, the test expects every path except the favicon to answer the fixed ok
    // status.
    final WebServer server = new WebServer(null, "localhost", 0);

    assertEquals(NanoHTTPD.Response.Status.NOT_FOUND, get(server, "/favicon.ico").getStatus());
    assertEquals("{\"status\":\"ok\"}", body(get(server, "/anything")));
  }

  @Test
  public void emptyPathRunsTheDefaultCommand() throws Exception {
    final WebServer server = new WebServer(new IntegrationAgent(), "localhost", 0);

    assertEquals("{\"status\":\"ok\",\"running\":0}", body(get(server, "/")));
    // An unknown path with an agent present is expected to give an empty body, not the ok status.
    assertEquals("", body(get(server, "/unknown")));
  }
}
