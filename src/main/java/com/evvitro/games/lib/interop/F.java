/*
 * Static helpers that give Java code C-style operations. The sizeof overloads return byte counts
 * for primitives, arrays and engine value types, and the Class and typeNames overloads both reduce
 * to sizeof(String). The malloc and realloc helpers turn a byte count back into an element count
 * when they allocate. The fill helpers build arrays of a requested shape from literal values. They
 * report short input through logArrayException only when STAppConfig.DEV_MODE is on, and they copy
 * values the same way either way.
 */
package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.WorldManifold;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.BooleanRef;
import com.evvitro.games.engine.core.ObjectInstanciator;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatPoint3D;
import com.evvitro.games.lib.util.FloatPoint4D;

import java.lang.reflect.InvocationTargetException;

public class F
{
	/**
	 * Tags used by sizeof(typeNames); each maps to the byte count of the type in its name, e.g.
	 * _WorldManifold to nine floats, 36 bytes.
	 */
	public static enum typeNames
	{
		_char, _byte, _short, _int, _long, _float, _double, _boolean, _FloatPoint, _Vector2, _FixedPoint, _FloatPoint4D, _WorldManifold
	}; 
	public static double INFINITY=Double.POSITIVE_INFINITY;
	public static double DBL_MAX=1.79769E308;
	public static float MAXFLOAT=Float.MAX_VALUE;
	public static final boolean YES = true;
	public static final boolean NO = false;
	public static int NSNotFound=-1;
	
	/**
	 * Compares the class by identity, so a subclass of FloatPoint or Integer.class falls through
	 * to 0; value types count their component fields, e.g. FloatPoint is 2 floats = 8 bytes and
	 * WorldManifold 9 floats = 36.
	 */
	@SuppressWarnings("rawtypes")
	public static int sizeof(Class val)
	{
		if (val==FloatPoint.class) return sizeof("float")*2;
		if (val==Vector2.class) return sizeof("float")*2;
		if (val==FixedPoint.class) return sizeof("int")*2;
		if (val==FloatPoint4D.class) return sizeof("float")*4;
		if (val==WorldManifold.class) return sizeof("float")*9;
		if (val==char.class) return sizeof("char");
		if (val==byte.class) return sizeof("byte");
		if (val==short.class) return sizeof("short");
		if (val==int.class) return sizeof("int");
		if (val==long.class) return sizeof("long");
		if (val==float.class) return sizeof("float");
		if (val==double.class) return sizeof("double");
		if (val==boolean.class) return sizeof("boolean");
		return 0;
	}

	/**
	 * Every constant has a case, so the trailing return 0 is reached only if the enum gains a
	 * constant without one here; a null argument throws NullPointerException at the switch.
	 */
	public static int sizeof(typeNames val)
	{
		switch (val)
		{
			case _char: return sizeof("char");
			case _byte: return sizeof("byte");
			case _short: return sizeof("short");
			case _int: return sizeof("int");
			case _long: return sizeof("long");
			case _float: return sizeof("float");
			case _double: return sizeof("double");
			case _boolean: return sizeof("boolean");
			case _FloatPoint: return sizeof("float")*2;
			case _Vector2: return sizeof("float")*2;
			case _FixedPoint: return sizeof("float")*2;
			case _FloatPoint4D: return sizeof("float")*4;
			case _WorldManifold: return sizeof("float")*9;
		}
		return 0;
	}

	/**
	 * Matches names case-insensitively; char and boolean count as 1 byte, the numeric types use
	 * their JDK bit width divided by 8 (long: 64/8 = 8), and any other name, such as "int[]" or a
	 * class name, gives 0.
	 */
	public static int sizeof(String val)
	{
		if (val.equalsIgnoreCase("char")) return 1;
		if (val.equalsIgnoreCase("byte")) return Byte.SIZE / Byte.SIZE;
		if (val.equalsIgnoreCase("short")) return Short.SIZE / Byte.SIZE;
		if (val.equalsIgnoreCase("int")) return Integer.SIZE / Byte.SIZE;
		if (val.equalsIgnoreCase("long")) return Long.SIZE / Byte.SIZE;
		if (val.equalsIgnoreCase("float")) return Float.SIZE / Byte.SIZE;
		if (val.equalsIgnoreCase("double")) return Double.SIZE / Byte.SIZE;
		if (val.equalsIgnoreCase("boolean")) return 1;
		return 0;
	}

