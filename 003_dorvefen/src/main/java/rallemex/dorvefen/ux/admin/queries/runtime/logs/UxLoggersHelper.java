package rallemex.dorvefen.ux.admin.queries.runtime.logs;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The loggers of the server (those of OlapLoggers) and the changes of their level made from the
 * admin, which can be undone: the level each logger had before its first change is kept.
 */
abstract class UxLoggersHelper {

  /**
   * Logger name to its level before the first change (a null level: inherited from its parent).
   */
  private static final Map<String, Level> initialLevels = new HashMap<>();

  /**
   * Never instantiated: only static members.
   */
  private UxLoggersHelper() {
  }

  /**
   * The loggers by name.
   */
  static Map<String, Logger> getLoggers() {
    // TreeMap keeps the loggers sorted by name; two fields holding loggers of the same name give
    // one entry.
    Map<String, Logger> loggers = new TreeMap<>();
    for (Field field : OlapLoggers.class.getFields()) {
      // getFields returns public fields only; instance fields and fields of other types are
      // skipped.
      if (Modifier.isStatic(field.getModifiers()) && Logger.class.isAssignableFrom(field.getType())) {
        try {
          Logger logger = (Logger) field.get(null);
          loggers.put(logger.getName(), logger);
        } catch (IllegalAccessException ex) {
          OlapLoggers.UX_REQUEST.error("[UX] logger [" + field.getName() + "] not readable", ex);
        }
      }
    }
    return loggers;
  }

  /**
   * Synchronized like setLevel and restoreLevels, so it never sees initialLevels mid-update.
   */
  static synchronized boolean isChanged(String name) {
    return initialLevels.containsKey(name);
  }

  /**
   * False when the server has no such logger.
   */
  static synchronized boolean setLevel(String name, Level level) {
    Logger logger = getLoggers().get(name);
    if (logger == null) {
      return false;
    }
    // Only the first change records a level, so a restore goes back to the level before any admin
    // change. Example: inherited (null), then DEBUG, then WARN restores to null.
    if (!initialLevels.containsKey(name)) {
      initialLevels.put(name, logger.getLevel());
    }
    OlapLoggers.UX_REQUEST.info("[UX] logger [" + name + "] level set to " + level);
    logger.setLevel(level);
    return true;
  }

  /**
   * Gives back to every changed logger the level it had; returns the count of loggers restored.
   */
  static synchronized int restoreLevels() {
    Map<String, Logger> loggers = getLoggers();
    int count = 0;
    // A recorded logger no longer found is neither restored nor counted, and its record is still
    // dropped below.
    for (Map.Entry<String, Level> entry : initialLevels.entrySet()) {
      Logger logger = loggers.get(entry.getKey());
      if (logger != null) {
        logger.setLevel(entry.getValue());
        count++;
      }
    }
    // After this, isChanged is false for every logger until the next setLevel.
    initialLevels.clear();
    return count;
  }
}
