/*
 * Inclusive integer range with public bounds, 1 to 9 by default, listed either as numbers or as
 * their decimal strings.
 */
package com.elderex.tools;

import java.util.ArrayList;
import java.util.Arrays;

public class IntRange
{
	public int Min = 1;
	public int Max = 9;
	
	/**
	 * Min above Max gives an empty array; the default bounds give nine elements.
	 */
	public Integer[] getArray()
	{
		ArrayList<Integer> array = new ArrayList<Integer>();
		for (int i= Min; i <= Max; i++)
		{
			array.add(i);
		}
		Integer[] arr = new Integer[array.size()];
		arr = array.toArray(arr);
		return arr;
	}
	
	public String[] getStringArray()
	{
		Integer[] numbers = getArray();
		// Example: [1, 2, 3] loses its brackets to become "1, 2, 3", then splits into "1", "2" and
		// "3". An empty range gives a single empty string.
		String ar = Arrays.toString(numbers); 
		return ar.substring(1, ar.length()-1).split(", ");
	}
}
