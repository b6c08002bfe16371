/*
 * Wraps a java.util.logging logger for one named class and maps info, warn, error, debug and trace
 * onto INFO, WARNING, SEVERE, FINE and FINER. Every public logging call goes through one of the
 * two doLog overloads. These check the level first and, when no source method is given, find the
 * calling method by walking the stack. Static methods set levels on loggers by name at run time;
 * those loggers are kept in a shared map so the level stays in force, and their handlers are
 * opened to all levels.
 */
package com.bridarix.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;

public class Logger {
  /**
   * Returned as is by getLoggingMap, so every caller shares and can change this one map.
   */
  private static Map<String, Level> loggingMap = new HashMap<>();
  /**
   * java.util.logging holds loggers weakly, so the ones given a level at run time are kept here to
   * keep that level.
   */
  private static final Map<String, java.util.logging.Logger> configuredLoggers = new HashMap<>();
  private static final String ENTERY = "ENTRY";
  private static final String EXIT = "RETURN";
  /**
   * Its name and className are the same string, and className is sent as the source class on each
   * record.
   */
  protected final java.util.logging.Logger log;
  protected final String className;

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public static Logger getLogger(Class<?> clazz) {
    return new Logger(clazz.getName());
  }

  protected Logger(String className) {
    log = java.util.logging.Logger.getLogger(className);
    this.className = className;
  }

  public void setLevel(Level newLevel) throws SecurityException {
    log.setLevel(newLevel);
  }

  public void info(String message, Object... params) {
    doLog(Level.INFO, null, message, params);
  }

  /**
   * Passing a Throwable selects the doLog overload that attaches it to the record, rather than
   * treating it as a format parameter.
   */
  public void info(String message, Throwable thrown) {
    doLog(Level.INFO, null, message, thrown);
  }

  public void info(String sourceMethod, String message, Object... params) {
    doLog(Level.INFO, sourceMethod, message, params);
  }

  public void info(String sourceMethod, String message, Throwable thrown) {
    doLog(Level.INFO, sourceMethod, message, thrown);
  }

  public void warn(String message, Object... params) {
    doLog(Level.WARNING, null, message, params);
  }

  public void warn(String message, Throwable thrown) {
    doLog(Level.WARNING, null, message, thrown);
  }

  public void warn(String sourceMethod, String message, Object... params) {
    doLog(Level.WARNING, sourceMethod, message, params);
  }

  public void warn(String sourceMethod, String message, Throwable thrown) {
    doLog(Level.WARNING, sourceMethod, message, thrown);
  }

  public void error(String message, Object... params) {
    doLog(Level.SEVERE, null, message, params);
  }

  public void error(String message, Throwable thrown) {
    doLog(Level.SEVERE, null, message, thrown);
  }

  public void error(String sourceMethod, String message, Object... params) {
    doLog(Level.SEVERE, sourceMethod, message, params);
  }

  public void error(String sourceMethod, String message, Throwable thrown) {
    doLog(Level.SEVERE, sourceMethod, message, thrown);
  }

  public void debug(String message, Object... params) {
    doLog(Level.FINE, null, message, params);
  }

  public void debug(String message, Throwable thrown) {
    doLog(Level.FINE, null, message, thrown);
  }

  public void debug(String sourceMethod, String message, Object... params) {
    doLog(Level.FINE, sourceMethod, message, params);
  }

  public void debug(String sourceMethod, String message, Throwable thrown) {
    doLog(Level.FINE, sourceMethod, message, thrown);
  }

  public void trace(String message, Object... params) {
    doLog(Level.FINER, null, message, params);
  }

  public void trace(String message, Throwable thrown) {
    doLog(Level.FINER, null, message, thrown);
  }

  public void trace(String sourceMethod, String message, Object... params) {
    doLog(Level.FINER, sourceMethod, message, params);
  }

  public void trace(String sourceMethod, String message, Throwable thrown) {
    doLog(Level.FINER, sourceMethod, message, thrown);
  }

  /**
   * Logs the fixed ENTRY text at FINER with no parameters. Without a method name, the method is
   * found by getCallerMethod.
   */
  public void entering() {
    doLog(Level.FINER, null, ENTERY);
  }

  public void entering(String sourceMethod) {
    doLog(Level.FINER, sourceMethod, ENTERY);
  }

  public void exiting() {
    doLog(Level.FINER, null, EXIT);
  }

  public void exiting(String sourceMethod) {
    doLog(Level.FINER, sourceMethod, EXIT);
  }

  /**
   * The isLoggable check comes first, so the stack walk in getCallerMethod only runs when the
   * record will be logged.
   */
  private void doLog(Level level, String sourceMethod, String message, Object... params) {
    if (log.isLoggable(level)) {
      String methodName = sourceMethod != null ? sourceMethod : getCallerMethod();
      log.logp(level, className, methodName, message, params);
    }
  }

  private void doLog(Level level, String sourceMethod, String message, Throwable thrown) {
    if (log.isLoggable(level)) {
      String methodName = sourceMethod != null ? sourceMethod : getCallerMethod();
      log.logp(level, className, methodName, message, thrown);
    }
  }

  /**
   * Skips stack frames until one belongs to this object's runtime class, then skips all
   * consecutive frames of that class. It returns the first method outside it. For app method to
   * info to doLog to getCallerMethod, this gives the app method's name. If no such frame exists,
   * it returns "<unknown>".
   */
  protected String getCallerMethod() {
    Throwable t = new Throwable();
    StackTraceElement[] stackTrace = t.getStackTrace();

    int index = 0;
    String name = getClass().getName();
    for (; index < stackTrace.length; index++)
      if (stackTrace[index].getClassName().equals(name)) break;

    for (; index < stackTrace.length; index++)
      if (!stackTrace[index].getClassName().equals(name)) break;

    return index < stackTrace.length ? stackTrace[index].getMethodName() : "<unknown>";
  }

  public static Map<String, Level> getLoggingMap() {
    return loggingMap;
  }

  /**
   * Blank component names are ignored. Storing the logger in configuredLoggers keeps it from being
   * collected, so the level set here is not lost.
   */
  public static void changeLoggingLevel(String component, Level level) {
    if (StringUtils.isNotBlank(component)) {
      java.util.logging.Logger logger = java.util.logging.Logger.getLogger(component);
      if (logger != null) {
        logger.setLevel(level);
        configuredLoggers.put(component, logger);
        // Handler levels are set to ALL so that handlers on this logger do not drop records that
        // the new logger level lets through.
        for (Handler handler : logger.getHandlers()) {
          handler.setLevel(Level.ALL);
        }
      }
    }
  }

  /**
   * A null or empty map does nothing. Each entry is applied through changeLoggingLevel, so blank
   * keys are skipped.
   */
  public static void applyRuntimeLoggingLevel(Map<String, Level> runtimeLoggingConfigMap) {
    if (CollectionUtils.isNotBlank(runtimeLoggingConfigMap)) {
      for (String component : runtimeLoggingConfigMap.keySet()) {
        changeLoggingLevel(component, runtimeLoggingConfigMap.get(component));
      }
    }
  }
}
