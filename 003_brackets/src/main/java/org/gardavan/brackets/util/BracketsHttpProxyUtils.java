/*
 * Declares an empty class with no fields or methods.
 */
package org.gardavan.brackets.util;

public class BracketsHttpProxyUtils {
}
