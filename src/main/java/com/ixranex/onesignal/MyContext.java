/*
 * Gives AIR one function, "command", backed by a new AirCommand; getFunctions makes a fresh map
 * and command object each time it is called.
 */
package com.ixranex.onesignal;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class MyContext extends FREContext{

	@Override
	public Map<String, FREFunction> getFunctions(){
		Map<String, FREFunction> functions = new HashMap<>();
		functions.put("command", new AirCommand());
		return functions;
	}

	@Override
	public void dispose(){

	}
}
