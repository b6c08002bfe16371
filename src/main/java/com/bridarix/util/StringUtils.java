package com.bridarix.util;

/**
 * Static helpers for strings, where null, empty and whitespace-only inputs count as blank.
 */
public class StringUtils {
  public static boolean isNotBlank(String input) {
    return input != null && !input.isBlank();
  }
}
