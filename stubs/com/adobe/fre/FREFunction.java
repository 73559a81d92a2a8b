/*
 * Stand-in for Adobe AIR's FREFunction: one native function that AIR calls with its arguments.
 */
package com.adobe.fre;

public interface FREFunction {

    FREObject call(FREContext context, FREObject[] args);
}
