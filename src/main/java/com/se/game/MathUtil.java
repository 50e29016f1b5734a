/*
 * Static helpers for the unit logic: random ranges from one shared generator, half-open range and
 * rectangle tests, capped steps toward a range, rounded and power-of-two division, and loading
 * string tables from a stream.
 */
package com.se.game;

import com.se.base.StreamReader;

public final class MathUtil
{
  public static java.util.Random random = new java.util.Random();

  /**
   * When min < max, randomBelow gives a value in (-span, span) and abs maps it to [0, span), so
   * (0, 4) yields 0 to 3 and never max.
   */
  public static int randomBetween(int min, int max)
  {
    if(min == max)
      return min;
    else return min + Math.abs(randomBelow(Math.abs(max - min)));
  }

  public static int randomBelow(int bound)
  {
    // nextInt can be negative, so the remainder lies in (-bound, bound); a zero bound returns 0
    // instead of dividing by zero.
    return bound == 0 ? 0 : random.nextInt() % bound;
  }

  /**
   * With lines, reads a decimal count line and then one string per line. Otherwise reads a
   * compact count and prefixed strings. A count of 0 or less returns the array passed in.
   */
  public static String[] readStrings(String[] strings, String filename, boolean lines) throws java.io.IOException
  {
    StreamReader stream = new StreamReader();
    stream.open(filename);
    if(lines)
    {
      int len = Integer.parseInt(stream.readLine());
      new StringBuffer().append("strlen:").append(len).toString();
      if(len > 0)
      {
        strings = new String[len];
        for(int i = 0; i < len; i++)
          strings[i] = stream.readLine();
      }
    }
    else
    {
      short len = stream.readSignedCompact();
      new StringBuffer().append("strlen:").append(len).toString();
      if(len > 0)
      {
        strings = new String[len];
        for(int i = 0; i < len; i++)
          strings[i] = stream.readPrefixedString();
      }
    }
    stream.close();
    return strings;
  }

  private static int clampAbs(int value, int limit)
  {
    // Keeps the sign and caps the size: -50 with limit 8 gives -8.
    if(Math.abs(value) > limit) 
    	return value < 0 ? -limit : limit;
    return value;
  }

  public static int clampedDelta(int target, int origin, int limit)
  {
	  return clampAbs(target - origin, limit);
  }

  public static boolean inRange(int pos, int min, int max)
  {
    return !(pos < min || pos >= max);
  }

  /**
   * Gives the whole delta if pos + delta stays in [min, max), else a step capped at limit toward
   * the crossed edge: pos 5, delta -10, range [0, 100), limit 3 gives -3.
   */
  public static int resolveMove(int pos, int delta, int min, int max, int limit)
  {
    if(inRange(pos + delta, min, max))
    	return delta;
    else if(pos + delta <= min)
    	return clampedDelta(min, pos, limit);
    else return clampedDelta(max, pos, limit);
  }

  /**
   * With delta 0 this returns 0 while pos lies in [min, max), else a step of at most limit back
   * toward that range.
   */
  public static int clampStep(int pos, int min, int max, int limit)
  {
	  return resolveMove(pos, 0, min, max, limit);
  }

  /**
   * With round, adding divisor - 1 first turns truncation into ceiling for positive values: 10 by
   * 4 gives 3, or 2 without round.
   */
  public static int divideRoundUp(int value, int divisor, boolean round)
  {
    int _value = value;
    if(round)
    {
      _value += divisor;
      --_value;
    }
    return _value / divisor;
  }

  /**
   * hi is exclusive, so 12 in [0, 10) clamps to 9.
   */
  public static int clampIndex(int value, int lo, int hi)
  {
    if(value < lo) 
    	return lo;
    else if(value >= hi) 
    	return hi - 1;
    else return value;
  }

  public static boolean rectContains(int x, int y, int left, int top, int width, int height)
  {
    return !(x < left || x >= left + width || y < top || y >= top + height);
  }

  public static int divideFast(int numerator, int denominator)
  {
    // Divisor 0 gives 0; for negative numerators the shift rounds down, so -1 by 16 gives -1 where
    // plain division gives 0.
    return denominator == 0 ? 0 :
    	denominator == 16 ? numerator >> 4 :
    	denominator == 32 ? numerator >> 5 :
    	denominator == 8 ? numerator >> 3 : numerator / denominator;
  }

  public static int modFast(int dividend, int divisor)
  {
    // The masks give 0 to divisor - 1, so -1 mod 16 gives 15, where % gives -1.
    return divisor == 0 ? 0 :
    	divisor == 16 ? dividend & 0xf :
    	divisor == 32 ? dividend & 0x1f :
    	divisor == 8 ? dividend & 7 : dividend % divisor;
  }
}
