/*
 * Declares an empty class with no fields or methods.
 */
package com.elderex.library;

public class Basket {
}
