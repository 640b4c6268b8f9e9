/*
 * Writes a mix of values into one NSMutableData and reads them back in the same order through a
 * single IntRef cursor, so each read only lands right if every earlier read took exactly its own
 * bytes. The first test covers scalars, nested arrays of FixedPoint, object indices into a master
 * array, a size-prefixed block and a dictionary, reading after a serialize/deserialize round trip.
 * The second builds a Properties table from raw buffer bytes and checks typed lookups, repeated
 * keys, a default for a missing key, and where the cursor stops.
 */
package com.evvitro.games.lib.interop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.util.Properties;
import com.evvitro.games.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Binary writing and reading as levels, textures and saves use it: values written with
 * NSMutableData come back through NSData cursors in the same order.
 */
@RunWith(RobolectricTestRunner.class)
public class BinaryDataTest {

	@Test
	public void savedValuesArraysAndIndicesReadBackInOrder() {
		final NSMutableData out = new NSMutableData();
		out.appendInt(-123456);
		out.appendFloat(2.5f);
		out.appendBool(true);
		out.appendBool(false);
		out.appendString("Level-07");
		out.appendByte(Util.PropertyValueType.vtFloatColor.getValue());

		// An array of arrays of savable objects; the second inner array is empty.
		NSArray<NSArray<FixedPoint>> rows = new NSArray<NSArray<FixedPoint>>(
				new NSArray<FixedPoint>(new FixedPoint(1, 2), new FixedPoint(3, 4)),
				new NSArray<FixedPoint>());
		// Each row is saved by a callback that calls row.saveToData with its own callback, so the
		// data nests two levels; the empty second row checks that a zero-count array reads back
		// empty without upsetting the cursor.
		rows.saveToData(out, new ExtendedRunnable<NSArray<FixedPoint>>() {
			@Override
			public void callback(NSArray<FixedPoint> row) {
				row.saveToData(out, new ExtendedRunnable<FixedPoint>() {
					@Override
					public void callback(FixedPoint point) {
						point.saveToData(out);
					}
				});
			}
		});

		// Object references saved as indices into a master array; -1 means no object.
		NSArray<String> master = new NSArray<String>("a", "b", "c");
		// Per the asserts below, only "c" and "a" come back, so the entry absent from master is
		// not read back as an object.
		new NSArray<String>("c", "not-in-master", "a").saveIndicesInArray(master, out);
		master.indexOfObject("b", out);
		// A null object is written here and read back as null.
		master.indexOfObjectToData(null, out);

		// Whatever the callback writes is preceded by its size; the reads below expect 4 + 1 + 2,
		// an int plus three bytes for "xy".
		out.appendBytesWithSizePrefix(new Callback() {
			@Override
			public void run() {
				out.appendInt(9);
				out.appendString("xy");
			}
		});

		NSDictionary<String, Integer> counts = new NSDictionary<String, Integer>();
		counts.setObject(5, "five");
		counts.setObject(8, "eight");
		counts.saveToData(out, new ExtendedRunnable<Integer>() {
			@Override
			public void callback(Integer value) {
				out.appendInt(value);
			}
		});

		// Saves go through the Base64 form (user defaults / cloud store).
		final NSData saved = new NSData();
		// Reading from the deserialized copy checks that serialize and deserialize keep every
		// byte.
		saved.deserialize(out.serialize());
		// Each getter reads at at.value and moves it past what it read, as the checks on at.value
		// below show.
		IntRef at = new IntRef(0);

		assertEquals(-123456, saved.getIntAtIndex(at));
		assertEquals(2.5f, saved.getFloatAtIndex(at), 0f);
		assertTrue(saved.getBoolAtIndex(at));
		assertFalse(saved.getBoolAtIndex(at));
		assertEquals("Level-07", saved.getStringAtIndex(at));
		assertEquals(Util.PropertyValueType.vtFloatColor, Util.PropertyValueType.getFromData(saved, at));

		// The reader mirrors the writer: one callback builds each row array, and a nested one
		// builds each point.
		NSMutableArray<NSMutableArray<FixedPoint>> rowsIn = new NSMutableArray<NSMutableArray<FixedPoint>>(saved, at,
				new ExtendedRunnable<NSMutableArray<FixedPoint>>() {
					@Override
					public NSMutableArray<FixedPoint> callback(IntRef rowAt) {
						return new NSMutableArray<FixedPoint>(saved, rowAt, new ExtendedRunnable<FixedPoint>() {
							@Override
							public FixedPoint callback(IntRef pointAt) {
								return FixedPoint.fromData(saved, pointAt);
							}
						});
					}
				});
		assertEquals(2, rowsIn.count());
		assertEquals(2, rowsIn.get(0).count());
		assertEquals(1, rowsIn.get(0).get(0).x);
		assertEquals(2, rowsIn.get(0).get(0).y);
		assertEquals(3, rowsIn.get(0).get(1).x);
		assertEquals(4, rowsIn.get(0).get(1).y);
		assertEquals(0, rowsIn.get(1).count());

		// Indices are turned back into objects through the same master array used when saving.
		NSMutableArray<String> refsIn = new NSMutableArray<String>().initFromData(saved, at, master);
		assertEquals(Arrays.asList("c", "a"), refsIn);
		assertEquals("b", master.objectAtIndexFromData(saved, at));
		assertNull(master.objectAtIndexFromData(saved, at));

		// blockStart marks where the block's contents begin, so the last check proves the two
		// reads used exactly blockSize bytes.
		int blockSize = saved.getIntAtIndex(at);
		int blockStart = at.value;
		assertEquals(4 + 1 + 2, blockSize);
		assertEquals(9, saved.getIntAtIndex(at));
		assertEquals("xy", saved.getStringAtIndex(at));
		assertEquals(blockStart + blockSize, at.value);

		// Values are looked up by key below, so the check does not depend on the order the entries
		// were saved in.
		NSMutableDictionary<String, Integer> countsIn = new NSMutableDictionary<String, Integer>(saved, at,
				new ExtendedRunnable<Integer>() {
					@Override
					public Integer callback(IntRef valueAt) {
						return saved.getIntAtIndex(valueAt);
					}
				});
		assertEquals(2, countsIn.count());
		assertEquals(Integer.valueOf(5), countsIn.objectForKey("five"));
		assertEquals(Integer.valueOf(8), countsIn.objectForKey("eight"));
	}