	/**
	 * These overloads are picked by the static argument type; a value whose static type is a boxed
	 * wrapper such as Integer binds to sizeof(Object) instead and gets 0 there.
	 */
	public static int sizeof(byte val) { return Byte.SIZE / Byte.SIZE; }
	public static int sizeof(char val) { return 1; }
	public static int sizeof(short val) { return Short.SIZE / Byte.SIZE; }
	public static int sizeof(int val) { return Integer.SIZE / Byte.SIZE; }
	public static int sizeof(long val) { return Long.SIZE / Byte.SIZE; }
	public static int sizeof(float val) { return Float.SIZE / Byte.SIZE; }
	public static int sizeof(double val) { return Double.SIZE / Byte.SIZE; }
	public static int sizeof(boolean val) { return 1; }
	/**
	 * Tests run in order and the first match wins; arrays multiply element size by length, e.g. an
	 * int[5] gives 4*5 = 20 and a Vector2[3] gives 8*3 = 24. Values whose class reports isEnum
	 * count as one byte, a null argument throws NullPointerException at getClass, and unlisted
	 * types, including object arrays other than Vector2[] and FloatPoint[], give 0.
	 */
	public static int sizeof(Object val) 
	{
		if (val.getClass().isEnum()) return sizeof("byte"); 
		if (val instanceof FixedPoint) return sizeof(FixedPoint.class);
		if (val instanceof FloatPoint) return sizeof(FloatPoint.class);
		if (val instanceof FloatPoint3D) return sizeof("float")*3;
		if (val instanceof FloatPoint4D) return sizeof(FloatPoint4D.class);
		if (val instanceof Vector2[]) return sizeof(Vector2.class)*((Vector2[])val).length; 
		else if (val instanceof FloatPoint[]) return sizeof(FloatPoint.class)*((FloatPoint[])val).length;	
		else if (val instanceof boolean[]) return sizeof(typeNames._boolean)*((boolean[])val).length;
		else if (val instanceof char[]) return sizeof(typeNames._char)*((char[])val).length;
		else if (val instanceof byte[]) return sizeof(typeNames._byte)*((byte[])val).length;
		else if (val instanceof short[]) return sizeof(typeNames._short)*((short[])val).length;
		else if (val instanceof int[]) return sizeof(typeNames._int)*((int[])val).length;	
		else if (val instanceof float[]) return sizeof(typeNames._float)*((float[])val).length;	
		else if (val instanceof double[]) return sizeof(typeNames._double)*((double[])val).length;	
		return 0;
	}

	/**
	 * Delegates to the value's own getSize, so the result is whatever the type reports, e.g. 8 for
	 * FixedPoint.
	 */
	public static int sizeof(Storable val) 
	{
		return val.getSize();
	}

	/**
	 * Comparison outcome whose byte codes 0, 1 and 2 round-trip through getValue and getItem.
	 */
	public static enum NSComparisonResult  {
        NSOrderedAscending((byte)0), NSOrderedDescending((byte) 1), NSOrderedSame((byte)2);
        private final byte value;
        private NSComparisonResult(byte value) {
               this.value = value;
        }
        public byte getValue() {
           return value;
        }
        /**
         * Returns null for any code other than 0, 1 or 2, so callers must check before
         * dereferencing.
         */
        public static NSComparisonResult getItem(int val) {
            switch (val) {
            case 0: return NSOrderedAscending;
            case 1: return NSOrderedDescending;
            case 2: return NSOrderedSame;
            }
            return null;
         }
        
        
	}
	
	/**
	 * Returns 1, 0 or -1; if either argument is NaN both tests fail and the result is -1, while
	 * -0.0 and 0.0 compare equal and give 0.
	 */
	public static int compareValue(double a, double b)
	{
		return a>b ? 1 : a==b ? 0 : -1;
	}
	
	public static int arc4random() { return P.RndAbsInt.next(); }
	/**
	 * Returns true only on the first call for a given flag; that call sets the flag, so every
	 * later call with the same BooleanRef returns false.
	 */
	public static boolean dispatch_once(BooleanRef args) 
	{
		if (args.value) return false;
		args.value=YES;
		return YES;
	}
	
