/*
 * Declares an empty class with no fields or methods.
 */
package com.selverel.virtualdentistshare;

public class ModelInfo {
}
