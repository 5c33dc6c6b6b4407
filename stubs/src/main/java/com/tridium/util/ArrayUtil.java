// Stand-in for the host framework: array helpers.
package com.tridium.util;

import java.util.Arrays;

public final class ArrayUtil
{
  /**
   * @return a new array of a's component type holding a's elements, then b's
   */
  public static Object add(Object[] a, Object[] b)
  {
    Object[] sum = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, sum, a.length, b.length);
    return sum;
  }

  private ArrayUtil() {}
}
