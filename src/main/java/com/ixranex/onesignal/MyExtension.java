/*
 * Creates the extension context and keeps it in a static field, so code without a context
 * reference, such as SDK callbacks, can send status events through toDispatch. dispose releases
 * the context and clears the field.
 */
package com.ixranex.onesignal;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class MyExtension implements FREExtension{
	public static FREContext AS3_CONTEXT;

	public MyExtension(){}

	@Override
	public FREContext createContext(String contextType){

		AS3_CONTEXT = new MyContext();
		return AS3_CONTEXT;
	}

	@Override
	public void dispose(){

		AS3_CONTEXT.dispose();
		AS3_CONTEXT = null;
	}

	public static void toDispatch(String type, String value){
		try{
			// Any failure here, including a null context before createContext or after dispose, is
			// caught and traced instead of thrown.
			AS3_CONTEXT.dispatchStatusEventAsync(type, value);

		}catch(Exception e){
			com.zalvolio.dependency.overrideAir.MyExtension.toTrace(ExConsts.ANE_NAME, MyExtension.class.getSimpleName(), e.getMessage());
		}
	}

	@Override
	public void initialize(){

	}
}
