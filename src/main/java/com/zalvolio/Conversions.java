/*
 * Each method wraps a single FREObject read or creation in a catch-all try, so callers test for
 * null instead of handling AIR's checked exceptions.
 */
package com.zalvolio;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREObject;

import java.util.ArrayList;

/**
 * Converts AIR's FREObjects to Java values and back. A value that can't be read as the asked kind,
 * such as a missing argument or another type, comes back as null.
 */
public class Conversions{

	/**
	 * A null value lands in the catch too, since calling getAsString on null throws, so a missing
	 * argument also comes back as null.
	 */
	public static String AirToJava_String(FREObject value){
		try{
			return value.getAsString();
		}catch(Exception e){
			return null;
		}
	}

	public static Boolean AirToJava_Boolean(FREObject value){
		try{
			return value.getAsBool();
		}catch(Exception e){
			return null;
		}
	}

	public static Integer AirToJava_Integer(FREObject value){
		try{
			return value.getAsInt();
		}catch(Exception e){
			return null;
		}
	}

	public static Double AirToJava_Double(FREObject value){
		try{
			return value.getAsDouble();
		}catch(Exception e){
			return null;
		}
	}

	public static ArrayList<String> AirToJava_Array_Type_String(FREObject value){
		try{
			// A value that is not an FREArray fails this cast and comes back as null.
			FREArray array = (FREArray) value;
			ArrayList<String> list = new ArrayList<>();
			// getLength returns a long, hence the long index that getObjectAt takes; one element
			// that is not a string ends the whole call as null, not as a partial list.
			for ( long i = 0; i < array.getLength(); i++ ){
				list.add(array.getObjectAt(i).getAsString());
			}
			return list;
		}catch(Exception e){
			return null;
		}
	}

	public static FREObject JavaToAir_String(String value){
		try{
			return FREObject.newObject(value);
		}catch(Exception e){
			return null;
		}
	}

	public static FREObject JavaToAir_Boolean(Boolean value){
		try{
			return FREObject.newObject(value);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * newObject takes a primitive int, so a null Integer throws while unboxing and the catch turns
	 * it into null.
	 */
	public static FREObject JavaToAir_Integer(Integer value){
		try{
			return FREObject.newObject(value);
		}catch(Exception e){
			return null;
		}
	}
}
