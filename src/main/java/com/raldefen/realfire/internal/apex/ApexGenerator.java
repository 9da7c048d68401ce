/*
 * Declares an empty public class with no fields or methods.
 */
package com.raldefen.realfire.internal.apex;

public class ApexGenerator {

}
