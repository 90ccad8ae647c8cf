/*
 * Tests that an RsbConnectionManager builds callers which run an endpoint script with request
 * data, connection settings and inputs, that it dispatches events to scripts and failures to an
 * error script, and that it reads settings from text, a file or system properties. Each test
 * writes its scripts into a temporary directory. Static settings on the managers and the current
 * application context are shared across tests, so they are restored after each one.
 */
package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RsbConnectionManagerTest {
  /**
   * Keeps everything up to and including the first ">" of a catalog script, so each written script
   * opens with that element; script() appends the matching closing tag.
   */
  static String ns() throws Exception { return ScriptCatalog.getDefault().getScript("SYS_ACTIVATELICENSE.RSB").split(">")[0] + ">"; }
  @TempDir Path dir;
  final ByteArrayOutputStream out = new ByteArrayOutputStream();
  final ByteArrayOutputStream err = new ByteArrayOutputStream();
  /**
   * Synchronized because error-script calls are awaited by polling, so they may arrive from
   * another thread.
   */
  final List<ParamSet> errors = Collections.synchronizedList(new ArrayList<>());

  Path script(String name, String body) throws Exception {
    return Files.writeString(dir.resolve(name), ns() + body + "</rsb:script>");
  }

  /**
   * Restores every static the tests change, including the system property set in
   * configurationFromTextFileAndSystem, so no setting leaks into the next test.
   */
  @AfterEach
  void reset() {
    ConnectionManager.errorScript = "";
    ApplicationContexts.setCurrent(null);
    RsbConnectionManager.parseQueryStringForPost = true;
    RsbConnectionManager.useNativeJavaCaller = false;
    RsbConnectionManager.platform = "Java";
    System.clearProperty("use_managed_security_api");
  }

  /** A caller runs the endpoint's script with its inputs, the request's data, the host's connection and the configured proxy. */
  @Test
  void callerRunsTheEndpointScript() throws Exception {
    Path main = script("main.rsb", "<rsb:info title=\"main\"><input name=\"name\" required=\"true\"/></rsb:info>"
        + "<rsb:set attr=\"out.method\" value=\"[data:httpmethod]\"/><rsb:set attr=\"out.agent\" value=\"[data:useragent]\"/>"
        + "<rsb:set attr=\"out.name\" value=\"[name | toupper]\"/><rsb:set attr=\"out.tag\" value=\"[tag#2]\"/>"
        + "<rsb:set attr=\"out.proxy\" value=\"[_connection.proxy_server]:[_connection.proxy_port]\"/>"
        + "<rsb:set attr=\"out.site\" value=\"[_connection.siteurl]\"/><rsb:set attr=\"out.link\" value=\"[_meta.rss:link]\"/>"
        + "<rsb:script method=\"MERGE\"><rsb:push item=\"out\"/></rsb:script>");
    RsbConnectionManager m = new RsbConnectionManager("proxy_server=127.0.0.1; proxy_port='3128'", main.toString());
    ConnectionContext host = new ConnectionContext("URL=http://127.0.0.1:1/sites/a;User=u;Password=p");
    List<String> log = new ArrayList<>();
    RequestLogger logger = (level, category, pattern, args, module, action) -> log.add(level + " " + ErrorFactory.format(pattern, (Object[]) args));
    // The X-HTTP-Method header replaces POST as the method the script sees; the expected output
    // shows it as merge.
    ApplicationContexts.setCurrent(new ApplicationContext(new ApplicationContext.Request("POST", Map.of("X-HTTP-Method", "MERGE", "User-Agent", "JUnit/5"))));
    Caller caller = m.buildCaller(host, out, err, logger, 0);
    Map<String, Object> query = new LinkedHashMap<>();
    // Supplied as "Name", yet it satisfies the required input "name", and toupper turns "ann" into
    // ANN.
    query.put("Name", "ann");
    // [tag#2] picks the second value of this list, so the output has tag=b.
    query.put("tag", List.of("a", "b"));
    ByteArrayInputStream file = new ByteArrayInputStream(new byte[1]);
    // A stream input is kept in the caller's context under "stream:" plus its key rather than
    // written out.
    query.put("file", file);
    RsbConnectionManager.addInputParameters(caller, query);
    caller.call();
    assertEquals("method=merge&agent=junit%2F5&name=ANN&tag=b&proxy=127.0.0.1%3A3128&site=http%3A%2F%2F127.0.0.1%3A1%2Fsites%2Fa"
        + "&link=%3F%40html\n", out.toString());
    assertSame(file, ((RequestCaller) caller).getContext().getObject("stream:file"));
    // The first log entry is at level 2 and names the script path and a request id that begins
    // with the script's file name.
    assertTrue(log.get(0).startsWith("2 Calling " + main + " (request main.rsb-"), log.get(0));
    assertTrue(log.get(1).endsWith("gave 1 items."));

    // an event's call (type 8) takes nothing from the HTTP request; a closed manager calls nothing
    Caller event = m.buildCaller(null, out, err, null, RequestContext.EVENT_CALL);
    RsbConnectionManager.setInputRecord(event, new RecordSettings(EventDispatcherTest.params("name", "bo")));
    // With no HTTP request behind the call, reading data:httpmethod fails, and the message names
    // that field.
    InfoException noMethod = assertThrows(InfoException.class, event::call);
    assertTrue(noMethod.getMessage().contains("httpmethod"), noMethod.getMessage());
    m.close();
    assertTrue(assertThrows(InfoException.class, caller::call).getMessage().contains("closed"));
  }

  /** Events without a registered script run the endpoint's scripts; failed calls reach the error script. */
  @Test
  void eventsRunTheEndpointsScriptsAndFailuresReachTheErrorScript() throws Exception {
    script("second.rsb", "<rsb:set attr=\"out.arg\" value=\"[arg]\"/><rsb:push item=\"out\"/>");
    Path fails = script("fails.rsb", "<rsb:throw code=\"500\" desc=\"bad [arg]\"/>");
    RsbConnectionManager m = new RsbConnectionManager(null, fails.toUri().toString());
    // Registered in lower case while errorScript is "onError"; the handler still receives the
    // errors below.
    m.registerEventScript("onerror", (in, o) -> errors.add(in));
    ConnectionManager.errorScript = "onError";
    List<ParamSet> items = Collections.synchronizedList(new ArrayList<>());
    // "second" resolves to second.rsb beside the endpoint script; "missing" has no file, so its
    // failure reaches the error script.
    m.getResourceManager().dispatch("second", EventDispatcherTest.params("arg", "x"), items::add);
    m.getResourceManager().dispatch("missing", null, items::add);

    Caller caller = m.buildCaller(null, out, err, null, 0);
    RsbConnectionManager.fillInputParameters(((RequestCaller) caller).getContext(), Map.of("arg", "y"));
    assertEquals("bad y", assertThrows(InfoException.class, caller::call).getMessage());
    assertTrue(err.toString().contains("bad y"));
    // Waits at most 300 × 10 ms = 3 s for both errors, since they arrive asynchronously.
    for (int i = 0; i < 300 && errors.size() < 2; i++) Thread.sleep(10);
    assertEquals("x", items.get(0).get("arg"));
    // Errors from dispatched events name the event, while the caller's failure names the endpoint
    // script's full URI.
    ParamSet missing = errors.stream().filter(e -> e.get("script").equals("missing")).findFirst().get();
    assertTrue(missing.get("message").contains("missing.rsb can't be read"), missing.get("message"));
    ParamSet failed = errors.stream().filter(e -> e.get("script").equals(fails.toUri().toString())).findFirst().get();
    assertTrue(failed.get("message").contains("bad y"));
  }

  /** Settings come from the configuration (its text or a file of it), else from the system properties. */
  @Test
  void configurationFromTextFileAndSystem() throws Exception {
    // A comment line, a quoted value and an unquoted value: 'false' still reads as false.
    Path config = Files.writeString(dir.resolve("cfg.conf"), "# settings\nparse_querystring_for_post_request = 'false'\nplatform=google_app_engine\n");
    System.setProperty("use_managed_security_api", "TRUE");
    // The first argument here is a path to a configuration file, not its text.
    new RsbConnectionManager(config.toString(), "x.rsb");
    assertFalse(RsbConnectionManager.parseQueryStringForPost);
    assertTrue(RsbConnectionManager.useNativeJavaCaller);
    assertEquals("google_app_engine", RsbConnectionManager.platform);
    // A key with no "=" has no value.
    assertNull(new ConfigParser("a=1;b").get("b"));
    // Double quotes keep the semicolon inside the value, and the lookup ignores the case of the
    // key.
    assertEquals("x;y", new ConfigParser("a=1; b=\"x;y\"").get("B"));
    // an apostrophe inside a comment or a value opens no quote: the settings after it are read
    ConfigParser apostrophes = new ConfigParser("# the host's settings\nname=O'Brien\nb=2");
    assertEquals(Arrays.asList("O'Brien", "2"), Arrays.asList(apostrophes.get("name"), apostrophes.get("b")));
  }
}
