/*
 * Typed, read-only lookup over a dictionary that maps each key to a list of Property values
 * decoded from binary data. Most typed getters read the first value under the key, convert it
 * through Property, and return the caller's default when the key is missing or its list is empty.
 * The copy methods fill caller-owned arrays instead, and listItemForKey resolves list references
 * through customLists.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.FixedRect;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableDictionary;

public class Properties {
	/**
	 * A key can hold several values; the typed getters read only index 0, while allValuesForKey
	 * returns the whole list.
	 */
	NSMutableDictionary<String, NSMutableArray<Property>> properties;
	/**
	 * Named lists used by listItemForKey; they must contain every list name that a value
	 * references before that method is called.
	 */
	NSMutableDictionary customLists;
	
	/**
	 * Decodes the dictionary starting at idx and advances idx past it, building each value through
	 * the Property(data, idx) callback.
	 */
	public Properties( final NSData data, IntRef idx ) {
		properties = NSMutableDictionary.initMultiKeyFromData( new NSMutableDictionary(), data, idx, new ExtendedRunnable<Property>() {
			@Override
			public Property callback(final IntRef idx) {
				return new Property( data, idx );
			}
		});
	}
	
	/**
	 * Leaves properties null, so initEmpty or initFromData must run before any lookup.
	 */
	public Properties() {
	}
	
	public Properties initEmpty()
	{
		properties = new NSMutableDictionary().init();
		return this;
	}
	
	public Properties initFromData( final NSData data, IntRef idx ) {
		properties = NSMutableDictionary.initMultiKeyFromData( new NSMutableDictionary(), data, idx, new ExtendedRunnable<Property>() {
			@Override
			public Property callback(final IntRef idx) {
				return new Property( data, idx );
			}
		});
		return this;
	}
	
	/**
	 * Linear scan over every key; an empty prefix matches as soon as any key exists.
	 */
	public boolean hasKeyWithPrefix( String s ) {
		for( String key : properties.keySet() ) {
			if( key.startsWith( s ) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null when the key is absent.
	 */
	public NSArray<Property> allValuesForKey(String key) {
		return  properties.get( key );
	}
	
	public int intForKey( String key ) {
		return intForKey( key, 0 );
	}
	
	/**
	 * A present key whose first value is not numeric gives 0 rather than def, because
	 * Property.intValue yields 0 for other types; float and fraction values are rounded.
	 */
	public int intForKey( String key, int def ) {
		int retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).intValue();
			}
		}
		return retVal;
	}

	public float floatForKey( String key ) {
		return floatForKey( key, 0 );
	}
	
	public float floatForKey( String key, float def ) {
		float retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).floatValue(); 
			}
		}
		return retVal;
	}
	
	public double fractionForKey( String key ) {
		return fractionForKey( key, 0 );
	}
	
	/**
	 * Int and float values widen to double; non-numeric values give 0, not def.
	 */
	public double fractionForKey( String key, double def ) {
		double retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).fractionValue();
			}
		}
		return retVal;
	}
	
	public String stringForKey( String key ) {
		return stringForKey( key, null );
	}
	
	/**
	 * A present key whose value is not a string gives null even if def is non-null.
	 */
	public String stringForKey( String key, String def ) {
		String retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).stringValue();
			}
		}
		return retVal;
	}
	
	public FixedPoint intPointForKey( String key ) {
		return intPointForKey( key, new FixedPoint() );
	}
	
	/**
	 * The returned point is the stored instance when the value is an int point, so changing it
	 * changes the stored value.
	 */
	public FixedPoint intPointForKey( String key, FixedPoint def ) {
		FixedPoint retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).intPointValue();
			}
		}
		return retVal;
	}
	
	/**
	 * The default is taken from P.floatPointPWP.next() on every call, even when the key is found.
	 */
	public FloatPoint floatPointForKey( String key ) {
		return floatPointForKey( key, P.floatPointPWP.next() );
	}
	
	/**
	 * A present key of another type yields a new zero point instead of def.
	 */
	public FloatPoint floatPointForKey( String key, FloatPoint def ) {
		FloatPoint retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).floatPointValue();
			}
		}
		return retVal;
	}
	
	public FloatPoint3D floatPoint3DForKey( String key ) {
		return floatPoint3DForKey( key, new FloatPoint3D() );
	}
	
	public FloatPoint3D floatPoint3DForKey( String key, FloatPoint3D def ) {
		FloatPoint3D retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).floatPoint3DValue();
			}
		}
		return retVal;
	}
	
	public FixedRect intRectForKey( String key ) {
		return intRectForKey( key, new FixedRect() );
	}
	
	public FixedRect intRectForKey( String key, FixedRect def ) {
		FixedRect retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).intRectValue();
			}
		}
		return retVal;
	}
	
	public FloatRect floatRectForKey( String key ) {
		return floatRectForKey( key, new FloatRect() );
	}
	
	public FloatRect floatRectForKey( String key, FloatRect def ) {
		FloatRect retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).floatRectValue();
			}
		}
		return retVal;
	}
	
	public FloatColor floatColorForKey( String key ) {
		return floatColorForKey( key, P.floatColorPWP.next() );
	}
	
	/**
	 * A present key of another type yields a new transparent black colour instead of def.
	 */
	public FloatColor floatColorForKey( String key, FloatColor def ) {
		FloatColor retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).floatColorValue();
			}
		}
		return retVal;
	}
	
	/**
	 * Property sets arrayLength only for array types, so any other type reports 0.
	 */
	public int arrayLengthForKey( String key ) {
		int len = 0;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				len = properties.get( key ).get( 0 ).arrayLength;
			}
		}
		return len;
	}
	
	/**
	 * Returns the stored array itself, or null when the key is missing or holds another type.
	 */
	public int[] intArrayForKey( String key ) {
		int[] retVal = null;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).intArrayValue();
			}
		}
		return retVal;
	}
	
	/**
	 * Copies min(arrayLength, sz) elements and zero-fills dst up to sz, so dst needs at least sz
	 * slots. For example, with arrayLength 3 and sz 5, three values are copied, dst[3] and dst[4]
	 * are set to 0, and 3 is returned. A missing key returns 0 and leaves dst untouched.
	 */
	public int copyIntArrayForKey( String key, int[] dst, int sz ) {
		int count = 0;
		if( properties.objectForKey( key ) == null ) {
			return count;
		}
		int[] src = properties.get( key ).get( 0 ).intArrayValue();
		count = M.MIN( properties.get( key ).get( 0 ).arrayLength, sz );
		for( int i = 0; i < count; i++ ) {
			dst[i] = src[i];
		}
		for( int i = count; i < sz; i++ ) {
			dst[i] = 0;
		}
		return count;
	}
	
	public float[] floatArrayForKey( String key ) {
		float[] retVal = null;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).floatArrayValue();
			}
		}
		return retVal;
	}
	
	/**
	 * Follows the same copy and zero-fill rules as copyIntArrayForKey, for float arrays.
	 */
	public int copyFloatArrayForKey( String key, float[] dst, int sz ) {
		int count = 0;
		if( properties.objectForKey( key ) == null ) {
			return count;
		}
		float[] src = properties.get( key ).get( 0 ).floatArrayValue();
		count = M.MIN( properties.get( key ).get( 0 ).arrayLength, sz );
		for( int i = 0; i < count; i++ ) {
			dst[i] = src[i];
		}
		for( int i = count; i < sz; i++ ) {
			dst[i] = 0;
		}
		return count;
	}
	
	public NSArray stringArrayForKey( String key ) {
		NSArray retVal = null;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).stringArrayValue();
			}
		}
		return retVal;
	}
	
	public int listIndexForKey( String key ) {
		return listIndexForKey( key, 0 );
	}
	
	/**
	 * Reads the integer that Property stores, which is the list index for list values and the
	 * number itself for int values.
	 */
	public int listIndexForKey( String key, int def ) {
		int retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).listIndex();
			}
		}
		return retVal;
	}

	public Object listItemForKey( String key ) {
		return listItemForKey( key, null );
	}
	
	/**
	 * Uses the stored list name and index to pick an element from customLists.
	 */
	public Object listItemForKey( String key, Object def ) {
		Object retVal = def;
		if( properties.get( key ) != null ) {
			if( properties.get( key ).count() > 0 ) {
				retVal = properties.get( key ).get( 0 ).listItemFromLists( customLists );
			}
		}
		return retVal;
	}
}
