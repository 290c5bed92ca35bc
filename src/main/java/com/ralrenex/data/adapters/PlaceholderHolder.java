/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.ralrenex.data.adapters;

class PlaceholderHolder {
}
