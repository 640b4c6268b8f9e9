/*
 * Static helpers that build float and object arrays, fill object slots either through explicit
 * type checks or by reflection on a public no-argument constructor, and average float values.
 * Reflection failures are logged through D.error and swallowed, so callers get null or a partly
 * filled array instead of an exception.
 */
package com.evvitro.games.engine.core;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatPoint3D;
import com.evvitro.games.lib.util.FloatPoint4D;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class U {

	public U() {
	}

	/**
	 * Slots past src.length stay 0, so length 4 and src {1,2} give {1,2,0,0}; a src longer than
	 * length makes System.arraycopy throw.
	 */
	public static float[] createArray(int length, float[] src) {
		float[] array = new float[length];
		System.arraycopy(src, 0, array, 0, src.length);
		return array;
	}

	/**
	 * Only the three point types get a fresh zeroed instance in every slot; any other class
	 * returns null.
	 */
	public static <T> T[] createObjectArray(Class clazz, int length){
		if (clazz==FloatPoint.class){
			FloatPoint[] array = new FloatPoint[length];
			for(int i=0; i<length; ++i){
				array[i] = new FloatPoint();
			}
			return (T[]) array;
		}else if (clazz==FloatPoint3D.class){
			FloatPoint3D[] array = new FloatPoint3D[length];
			for(int i=0; i<length; ++i){
				array[i] = new FloatPoint3D(0, 0, 0);
			}
			return (T[]) array;
		}else if (clazz==FloatPoint4D.class){
			FloatPoint4D[] array = new FloatPoint4D[length];
			for(int i=0; i<length; ++i){
				array[i] = new FloatPoint4D(0, 0, 0, 0);
			}
			return (T[]) array;
		}
		return null;
	}

    public static FloatPoint[] createFloatPointArray(int size, boolean create) {
        FloatPoint[] result = new FloatPoint[size];
        // With create false every slot stays null.
        if (create) {
            for (int i = 0; i < size; ++i) result[i] = new FloatPoint();
        }
        return result;
    }

	public static FixedPoint[] createFixedPointArray(int size, boolean create) {
        FixedPoint[] result = new FixedPoint[size];
        if (create) {
            for (int i = 0; i < size; ++i) result[i] = new FixedPoint();
        }
		return result;
	}

    public static Vector2[] createVector2Array(int size, boolean create) {
        Vector2[] result = new Vector2[size];
        if (create) {
            for (int i = 0; i < size; ++i) result[i] = new Vector2();
        }
        return result;
    }

	public static <T> T[] createArray(int size, T[] sample, boolean create) {
		T[] result = null;
        try{
		    // The constructor lookup runs before the array is made, so a type without a public
		    // no-argument constructor logs the error and returns null.
		    Constructor c = sample.getClass().getComponentType().getConstructor();
            result = (T[]) Array.newInstance(sample.getClass().getComponentType(), size);
            for(int i=0; i<size; ++i) {
				// Sample objects are shared, not copied: size 3, a one-element sample and create
				// true give sample[0] plus two new instances.
				if (i<sample.length) {
					result[i] = sample[i];
				} else if (create) {
					result[i] = (T)c.newInstance();
				}
            }
		} catch (NoSuchMethodException nsme) {
			D.error(nsme);
		} catch (IllegalAccessException iae) {
			D.error(iae);
		} catch (InstantiationException ie) {
			D.error(ie);
		} catch (InvocationTargetException ite) {
			D.error(ite);
		}
		return result;
	}

	public static <T> T[] fillArray(T[] array) {
		try{
			// Every slot is replaced; if a constructor call fails, the array comes back partly
			// refilled.
			Constructor c = array.getClass().getComponentType().getConstructor();
			for(int i=0; i<array.length; ++i) {
				array[i] = (T)c.newInstance();
			}
		} catch (NoSuchMethodException nsme) {
			D.error(nsme);
		} catch (IllegalAccessException iae) {
			D.error(iae);
		} catch (InstantiationException ie) {
			D.error(ie);
		} catch (InvocationTargetException ite) {
			D.error(ite);
		}
		return array;
	}

    public static float computeAverage(float[] values) {
        float result = 0;
        for(float f : values) {
            result+=f;
        }
        // An empty array gives 0/0, which is NaN.
        result/=values.length;
        return result;
    }

    public static float computeAverage(List<Float> values) {
        float result = 0;
        for(float f : values) {
            result+=f;
        }
        result/=values.size();
        return result;
    }
}