	/**
	 * Runs the callback at most once per flag; the flag is set before the callback runs, so a
	 * callback that throws is not retried and a nested call from inside it returns at once.
	 */
	public static void dispatch_once(BooleanRef args, ExtendedRunnable<Object> runnable) {
		if (args.value) return;
		args.value=YES;
		runnable.callback();
	}
	
	
	/**
	 * Affects only VertexArray instances, removing them from the static VertexArray.vertexArrays
	 * list when present; any other object, or null, is ignored.
	 */
	public static void free(Object obj) 
	{ 
		if ((obj instanceof VertexArray) && (VertexArray.vertexArrays!=null) && (VertexArray.vertexArrays.contains(obj))) VertexArray.vertexArrays.remove(obj);
	}
	
	public static void delete(Object obj) 
	{ 
	}

	/**
	 * Four bytes per element, e.g. 10 floats give 40.
	 */
	public static int sizeof(float[] args) {
		return args.length * sizeof("float");
	}
	
	public static NSRange NSMakeRange(int args0, int args1) {
		return new NSRange(args0, args1);
	}

	/**
	 * Takes a size in bytes, not elements: 40 bytes give 10 floats, and a size that is not a
	 * multiple of 4 is rounded down, e.g. 10 bytes give 2.
	 */
	public static FloatArrayPointer mallocFloatArrayPointer(int size) {
		return new FloatArrayPointer(size / sizeof(typeNames._float));
	}
	/**
	 * Same byte-to-element conversion as mallocFloatArrayPointer; a size of -4 or less throws
	 * NegativeArraySizeException.
	 */
	public static float[] mallocFloatArray(int size) {
		return new float[size / sizeof(typeNames._float)];
	}

	/**
	 * Reports both lengths together with the current thread's stack trace through D.error; the
	 * fill helpers call it in DEV_MODE when fewer values than slots were given.
	 */
	public static void logArrayException(int a, int b)
	{
		D.error("@@@@@@@@@@@@@@@@@@@@@@ ArrayInit Error Array["+a+"] vs values["+b+"]"+D.toString(Thread.currentThread().getStackTrace()));
	}
	
	/**
	 * Four bytes per int, so 12 bytes give 3 ints.
	 */
	public static int[] mallocIntArray(int size) {
		return new int[size / sizeof(typeNames._int)];
	}
	
	/**
	 * A boolean counts as one byte, so the byte count equals the element count.
	 */
	public static boolean[] mallocBooleanArray(int size) {
		return new boolean[size / sizeof(typeNames._boolean)];
	}

	/**
	 * Each Vector2 counts as 8 bytes, so 24 bytes give 3 elements; every slot gets its own new
	 * Vector2 rather than null.
	 */
	public static Vector2[] mallocVector2Array(int size) {
		Vector2[] rslt = new Vector2[size / sizeof(Vector2.class)];
		for (int i=0; i<rslt.length; i++) rslt[i] = new Vector2(); 
		return rslt;
	}

	/**
	 * Takes an element count, unlike the malloc helpers, which take bytes.
	 */
	public static FloatPoint[] newFloatPointArray(int count) {
		FloatPoint[] rslt = new FloatPoint[count];
		for (int i=0; i<rslt.length; i++) rslt[i] = new FloatPoint(); 
		return rslt;
	}
	
	/**
	 * One point per row, with x from values[i][0] and y from values[i][1]; a row with fewer than
	 * two entries throws ArrayIndexOutOfBoundsException, and a null row throws
	 * NullPointerException.
	 */
	public static FloatPoint[] newFloatPointArray(float[][] values) {
		FloatPoint[] rslt = new FloatPoint[values.length];
		for (int i=0; i<rslt.length; i++)
		{
			rslt[i] = new FloatPoint();
			if (i<values.length) rslt[i].set(values[i][0], values[i][1]);
		}
		return rslt;
	}
	
