/*
 * Keeps a fixed number of float segments clamped between a minimum and a maximum, and changes them
 * by a signed amount in one of several ways: one segment, all segments, or a segment and its
 * neighbours with a Gaussian or linear falloff. The increment and decrement helpers call
 * changeSegment with stored default amounts, methods and ranges. Every change goes through
 * Util.ensureRange, so values stay within minValue..maxValue. Segments start at the minimum, and
 * the state can be written to and read back from a byte buffer in the same field order.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class Segmentator {
	int segmentCount;
	float[] segments;
	float minValue;
	float maxValue;
	Util.SegmentChangeMethod defaultIncrementMethod = Util.SegmentChangeMethod.getItem(0);
	int defaultIncrementRange;
	float defaultIncrement;
	Util.SegmentChangeMethod defaultDecrementMethod = Util.SegmentChangeMethod.getItem(0);
	int defaultDecrementRange;
	float defaultDecrement;


	public Segmentator(int segcount, float minval, float maxval) {
		segmentCount = segcount;
		segments = new float[segmentCount];
		minValue = minval;
		maxValue = maxval;
		for (int i = 0; i < segmentCount; i++) {
			segments[i] = minValue;
		}
		defaultIncrementMethod = Util.SegmentChangeMethod.cmSingle;
		defaultIncrementRange = 0;
		// With the default amount equal to the full span, one single-segment increment moves a
		// segment from minimum to maximum, and one decrement moves it back.
		defaultIncrement = maxValue - minValue;
		defaultDecrementMethod = Util.SegmentChangeMethod.cmSingle;
		defaultDecrementRange = 0;
		defaultDecrement = maxValue - minValue;
	}

	public void incrementSegment(int segment) {
		changeSegment(segment, defaultIncrement, defaultIncrementMethod, defaultIncrementRange);
	}

	public void incrementSegment(int segment, float mul) {
		changeSegment(segment, mul * defaultIncrement, defaultIncrementMethod, defaultIncrementRange);
	}

	public void decrementSegment(int segment) {
		changeSegment(segment, -defaultDecrement, defaultDecrementMethod, defaultDecrementRange);
	}

	public void decrementSegment(int segment, float mul) {
		changeSegment(segment, -mul * defaultDecrement, defaultDecrementMethod, defaultDecrementRange);
	}

	public void changeSegment(int segment, float value, Util.SegmentChangeMethod method, float range) {
		switch (method) {
		case cmSingle:
			segments[segment] = Util.ensureRange(segments[segment] + value, minValue, maxValue);
			break;
		case cmEqual:
			for (int i = 0; i < segmentCount; i++) {
				segments[i] = Util.ensureRange(segments[i] + value, minValue, maxValue);
			}
			break;
		case cmNormal:
		case cmNormalCircular:
			{
				// The spread is capped at half the segment count, and (segmentCount - 1) / 2 is
				// integer division: with 8 segments the cap is 3, so at most 7 segments are
				// touched.
				float fullRange = M.MIN(range, (segmentCount - 1) / 2);
				float x;
				for (int i = (int)(-fullRange); i <= fullRange; i++) {
					// Non-circular modes skip offsets that fall outside 0..segmentCount-1, while
					// circular modes wrap them through the modulo below.
					if (method == Util.SegmentChangeMethod.cmNormalCircular || Util.inRange(segment + i, 0, segmentCount - 1)) {
						// Offsets are scaled so the outermost one lands at 3 standard deviations.
						// For example, fullRange 2 gives offsets 0, ±1 and ±2, which become x = 0,
						// ±1 and ±2 and weights of about 1, 0.61 and 0.14.
						x = i * 3.0f / (fullRange + 1.0f);
						x = M.expf(-0.5f * M.powf(x, 2));
						// Adding segmentCount before the modulo keeps the index non-negative for
						// offsets that wrap below zero.
						int index = (segment + i + segmentCount) % segmentCount;
						segments[index] = Util.ensureRange(segments[index] + x * value, minValue, maxValue);
					}
				}
				break;
			}
		case cmLinear:
		case cmLinearCircular:
			float fullRange = M.MIN(range, (segmentCount - 1) / 2);
			for (int i = (int)(-fullRange); i <= fullRange; i++) {
				if (method == Util.SegmentChangeMethod.cmLinearCircular || Util.inRange(segment + i, 0, segmentCount - 1)) {
					// The weight drops linearly from 1 at the centre; with fullRange 2 the weights
					// are 1, 2/3 and 1/3.
					float x = 1.0f - M.abs(i) / (fullRange + 1.0f);
					int index = (segment + i + segmentCount) % segmentCount;
					segments[index] = Util.ensureRange(segments[index] + x * value, minValue, maxValue);
				}
			}
		break;

		}
	}

	public void resetSegment(int segment) {
		segments[segment] = minValue;
	}

	public void resetAllSegments() {
		for (int i = 0; i < segmentCount; i++) {
			segments[i] = minValue;
		}
	}

	public float valueForSegment(int segment) {
		return segments[segment];
	}

	/**
	 * Returns the value from before the change, so the caller sees the old level while the segment
	 * drops by the default decrement.
	 */
	public float valueByDecrementingForSegment(int segment) {
		float rez = segments[segment];
		decrementSegment(segment);
		return rez;
	}

	/**
	 * Reads fields in the order saveToData writes them, passing the same offset reference to each
	 * read in turn. The default change methods and ranges are not read.
	 */
	public void loadFromData(NSData data, IntRef offset) {
		segmentCount = data.getInt(offset);
		data.getBytes(segments, offset);
		minValue = data.getFloat(offset);
		maxValue = data.getFloat(offset);
		defaultIncrement = data.getFloat(offset);
		defaultDecrement = data.getFloat(offset);
	}

	/**
	 * Writes the count, the segment values, the bounds and the default amounts. The change methods
	 * and ranges are not written, so they keep their constructor values after a reload.
	 */
	public void saveToData(NSMutableData data) {
		data.appendBytes(segmentCount);
		data.appendBytes(segments);
		data.appendBytes(minValue);
		data.appendBytes(maxValue);
		data.appendBytes(defaultIncrement);
		data.appendBytes(defaultDecrement);
	}
}
