/*
 * Single-method test that returns true or false for a value of T.
 */
package com.elderex.android.interfaces;

public interface IPredicate<T>
{
    boolean is(T type);
}