	/**
	 * Byte-count variant: 16 bytes give 2 points of 8 bytes each.
	 */
	public static FloatPoint[] mallocFloatPointArray(int size) {
		FloatPoint[] rslt = new FloatPoint[size / sizeof(typeNames._FloatPoint)];
		for (int i=0; i<rslt.length; i++) rslt[i] = new FloatPoint(); 
		return rslt;
	}

	/**
	 * Copies values into the start of array in place and returns that same array; slots past
	 * values.length keep their contents, and a values array longer than array throws
	 * ArrayIndexOutOfBoundsException. overWrite only controls the DEV_MODE length log.
	 */
	public static <T> T[] fillObjectArray(T[] array, boolean overWrite, T[] values)
	{
		if ((STAppConfig.DEV_MODE) && (overWrite) && (values.length<array.length))
		{
			logArrayException(array.length,values.length);
		}
		
		for (int j=0; j<values.length; j++)
		{
			array[j]=values[j];
		}
		return array;
	}

	/**
	 * Sets every cell of array to init, then overlays values row by row, so cells that values does
	 * not cover end up holding init. values must not have more rows, or longer rows, than array,
	 * and every uncovered cell shares the same init reference.
	 */
	public static <T> T[][] fillObjectArray2D(T[][] array, boolean overWrite, T init, T[][] values)
	{
		if ((STAppConfig.DEV_MODE) && (overWrite))
		{
			if (values.length<array.length)
			{
				logArrayException(array.length,values.length);
				for (int i=0; i<values.length; i++)
				{
					if (values[i].length<array[i].length)
					{
						logArrayException(array[i].length,values[i].length);
					}
				}
			}
		}
		
		// This pass must run before the overlay below, or init would replace the given values.
		for (int i=0; i<array.length; i++)
			for (int j=0; j<array[i].length; j++)
				array[i][j]=init;
		
		for (int i=0; i<values.length; i++)
			for (int j=0; j<values[i].length; j++)
				array[i][j]=values[i][j];
		return array;
	}
	
	/**
	 * Returns a new array of length size with values at the front and 0 after them, e.g. size 4
	 * with {1,2} gives {1,2,0,0}; a values array longer than size throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static float[] fillFloatArray(int size, boolean overWrite, float[] values)
	{
		float[] result=new float[size];
		if ((STAppConfig.DEV_MODE) && (overWrite) && (values.length<result.length))
		{
			logArrayException(size,values.length);
		}
		
		for (int j=0; j<values.length; j++)
		{
			result[j]=values[j];
		}
		return result;
	}

	/**
	 * Allocates a size1 by size2 grid of zeros and copies values over its top-left corner; the
	 * per-row length checks run in DEV_MODE whether or not overWrite is set.
	 */
	public static float[][] fillFloatArray2D(int size1, int size2, boolean overWrite, float[][] values)
	{
		float[][] result=new float[size1][size2];
		if (STAppConfig.DEV_MODE)
		{
			if ((overWrite) && (values.length<result.length))
			{
				logArrayException(size1,values.length);
			}
			for (int i=0; i<values.length; i++)
			{
				if (values[i].length<result[i].length)
				{
					logArrayException(result[i].length,values[i].length);
				}
			}
		}
		
		for (int i=0; i<values.length; i++)
			for (int j=0; j<values[i].length; j++)
			result[i][j]=values[i][j];
		return result;
	}

	/**
	 * Same scheme in three dimensions, e.g. sizes 2,2,2 with {{{1}}} give a cube of zeros with
	 * result[0][0][0] = 1.
	 */
	public static float[][][] fillFloatArray3D(int size1, int size2, int size3, boolean overWrite, float[][][] values)
	{
		float[][][] result=new float[size1][size2][size3];
		if (STAppConfig.DEV_MODE)
		{
			if ((overWrite) && (values.length<result.length))
			{
				logArrayException(size1,values.length);
			}
			for (int i=0; i<values.length; i++)
			{
				if (values[i].length<result[i].length)
				{
					logArrayException(result[i].length,values[i].length);
				}
				for (int j=0; j<values[i].length; j++)
				{
					if (values[i][j].length<result[i][j].length)
					{
						logArrayException(result[i][j].length,values[i][j].length);
					}
				}
			}
		}
		
		for (int i=0; i<values.length; i++)
			for (int j=0; j<values[i].length; j++)
				for (int k=0; k<values[i][j].length; k++)
					result[i][j][k]=values[i][j][k];
		return result;
	}

