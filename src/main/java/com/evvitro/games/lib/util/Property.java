/*
 * Holds one typed value decoded from binary data: a type tag followed by a payload whose layout
 * depends on that tag. Numbers and geometric values are kept in pointerValue.value, while strings
 * and string arrays are kept in objectValue. The accessors return the stored value when the type
 * matches, convert between the three numeric types, and otherwise give 0, null or a new
 * zero-valued object.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.FixedRect;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDictionary;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.ObjectRef;

public class Property {
	/**
	 * Overwritten by the constructor with the tag read from data.
	 */
	Util.PropertyValueType type = Util.PropertyValueType.getItem( 0 );
	/**
	 * Holds a boxed Integer, Float or Double, a value object, or an int or float array, depending
	 * on type.
	 */
	ObjectRef<Object> pointerValue;
	Object objectValue;
	/**
	 * Set only for vtValueList.
	 */
	String listName;
	/**
	 * Set only for the three array types and 0 otherwise.
	 */
	int arrayLength;
		
	public Property( NSData data, IntRef idx ) {
		// Each case must consume exactly its own payload so that idx lands on the next value's
		// tag.
		type = Util.PropertyValueType.getFromData( data, idx );
		pointerValue = new ObjectRef<Object>();
		switch( type ) {
			case vtInt: {
				pointerValue.value = data.getIntAtIndex( idx );
			}
				break;
			case vtFloat: {
				pointerValue.value = data.getFloatAtIndex( idx );
			}
				break;
			// Stored as numerator then denominator and divided once into a double; 3 and 4 become
			// 0.75, and a zero denominator yields infinity or NaN.
			case vtFraction: {
				int num = data.getIntAtIndex( idx ); 
				int denom = data.getIntAtIndex( idx );
				pointerValue.value = (double)num/(double)denom;
			}
				break;
			case vtString: {
				objectValue = data.getStringAtIndex( idx );
			}
				break;
			case vtIntPoint: {
				pointerValue.value = FixedPoint.fromData( data, idx );
			}
				break;
			case vtFloatPoint: {
				pointerValue.value = FloatPoint.fromData( data, idx );
			}
				break;
			case vtFloatPoint3D: {
				pointerValue.value = FloatPoint3D.fromData( data, idx );
			}
				break;
			case vtIntRect: {
				pointerValue.value = FixedRect.fromData( data, idx );
			}
				break;
			case vtFloatRect: {
				pointerValue.value = FloatRect.fromData( data, idx );
			}
				break;
			case vtFloatColor: {
				pointerValue.value = FloatColor.fromData( data, idx );
			}
				break;
			case vtIntArray: {
				// A length prefix precedes the elements, and the array is sized from it before its
				// contents are read.
				arrayLength = data.getIntAtIndex( idx );
				pointerValue.value = new int[arrayLength];
				data.getBytes( (int[])pointerValue.value, idx );
			}
				break;
			case vtFloatArray: {
				arrayLength = data.getIntAtIndex( idx );
				pointerValue.value = new float[arrayLength];
				data.getBytes( (float[])pointerValue.value, idx );
			}
				break;
			case vtStringArray: {
				arrayLength = data.getIntAtIndex( idx );
				objectValue = new NSMutableArray(); 
				for( int i = 0; i < arrayLength; i++ ) {
					((NSMutableArray)objectValue).addObject( data.getStringAtIndex( idx ) );
				}
			}
				break;
			case vtValueList: {
				// The list name comes first, followed by the index into that list.
				listName = data.getStringAtIndex( idx );
				pointerValue.value = data.getIntAtIndex( idx );
			}
				break;
		}
	}

	/**
	 * Float values are rounded with M.roundf and fractions with M.round; any non-numeric type
	 * returns 0.
	 */
	public int intValue() {
		int retVal = 0;
		switch( type ) {
			case vtInt:
				retVal = (Integer)pointerValue.value;
				break;
			case vtFloat:
				retVal = (int)M.roundf( (Float)pointerValue.value );
				break;
			case vtFraction:
				retVal = (int)M.round( (Double)pointerValue.value );
				break;
			default:
				break;
		}
		return retVal;
	}

	/**
	 * Int values widen to float and fractions are narrowed from double.
	 */
	public float floatValue() {
		float retVal = 0;
		switch( type ) {
			case vtInt:
				retVal = (Integer)pointerValue.value;
				break;
			case vtFloat:
				retVal = (Float)pointerValue.value;
				break;
			case vtFraction:
				retVal = ((Double)pointerValue.value).floatValue();
				break;
			default:
				break;
		}
		return retVal;
	}
	
	public double fractionValue() {
		double retVal = 0;
		switch( type ) {
			case vtInt:
				retVal = (Integer)pointerValue.value;
				break;
			case vtFloat:
				retVal = (Float)pointerValue.value;
				break;
			case vtFraction:
				retVal = (Double)pointerValue.value;
				break;
			default:
				break;
		}
		return retVal;
	}
	
	public String stringValue() {
		String retVal = null;
		switch( type ) {
			case vtString:
				retVal = (String)objectValue;
				break;
			default:
				break;
		}
		return retVal;
	}
	
	/**
	 * A matching type returns the stored instance itself, so changes made by the caller alter this
	 * property; any other type gets a fresh zero point.
	 */
	public FixedPoint intPointValue() {
		FixedPoint retVal;
		switch( type ) {
			case vtIntPoint:
				retVal = (FixedPoint)pointerValue.value;
				break;
			default:
				retVal = Util.FixedPointMakeNew( 0, 0 );
				break;
		}
		return retVal;
	}
	
	public FloatPoint floatPointValue() {
		FloatPoint retVal;
		switch( type ) {
			case vtFloatPoint:
				retVal = (FloatPoint)pointerValue.value;
				break;
			default:
				retVal = Util.FloatPointZeroNew();
				break;
		}
		return retVal;
	}
	
	public FloatPoint3D floatPoint3DValue() {
		FloatPoint3D retVal;
		switch( type ) {
			case vtFloatPoint3D:
				retVal = (FloatPoint3D)pointerValue.value;
				break;
			default:
				retVal = Util.FloatPoint3DZero();
				break;
		}
		return retVal;
	}
	
	/**
	 * Follows the same sharing rule: the stored rect for vtIntRect, and a new zero rect otherwise.
	 */
	public FixedRect intRectValue() {
		FixedRect retVal;
		switch( type ) {
			case vtIntRect:
				retVal = (FixedRect)pointerValue.value;
				break;
			default:
				retVal = Util.FixedRectMakeNew( 0, 0, 0, 0 );
				break;
		}
		return retVal;
	}
	
	public FloatRect floatRectValue() {
		FloatRect retVal;
		switch( type ) {
			case vtFloatRect:
				retVal = (FloatRect)pointerValue.value;
				break;
			default:
				retVal = Util.FloatRectZero();
				break;
		}
		return retVal;
	}
	
	/**
	 * Any non-colour type gets a new transparent black colour, not the stored value.
	 */
	public FloatColor floatColorValue() {
		FloatColor retVal;
		switch( type ) {
			case vtFloatColor:
				retVal = (FloatColor)pointerValue.value;
				break;
			default:
				retVal = Util.transparentBlackNew();
				break;
		}
		return retVal;
	}
	
	/**
	 * Returns the stored array without copying it; any other type returns null.
	 */
	public int[] intArrayValue() {
		int[] retVal = null;
		switch( type ) {
			case vtIntArray:
				retVal = (int[])pointerValue.value;
				break;
			default:
				break;
		}
		return retVal;
	}
	
	public float[] floatArrayValue() {
		float[] retVal = null;
		switch( type ) {
			case vtFloatArray:
				retVal = (float[])pointerValue.value;
				break;
			default:
				break;
		}
		return retVal;
	}
	
	/**
	 * Returns the NSMutableArray built in the constructor, typed as NSArray.
	 */
	public NSArray stringArrayValue() {
		NSArray retVal = null;
		switch( type ) {
			case vtStringArray:
				retVal = (NSArray)objectValue;
				break;
			default:
				break;
		}
		return retVal;
	}

	/**
	 * Does not check the type: only vtValueList and vtInt store an Integer in pointerValue, and
	 * other types make the cast or unboxing fail.
	 */
	public int listIndex() {
		return (Integer)pointerValue.value;
	}
	
	/**
	 * listDict must contain listName, and the index must lie within that array.
	 */
	public Object listItemFromLists( NSDictionary<String, NSArray> listDict ) {
		return listDict.objectForKey( listName ).objectAtIndex( listIndex() );
	}
}
