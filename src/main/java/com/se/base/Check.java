/*
 * Returns the condition unchanged and ignores msg, so callers branch on the result.
 */
package com.se.base;

public final class Check
{
	public static boolean check(boolean condition, String msg)
	{
		return condition;
	}
}
