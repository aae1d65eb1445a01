/*
 * Provides static helpers for lists and arrays. Two of them copy into a new list the String
 * elements of a raw list that end with, or start with, a given text. A third fills a new array of
 * a class with instances built reflectively.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

public class ArrayUtils {

	/**
	 * Each element is cast to String, so a non-String element throws ClassCastException. Matches
	 * keep their source order, and the source list is left as it is.
	 */
	public static ArrayList filteredArrayBySuffix(ArrayList sourceArray, String suffix){
		ArrayList filteredArray = new ArrayList();
		for (Object eachObject : sourceArray) {
			String eachFile = (String)eachObject;
			if (eachFile.endsWith(suffix)) {
				filteredArray.add(eachFile);
			}
		}
		return filteredArray;
	}

	/**
	 * This works like the suffix filter but tests startsWith. An empty prefix matches every
	 * element.
	 */
	public static ArrayList filteredArrayByPrefix(ArrayList sourceArray, String prefix){
		ArrayList filteredArray = new ArrayList();
		for (Object eachObject : sourceArray) {
			String eachFile = (String)eachObject;
			if (eachFile.startsWith(prefix)) {
				filteredArray.add(eachFile);
			}
		}
		return filteredArray;
	}

	/**
	 * Fills the array with new instances from cls's no-argument constructor, even a private one.
	 * Reflection failures become Error, and an unchecked exception or Error from the constructor
	 * is rethrown unchanged.
	 */
	public static <T> T[] newInstance(Class cls, int count)
    {
        try
        {
            Constructor constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
			// The array's component type is cls itself. A negative count throws
			// NegativeArraySizeException, which none of the catch blocks below handles.
			T[] res = (T[])Array.newInstance(cls, count);
            for (int i = 0; i < res.length; ++ i)
                res[i] = (T)constructor.newInstance();
            return res;
        }
        catch (NoSuchMethodException ex)
        {
            throw new Error(ex);
        }
        catch (InstantiationException ex)
        {
            throw new Error(ex);
        }
        catch (IllegalAccessException ex)
        {
            throw new Error(ex);
        }
        catch (InvocationTargetException ex)
        {
            // The constructor's own exception is unwrapped, so callers see what the constructor
            // threw rather than the reflection wrapper.
            final Throwable targetex = ex.getTargetException();
            if (targetex instanceof RuntimeException)
                throw (RuntimeException)targetex;
            if (targetex instanceof Error)
                throw (Error)targetex;
            throw new UndeclaredThrowableException(targetex);
        }
    }

}
