/*
 * Checks the project Logger wrapper against java.util.logging. A Collector handler captures
 * records so the tests can read their level, source class, source method and parameters. A second
 * test applies a map of logger names to levels.
 */
package com.bridarix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class LoggerTest {
  /**
   * Keeps every published record in memory; flush and close have nothing to release.
   */
  private static class Collector extends Handler {
    final List<LogRecord> records = new ArrayList<>();

    @Override
    public void publish(LogRecord record) {
      records.add(record);
    }

    @Override
    public void flush() {}

    @Override
    public void close() {}
  }

  @Test
  void logsWithTheCallersMethodName() {
    Logger logger = Logger.getLogger("bridarix.test.caller");
    java.util.logging.Logger jul = java.util.logging.Logger.getLogger("bridarix.test.caller");
    Collector collector = new Collector();
    jul.addHandler(collector);
    // Parent handlers are turned off so records reach only the collector.
    jul.setUseParentHandlers(false);
    logger.setLevel(Level.INFO);

    logger.warn("disk {0} full", 1);
    logger.debug("not logged");
    logger.error("load", "failed", new IllegalStateException());

    // debug is below INFO, so only the warning and the error are recorded.
    assertEquals(2, collector.records.size());
    LogRecord first = collector.records.get(0);
    assertEquals(Level.WARNING, first.getLevel());
    // The source method is the test that called warn, and the source class is the logger name. For
    // error, the first argument "load" becomes the source method.
    assertEquals("logsWithTheCallersMethodName", first.getSourceMethodName());
    assertEquals("bridarix.test.caller", first.getSourceClassName());
    assertEquals(1, first.getParameters()[0]);
    assertEquals("load", collector.records.get(1).getSourceMethodName());
  }

  @Test
  void appliesRuntimeLevelsToNamedLoggers() {
    java.util.logging.Logger named = java.util.logging.Logger.getLogger("bridarix.test.runtime");
    java.util.logging.Logger blank = java.util.logging.Logger.getLogger(" ");
    Collector handler = new Collector();
    handler.setLevel(Level.OFF);
    named.addHandler(handler);
    Map<String, Level> levels = new LinkedHashMap<>();
    levels.put(" ", Level.SEVERE);
    levels.put("bridarix.test.runtime", Level.FINE);

    // The blank name " " is skipped, so that logger's level stays null. The named logger gets
    // FINE, and its handler is opened to ALL.
    Logger.applyRuntimeLoggingLevel(levels);

    assertEquals(Level.FINE, named.getLevel());
    assertEquals(Level.ALL, handler.getLevel());
    assertNull(blank.getLevel());
  }
}
