package SeldaLor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EventDispatcherTest {
  final List<String> ran = Collections.synchronizedList(new ArrayList<>());
  final List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
  final ConnectionManager host = new ConnectionManager();

  void script(String name, EventScript s) {
    host.registerEventScript(name, s);
  }

  void recording(String... names) {
    for (String n : names) {
      script(n, (in, out) -> {
        threads.add(Thread.currentThread());
        ran.add(n + (in.get("arg") == null ? "" : "=" + in.get("arg")));
      });
    }
  }

  static ParamSet params(String... kv) {
    ParamSet p = new ParamSet();
    for (int i = 0; i < kv.length; i += 2) p.set(kv[i], kv[i + 1]);
    return p;
  }

  void waitFor(int count) throws InterruptedException {
    for (int i = 0; i < 300 && ran.size() < count; i++) Thread.sleep(10);
  }

  @AfterEach
  void clearErrorScript() {
    ConnectionManager.errorScript = "";
  }

  @Test
  void eventsRunInOrderOnTheDispatcherThread() throws Exception {
    recording("a", "b", "c");
    EventDispatcher d = new EventDispatcher(host);
    d.dispatch("a", params("arg", "1"), null);
    d.dispatch("b", null, null);
    d.dispatch("C", params("arg", "3"), null);
    waitFor(3);
    assertEquals(List.of("a=1", "b", "c=3"), ran);
    assertNotSame(Thread.currentThread(), threads.get(0));
    assertTrue(threads.get(0).isDaemon());
    assertEquals(1, threads.stream().distinct().count());
  }

  @Test
  void removedEventsDoNotRun() throws Exception {
    CountDownLatch release = new CountDownLatch(1);
    script("block", (in, out) -> release.await(5, TimeUnit.SECONDS));
    recording("x", "y");
    List<ParamSet> stored = Collections.synchronizedList(new ArrayList<>());
    EventDispatcher d = new EventDispatcher(host);
    d.dispatchEvent("block", null, null, null, null, (n, o) -> stored.add(o));
    d.dispatch("x", null, null);
    d.dispatch("y", null, null);
    d.dispatch("X", null, null);
    d.removeEvents("x");
    release.countDown();
    waitFor(1);
    Thread.sleep(50);
    assertEquals(List.of("y"), ran);
    assertEquals("success", stored.get(0).get("status"));

    // removing everything also cancels the running event, which then leaves no outcome
    CountDownLatch again = new CountDownLatch(1);
    script("block", (in, out) -> again.await(5, TimeUnit.SECONDS));
    d.dispatchEvent("block", null, null, null, null, (n, o) -> stored.add(o));
    d.dispatch("y", null, null);
    Thread.sleep(50);
    d.removeEvents(null);
    again.countDown();
    Thread.sleep(100);
    assertEquals(List.of("y"), ran);
    assertEquals(1, stored.size());

    // paused, nothing more runs
    d.pause();
    d.dispatch("y", null, null);
    Thread.sleep(100);
    assertEquals(1, ran.size());
  }

  @Test
  void failuresGoToTheErrorItemAndTheErrorScript() throws Exception {
    List<ParamSet> out = Collections.synchronizedList(new ArrayList<>());
    List<ParamSet> errors = Collections.synchronizedList(new ArrayList<>());
    CountDownLatch queued = new CountDownLatch(1);
    script("fails", (in, o) -> { queued.await(); throw new IllegalStateException("boom"); });
    script("onerror", (in, o) -> { errors.add(in); ran.add("onerror"); throw new IllegalStateException("again"); });
    recording("ok");
    ConnectionManager.errorScript = "onError";
    EventDispatcher d = new EventDispatcher(host);
    d.dispatchWithCallbacks("fails", null, out::add, params("done", "1"), params("failed", "1"));
    d.dispatchWithCallbacks("ok", null, out::add, params("done", "1"), params("failed", "1"));
    d.dispatch("missing", null, out::add);
    queued.countDown();
    waitFor(3);
    Thread.sleep(100);
    // the error script is queued behind the waiting events and does not report its own failure
    assertEquals(List.of("ok", "onerror", "onerror"), ran);
    assertEquals("boom", out.get(0).get("message"));
    assertEquals("1", out.get(0).get("failed"));
    assertEquals("1", out.get(1).get("done"));
    assertEquals("fails", errors.get(0).get("script"));
    assertEquals("error", errors.get(0).get("type"));
    assertTrue(errors.get(0).get("message").contains("boom"));
    assertNotNull(errors.get(0).get("timestamp"));
    assertEquals("missing", errors.get(1).get("script"));
    assertTrue(errors.get(1).get("message").contains("No script is registered"));

    // events without a name or without a host are dropped
    new EventDispatcher(null).dispatch("ok", null, null);
    d.dispatch("", null, null);
    Thread.sleep(50);
    assertEquals(3, ran.size());
  }

  /** A handler base dispatches each message to the handler registered for its current key. */
  @Test
  void handlerBaseDispatchesByCurrentKey() {
    String[] key = {"up"};
    ConnectionHandlerBase base = new ConnectionHandlerBase() {
      @Override public void initialize() { registerHandler("up", m -> m.getBody().toString().toUpperCase()); }
      @Override protected String getHandlerKey() { return key[0]; }
    };
    base.setConnection(null);
    base.initialize();
    assertEquals("ABC", base.handle(new HandlerMessage("m", "abc")));
    key[0] = "other";
    assertNull(base.handle(new HandlerMessage("m", "abc")));
    key[0] = "up";
    base.setConnection(null);
    assertNull(base.handle(new HandlerMessage("m", "abc")), "a new connection drops the handlers");
  }
}
