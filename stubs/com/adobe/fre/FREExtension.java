/*
 * Stand-in for Adobe AIR's FREExtension: the initializer class that AIR creates for an extension.
 */
package com.adobe.fre;

public interface FREExtension {

    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