	/**
	 * Integer counterpart of fillFloatArray2D, with 0 in uncovered cells.
	 */
	public static int[][] fillIntArray2D(int size1, int size2, boolean overWrite, int[][] values)
	{
		int[][] result=new int[size1][size2];
		if (STAppConfig.DEV_MODE)
		{
			if ((overWrite) && (values.length<result.length))
			{
				logArrayException(size1,values.length);
			}
			for (int i=0; i<values.length; i++)
			{
				if (values[i].length<result[i].length)
				{
					logArrayException(result[i].length,values[i].length);
				}
			}
		}
		
		for (int i=0; i<values.length; i++)
			for (int j=0; j<values[i].length; j++)
				result[i][j]=values[i][j];
		return result;
	}
	
	public static boolean[] fillBooleanArray(int size, boolean overWrite, boolean[] values)
	{
		boolean[] result=new boolean[size];
		if ((STAppConfig.DEV_MODE) && (overWrite) && (values.length<result.length))
		{
			logArrayException(size,values.length);
		}
		
		for (int j=0; j<values.length; j++)
		{
			result[j]=values[j];
		}
		return result;
	}

	public static int[] fillIntArray(int size, boolean overWrite, int[] values)
	{
		int[] result=new int[size];
		if ((STAppConfig.DEV_MODE) && (overWrite) && (values.length<result.length))
		{
			logArrayException(size,values.length);
		}
		
		for (int j=0; j<values.length; j++)
		{
			result[j]=values[j];
		}
		return result;
	}

	/**
	 * Slots not covered by values hold the char value 0.
	 */
	public static char[] fillCharArray(int size, boolean overWrite, char[] values)
	{
		char[] result=new char[size];
		if ((STAppConfig.DEV_MODE) && (overWrite) && (values.length<result.length))
		{
			logArrayException(size,values.length);
		}
		
		for (int j=0; j<values.length; j++)
		{
			result[j]=values[j];
		}
		return result;
	}

	/**
	 * Uncovered slots stay null, unlike fillFloatPointArray, which puts new points in empty slots.
	 */
	public static String[] fillStringArray(int size, boolean overWrite, String[] values)
	{
		String[] result=new String[size];
		if ((STAppConfig.DEV_MODE) && (overWrite) && (values.length<result.length))
		{
			logArrayException(size,values.length);
		}
		
		for (int j=0; j<values.length; j++)
		{
			result[j]=values[j];
		}
		return result;
	}

	/**
	 * Uncovered cells stay null.
	 */
	public static String[][] fillStringArray2D(int size1, int size2, boolean overWrite, String[][] values)
	{
		String[][] result=new String[size1][size2];
		if (STAppConfig.DEV_MODE)
		{
			if ((overWrite) && (values.length<result.length))
			{
				logArrayException(size1,values.length);
			}
			for (int i=0; i<values.length; i++)
			{
				if (values[i].length<result[i].length)
				{
					logArrayException(result[i].length,values[i].length);
				}
			}
		}
		
		for (int i=0; i<values.length; i++)
			for (int j=0; j<values[i].length; j++)
				result[i][j]=values[i][j];
		return result;
	}
	
	/**
	 * Builds one FloatPoint per row of values from its first two entries, then puts a new
	 * FloatPoint() in every remaining slot up to size, so no element is null; e.g. size 3 with
	 * {{1,2}} gives (1,2) followed by two default points.
	 */
	public static FloatPoint[] fillFloatPointArray(int size, boolean overWrite, float[][] values)
	{
		FloatPoint[] result=new FloatPoint[size];
		if ((STAppConfig.DEV_MODE) && (overWrite) && (values.length<result.length))
		{
			logArrayException(size,values.length);
		}
		
		for (int j=0; j<values.length; j++)
		{
			result[j]=new FloatPoint(values[j][0], values[j][1]);
		}
		
		for (int i=0; i<size; i++)
			result[i]=result[i]==null ? new FloatPoint() : result[i];
		
		return result;
	}
	
