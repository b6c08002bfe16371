/*
 * Static helpers that check maps, collections and arrays for emptiness, grow or convert arrays,
 * and join character sequences. Each blank check treats null the same as empty, and isAnyNotBlank
 * and toArray build on those checks. Both public join overloads turn their input into a stream and
 * pass it to the private join, which feeds a StringJoiner. No state is kept between calls.
 */
package com.bridarix.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Stream;

public class CollectionUtils {
  /**
   * Returns a new array one slot longer with newElement last, e.g. [a, b] plus c gives [a, b, c],
   * and the passed array is left unchanged. A null array yields a one-element array of the given
   * type, which is why the class token is needed.
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] append(Class<T> type, T[] array, T newElement) {
    if (array == null) {
      T[] n = (T[]) Array.newInstance(type, 1);
      return Arrays.asList(newElement).toArray(n);
    }
    array = Arrays.copyOf(array, array.length + 1);
    array[array.length - 1] = newElement;
    return array;
  }

  public static boolean isBlank(Map<?, ?> input) {
    return input == null || input.isEmpty();
  }

  public static boolean isNotBlank(Map<?, ?> input) {
    return !isBlank(input);
  }

  public static boolean isBlank(Collection<?> input) {
    return input == null || input.isEmpty();
  }

  public static boolean isNotBlank(Collection<?> input) {
    return !isBlank(input);
  }

  public static <T> boolean isBlank(T[] input) {
    return input == null || input.length == 0;
  }

  public static <T> boolean isNotBlank(T[] input) {
    return !isBlank(input);
  }

  public static boolean isBlank(byte[] input) {
    return input == null || input.length == 0;
  }

  public static boolean isNotBlank(byte[] input) {
    return !isBlank(input);
  }

  /**
   * Returns true at the first argument that is non-null and non-empty. Null entries count as
   * blank, and a call with no arguments returns false.
   */
  public static boolean isAnyNotBlank(Collection<?>... input) {
    for (int i = 0; i < input.length; i++)
      if (CollectionUtils.isNotBlank(input[i])) return true;

    return false;
  }

  /**
   * Null or empty input gives a zero-length array of the given type rather than null. Otherwise
   * the array is presized to the collection so toArray fills it in place.
   */
  @SuppressWarnings("unchecked")
  public static <T> T[] toArray(Collection<T> input, Class<T> type) {
    if (isBlank(input)) return (T[]) Array.newInstance(type, 0);
    return input.toArray((T[]) Array.newInstance(type, input.size()));
  }

  public static String[][] arrayListToArray(List<String[]> arrayList) {
    int maxArrayLength =
        arrayList.stream().max((a1, a2) -> Math.max(a1.length, a2.length)).orElse(new String[] {null, null})
            .length;
    return arrayList.toArray(new String[arrayList.size()][maxArrayLength]);
  }

  public static <T extends CharSequence> String join(T[] input, CharSequence delimiter) {
    return join(Arrays.stream(input), delimiter);
  }

  public static <T extends CharSequence> String join(List<T> input, CharSequence delimiter) {
    return join(input.stream(), delimiter);
  }

  /**
   * Parses each string in iteration order, so the order of the result follows the collection's
   * iterator. A non-numeric entry throws NumberFormatException.
   */
  public static long[] toLongArr(Collection<String> value) {

    long[] arr = new long[value.size()];

    int i = 0;
    for (String l : value) {
      arr[i] = Long.parseLong(l);
      i++;
    }

    return arr;
  }

  public static String[] toStrArr(long[] long_list) {

    String[] string_list = new String[long_list.length];

    for (int i = 0; i < long_list.length; i++) {
      string_list[i] = String.valueOf(long_list[i]);
    }

    return string_list;
  }

  /**
   * Empty input gives an empty string. With ["a", "b"] and "," the result is "a,b".
   */
  private static <T extends CharSequence> String join(Stream<T> stream, CharSequence delimiter) {
    final StringJoiner joiner = new StringJoiner(delimiter);
    stream.forEach(joiner::add);
    return joiner.toString();
  }
}