	@Test
	public void propertiesReadTypedValuesAndRepeatedKeys() {
		NSMutableData out = new NSMutableData();
		// The layout Properties reads, per the asserts: an entry count (5), then for each entry a
		// key, a type byte and a value of that type.
		out.appendInt(5);
		out.appendString("speed");
		out.appendByte(Util.PropertyValueType.vtFloat.getValue());
		out.appendFloat(2.5f);
		out.appendString("lives");
		out.appendByte(Util.PropertyValueType.vtInt.getValue());
		out.appendInt(3);
		out.appendString("name");
		out.appendByte(Util.PropertyValueType.vtString.getValue());
		out.appendString("Brick");
		out.appendString("steps");
		out.appendByte(Util.PropertyValueType.vtIntArray.getValue());
		// An int array is stored as its length, then its elements.
		out.appendInt(3);
		out.appendBytes(new int[] { 4, 5, 6 });
		// A repeated key: intForKey still gives the first value (3), while allValuesForKey gives
		// both in file order.
		out.appendString("lives");
		out.appendByte(Util.PropertyValueType.vtInt.getValue());
		out.appendInt(9);
		// Written after the five entries, so reading it at the end shows where Properties left the
		// cursor.
		out.appendInt(77);

		// Level files are read from their raw bytes.
		NSData data = new NSData(out.getBuffer().array());
		IntRef at = new IntRef(0);
		// Reads the table starting at at and advances at past it.
		Properties props = new Properties(data, at);

		assertEquals(2.5f, props.floatForKey("speed"), 0f);
		assertEquals(3, props.intForKey("lives"));
		assertEquals(2, props.allValuesForKey("lives").count());
		assertEquals(9, props.allValuesForKey("lives").get(1).intValue());
		assertEquals("Brick", props.stringForKey("name"));
		assertArrayEquals(new int[] { 4, 5, 6 }, props.intArrayForKey("steps"));
		assertEquals(3, props.arrayLengthForKey("steps"));
		// A key that is absent gives the supplied default.
		assertEquals(-1, props.intForKey("missing", -1));
		assertEquals(77, data.getIntAtIndex(at));
	}
}