	/**
	 * Each values[i][j] supplies x and y for result[i][j], and the final pass puts a default point
	 * in every null cell.
	 */
	public static FloatPoint[][] fillFloatPointArray2D(int size1, int size2, boolean overWrite, float[][][] values)
	{
		FloatPoint[][] result=new FloatPoint[size1][size2];
		if (STAppConfig.DEV_MODE)
		{
			if ((overWrite) && (values.length<result.length))
			{
				logArrayException(size1,values.length);
			}
			for (int i=0; i<values.length; i++)
			{
				if (values[i].length<result[i].length)
				{
					logArrayException(result[i].length,values[i].length);
				}
			}
		}
		
		for (int i=0; i<values.length; i++)
			for (int j=0; j<values[i].length; j++)
				result[i][j]=new FloatPoint(values[i][j][0], values[i][j][1]);
		
		// Fills the remaining cells so that every element of the result is a non-null FloatPoint.
		for (int i=0; i<result.length; i++)
			for (int j=0; j<result[i].length; j++)
				result[i][j]=result[i][j]==null ? new FloatPoint() : result[i][j];
		
		return result;
	}
	
	/**
	 * Only the outer array is created; every row is null and must be assigned before use.
	 */
	public static FloatPoint[][] newFloatPointArray2D(int initLength) {
		FloatPoint[][] rslt = new FloatPoint[initLength][];
		for (int i=0; i<rslt.length; i++) rslt[i] = null; 
		return rslt;
	}

	/**
	 * Every row is a new array of initLength1 default FloatPoints.
	 */
	public static FloatPoint[][] newFloatPointArray2D(int initLength0, int initLength1) {
		FloatPoint[][] rslt = new FloatPoint[initLength0][];
		for (int i=0; i<rslt.length; i++) 
		{
			rslt[i] = newFloatPointArray(initLength1);
		}
		return rslt;
	}

	/**
	 * Fills the given array in place and returns it, with a separate instance from itemCreator in
	 * each slot; with a null itemCreator the array comes back unchanged.
	 */
	public static <T> T[] newArray(T[] template, ObjectInstanciator<T> itemCreator) 
	{
		T[] array=template;

		for (int i=0; i<array.length; i++)
		{
			if (itemCreator!=null) array[i]=itemCreator.createNewInstance();
		}
		return array;
	}

	/**
	 * Fills the array in place using the component type's public no-argument constructor through
	 * reflection. If that fails, the stack trace is printed and the loop stops, so the failing
	 * slot and all later ones keep their previous values.
	 */
	@SuppressWarnings("unchecked")
	public static <T>  T[] newArray(T[] template) 
	{
		T[] array=template;

		try
		{
			for (int i=0; i<array.length; i++)
			{
				array[i]=(T) array.getClass().getComponentType().getConstructor().newInstance();
			}
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		return array;
	}
	
	/**
	 * newSize is in bytes: reallocating a 3-float array to 32 bytes gives 8 floats, with the first
	 * 3 copied and the rest 0. The new length must be at least values.length, or System.arraycopy
	 * throws IndexOutOfBoundsException.
	 */
	static public float[] reallocFloatArray(float[] values, int newSize)
	{
		float[] result=new float[newSize / sizeof(typeNames._float)];
		System.arraycopy(values, 0, result, 0, values.length);
		return result;
	}

	/**
	 * Same byte rule at 4 bytes per int, e.g. 20 bytes give 5 ints.
	 */
	static public int[] realloc(int[] values, int newSize)
	{
		int[] result=new int[newSize / sizeof(typeNames._int)];
		System.arraycopy(values, 0, result, 0, values.length);
		return result;
	}

	/**
	 * A boolean is one byte, so newSize is the new length.
	 */
	static public boolean[] realloc(boolean[] values, int newSize)
	{
		boolean[] result=new boolean[newSize / sizeof(typeNames._boolean)];
		System.arraycopy(values, 0, result, 0, values.length);
		return result;
	}

	/**
	 * Looks up the name with Class.forName and returns the Class object itself cast to T, not an
	 * instance; a name that cannot be loaded is passed to D.error and null is returned.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T NSClassFromString(String classname) 
	{
		T result=null;
		try
		{
			result=(T)Class.forName(classname);
		}
		catch (Exception e)
		{
			D.error(e);
		}
		return result;
	}
}
