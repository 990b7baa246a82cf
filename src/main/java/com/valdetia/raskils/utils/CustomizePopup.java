/*
 * Declares a public class with no fields, methods or constructors.
 */
package com.valdetia.raskils.utils;

public class CustomizePopup {
}
