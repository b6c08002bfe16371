/*
 * Checks the CollectionUtils helpers for arrays and lists: appending, joining, converting between
 * strings and longs, and turning a list of rows into a two-dimensional array.
 */
package com.bridarix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class CollectionUtilsTest {
  @Test
  void appendsToNullAndToAnArray() {
    // Appending to null gives a one-element array of the given component type.
    assertArrayEquals(new String[] {"a"}, CollectionUtils.append(String.class, null, "a"));
    String[] original = {"a", "b"};
    assertArrayEquals(new String[] {"a", "b", "c"}, CollectionUtils.append(String.class, original, "c"));
    // The source array keeps its length, so append returns a new array and does not grow the old
    // one.
    assertEquals(2, original.length);
  }

  @Test
  void joinsAndConverts() {
    assertEquals("a, b", CollectionUtils.join(new String[] {"a", "b"}, ", "));
    assertEquals("", CollectionUtils.join(List.<String>of(), ","));
    assertArrayEquals(new long[] {1, -2}, CollectionUtils.toLongArr(List.of("1", "-2")));
    // One non-numeric entry makes the whole conversion throw NumberFormatException.
    assertThrows(NumberFormatException.class, () -> CollectionUtils.toLongArr(List.of("1", "x")));
    assertArrayEquals(new String[] {"1", "-2"}, CollectionUtils.toStrArr(new long[] {1, -2}));
    // toArray maps null to an empty array.
    assertArrayEquals(new String[0], CollectionUtils.toArray(null, String.class));
  }

  @Test
  void turnsAListOfRowsIntoAnArray() {
    String[][] rows = CollectionUtils.arrayListToArray(List.of(new String[] {"a"}, new String[] {"b", "c"}));
    assertArrayEquals(new String[][] {{"a"}, {"b", "c"}}, rows);
    // An empty list gives a zero-length outer array.
    assertEquals(0, CollectionUtils.arrayListToArray(List.of()).length);
  }
}
