/*
 * Stand-in for Adobe AIR's FRETypeMismatchException: an FREObject read as a kind it doesn't hold.
 */
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
}
