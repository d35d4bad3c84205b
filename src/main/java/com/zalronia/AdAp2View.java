/*
 * Declares an empty class with no fields or methods.
 */
package com.zalronia;

public class AdAp2View {
}
