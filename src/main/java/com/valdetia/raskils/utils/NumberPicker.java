/*
 * Declares an empty public class, with no fields or methods.
 */
package com.valdetia.raskils.utils;

public class NumberPicker {
}
