/*
 * Runs linear searches over arrays and lists: membership by equality or by an IPredicate, the
 * first matching element, or the index of the first match. Every method walks in iteration order
 * and stops at the first hit. With no match or empty input, the result is false, null or -1. A
 * null array or list throws as soon as iteration starts.
 */
package com.elderex.tools;

import com.elderex.android.interfaces.IPredicate;

import java.util.List;

public class ListTools {

    public static <T> boolean contains(T[] array, T value)
    {
        boolean bn = false;
        for (T value2 : array)
        {
            // The == test covers null against null and identical instances, and equals is only
            // called on a non-null value, so contains(new String[]{"a", null}, null) is true.
            if ((value == value2) || ((value != null) && (value.equals(value2)))) {
                bn = true;
                break;
            }
        }
        return bn;
    }

    public static <T> boolean contains(T[] array, IPredicate<T> predecate)
    {
        boolean bn = false;
        for (T value : array)
        {
            if (predecate.is(value)) {
                bn = true;
                break;
            }
        }
        return bn;
    }

    public static <T> T find(T[] array, IPredicate<T> predecate)
    {
        for (T value : array) {
            // A null return is ambiguous, since it also results when the matching element is
            // itself null.
            if (predecate.is(value))
                return value;
        }
        return null;
    }

    public static <T> int findIndex(T[] array, IPredicate<T> predecate)
    {
        int index = 0;
        for (T value : array){
            if (predecate.is(value)) {
                return index;
            }
            // Counts the positions already passed, so a match on the third element returns 2.
            index = index+1;
        }
        return -1;
    }


    public static <T> boolean contains(List<T> array, IPredicate<T> predecate)
    {
        boolean bn = false;
        for (T value : array)
        {
            if (predecate.is(value)) {
                bn = true;
                return bn;
            }
        }
        return bn;
    }

    public static <T> T find(List<T> array, IPredicate<T> predecate)
    {
        // Same contract as the array form, so a matching null element and no match both give null.
        for (T value : array) {
            if (predecate.is(value))
                return value;
        }
        return null;
    }

    public static <T> int findIndex(List<T> array, IPredicate<T> predecate)
    {
        int index = 0;
        for (T value : array){
            // Lists are iterated in positional order, so the count equals the list index of the
            // match.
            if (predecate.is(value)) {
                return index;
            }
            index = index+1;
        }
        return -1;
    }

}
