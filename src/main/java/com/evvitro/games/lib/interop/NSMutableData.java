/*
 * A growable byte writer over the ByteBuffer held by NSData. Each append grows the buffer when
 * needed and then writes at the current position in the buffer's byte order, so a reader must
 * request the same sequence of types. Primitives and primitive arrays go straight into the buffer,
 * Vector2 and Vector3 are written as consecutive floats, and engine value types write themselves
 * through saveToData. appendBytesWithSizePrefix reserves an int, runs a callback that appends a
 * block, and then back-patches the block length using the absolute replaceBytes writers. Appends
 * are traced through D under the "nsdata-enabled" flag.
 */
package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatPoint4D;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class NSMutableData extends NSData implements Serializable {
    int virtualSize = -1;

	public NSMutableData() {
		super();
	}
	
	public NSMutableData(byte[] buffer) {
		super(buffer);
	}
	
	public void extendBufferIfNeeded(int delta) {
        // Grows when the remaining room is at most delta, so an exact fit also grows. The growth
        // is at least 8192 bytes: with capacity 100, position 98 and delta 4, the new size is 100
        // + 8192 = 8292.
        if (_buffer.capacity() <= position() + delta) {
            int pos = position();
            delta = M.MAX(delta, 8192);
            int newSize = _buffer.array().length + delta;
            // The new buffer keeps the old byte order, so multi-byte values stay readable across
            // growth.
            ByteBuffer newBuffer = ByteBuffer.allocate(newSize).order(_buffer.order());
            ((Buffer) newBuffer).position(0);
            // Copies the whole old array, including any bytes past the position, which moves the
            // new buffer's position to the old length.
            newBuffer.put(_buffer.array());
            ((Buffer) _buffer).clear();
            _buffer = newBuffer;
            // Restores the saved write position, which the bulk copy had moved.
            position(pos);
        }
    }
    
	public void compactBufferToPosition() {
        // Allocates exactly position() bytes and copies that prefix, dropping everything after it.
        // For example, position 37 gives a 37-byte buffer whose position ends at 37, so the next
        // append grows it again.
        ByteBuffer compactedBuffer = ByteBuffer.allocate(position()).order(_buffer.order());
        ((Buffer) compactedBuffer).position(0);
        compactedBuffer.put(_buffer.array(), 0, compactedBuffer.array().length);
        ((Buffer) _buffer).clear();
        _buffer = compactedBuffer;
    }
	
    public void appendBytes(char value) {
        this.extendBufferIfNeeded(1);
        D.ef("nsdata-enabled", true, "Char: %d @%d", value, _buffer.position());
        _buffer.putChar(value);
    }
	
    public void appendBytes(byte value) {
        this.extendBufferIfNeeded(1);
        D.ef("nsdata-enabled", true, "Byte: %d @%d", value, _buffer.position());
        _buffer.put(value);
    }
	
    public void appendBytes(boolean value) {
    	this.extendBufferIfNeeded(1);
    	D.ef("nsdata-enabled", true, "Boolean: %s @%d", value ? "Y" : "N", _buffer.position());
        _buffer.put(value ? (byte)1 : (byte)0);
    }
	
    public void appendBytes(short value) {
    	this.extendBufferIfNeeded(2);
    	D.ef("nsdata-enabled", true, "Short: %d @%d", value, _buffer.position());
        _buffer.putShort(value);
    }
	
    public void appendBytes(int value) {
    	this.extendBufferIfNeeded(4);
    	D.ef("nsdata-enabled", true, "Int: %d @%d", value, _buffer.position());
        _buffer.putInt(value);
    }
    
    public void appendBytes(long value) {
    	this.extendBufferIfNeeded(8);
    	D.ef("nsdata-enabled", true, "Long: %d @%d", value, _buffer.position());
        _buffer.putLong(value);
    }
    
    public void appendBytes(float value) {
    	this.extendBufferIfNeeded(4);
    	D.ef("nsdata-enabled", true, "Float: %.3f @%d", value, _buffer.position());
        _buffer.putFloat(value);
    }
	
    public void appendBytes(double value) {
    	this.extendBufferIfNeeded(8);
    	D.ef("nsdata-enabled", true, "Double: %.5f @%d", value, _buffer.position());
        _buffer.putDouble(value);
    }
    
    public void appendString(String value) {
        try {
            int startPos = _buffer.position();
            // The string is written as a one-byte length followed by its UTF-8 bytes, with no
            // terminator.
            byte[] stringData = value.getBytes("UTF-8");
            // The cast keeps only the low 8 bits of the byte count: 300 bytes stores 44, and 200
            // bytes stores -56.
            byte len = (byte)stringData.length;
            D.ef("nsdata-enabled", true, "String: %s @%d", value, startPos);
            // Silences the nested byte and array traces, so the string is logged once as a whole.
            D.pushFlagAndOff("nsdata-enabled");
            appendBytes(len);
            appendBytes(stringData);
            D.popFlag("nsdata-enabled");
        } catch (Exception ex) {
            // An exception, such as one from a null value, is logged rather than thrown; anything
            // already appended stays in the buffer.
            D.error(ex);
        }
    }
    
    public void appendBytes(char[] value) {
    	// Growth is requested once for the whole array, using the width of each element (2 bytes
    	// per char), before the element-by-element writes.
    	this.extendBufferIfNeeded(value.length * 2);
    	D.ef("nsdata-enabled", true, "Char[%d]: @%d", value.length, _buffer.position());
        for (char val : value) {
            _buffer.putChar(val);
        }
    }
	
    public void appendBytes(byte[] value) {
        this.extendBufferIfNeeded(value.length * 1);
        D.ef("nsdata-enabled", true, "Byte[%d]: @%d", value.length, _buffer.position());
        for (byte val : value) {
            _buffer.put(val);
        }
    }
	
    public void appendBytes(boolean[] value) {
    	this.extendBufferIfNeeded(value.length * 1);
    	D.ef("nsdata-enabled", true, "Boolean[%d]: @%d", value.length, _buffer.position());
        for (boolean val : value) {
            // Booleans are stored as one byte each, 1 for true and 0 for false, as in the
            // single-value overload.
            int bval = (val ? 1 : 0);
            _buffer.put((byte)bval);
        }
    }
	
    public void appendBytes(short[] value) {
    	this.extendBufferIfNeeded(value.length * 2);
        D.ef("nsdata-enabled", true, "Short[%d]: @%d", value.length, _buffer.position());
        for (short val : value) {
            _buffer.putShort(val);
        }
    }
	
    public void appendBytes(int[] value) {
    	this.extendBufferIfNeeded(value.length * 4);
    	D.ef("nsdata-enabled", true, "Int[%d]: @%d", value.length, _buffer.position());
        for (int val : value) {
            _buffer.putInt(val);
        }
    }
    
    public void appendBytes(long[] value) {
    	this.extendBufferIfNeeded(value.length * 8);
    	D.ef("nsdata-enabled", true, "Long[%d]: @%d", value.length, _buffer.position());
        for (long val : value) {
            _buffer.putLong(val);
        }
    }
    
    public void appendBytes(float[] value) {
    	this.extendBufferIfNeeded(value.length * 4);
    	D.ef("nsdata-enabled", true, "Float[%d]: @%d", value.length, _buffer.position());
        for (float val : value) {
            _buffer.putFloat(val);
        }
    }
	
    public void appendBytes(double[] value) {
    	this.extendBufferIfNeeded(value.length * 8);
    	D.ef("nsdata-enabled", true, "Double[%d]: @%d", value.length, _buffer.position());
        for (double val : value) {
            _buffer.putDouble(val);
        }
    }
    
    public void appendChar(char value) { appendBytes(value); }
    public void appendByte(byte value) { appendBytes(value); }
    public void appendBool(boolean value) { appendBytes(value); }
    public void appendShort(short value) { appendBytes(value); }
    public void appendInt(int value) { appendBytes(value); }
    public void appendFloat(float value) { appendBytes(value); }
    public void appendDouble(double value) { appendBytes(value); }
    public void appendString(Object value) { appendString(value.toString()); }
    
    public void appendBytes(boolean value, int count) { appendBytes(value); }
    public void appendBytes(byte value, int count) { appendBytes(value); }
    public void appendBytes(int value, int count) { appendBytes(value); }
    public void appendBytes(float value, int count) { appendBytes(value); }
    public void appendBytes(long value, int count) { appendBytes(value); }
    public void appendBytes(int[] value, int count) { appendBytes(value); }
    public void appendBytes(boolean[] value, int count) { appendBytes(value); }
    public void appendBytes(float[] value, int count) { appendBytes(value); }
    public void appendBytes(double value, int count) { appendBytes(value); }
    public void appendBytes(double[] value, int count) { appendBytes(value); }
    
    public void appendBytes(FloatPoint[] value, int count) {
        for (FloatPoint pt : value) {
            // Each point writes itself through saveToData; no element count or separator is
            // written, so the reader must know how many elements follow.
            this.appendBytes(pt, F.sizeof(pt));
        }
    }
    
    public void appendBytes(Vector2[] value, int count) {
        for (Vector2 pt : value) {
            this.appendBytes(pt, F.sizeof(pt));
        }
    }
    
    public void appendBytes(FloatPoint[][] value, int count) {
        int sc = value.length;
        // Inner arrays are written back to back with no per-row length, which flattens the grid
        // into one sequence of points.
        for (int si=0;si<sc;si++) {
            FloatPoint[] ary = value[si];
            for (FloatPoint pt : ary) {
                this.appendBytes(pt, F.sizeof(pt));
            }
        }
    }
    
    public void appendBytes(FloatPoint4D[] value, int count) {
        for (FloatPoint4D pt : value) {
            this.appendBytes(pt, F.sizeof(pt));
        }
    }
    
    public void appendBytes(FixedPoint[] value, int count) {
        for (FixedPoint pt : value) {
            this.appendBytes(pt, F.sizeof(pt));
        }
    }
    
    //SET A GENERIC ENUM
    public void appendBytes(NSEnum<?> value) {
        value.saveToData(this);
    }
    
    //APPEND FLOAT POINT | NON ARRAY
    public void appendBytes(FloatPoint value) {
        value.saveToData(this);
    }
    
    //APPEND FLOAT COLOR | NON ARRAY
    public void appendBytes(FloatColor value) {
        value.saveToData(this);
    }
    
    //APPEND FIXED POINT | NON ARRAY
    public void appendBytes(FixedPoint value) {
        value.saveToData(this);
    }
    
    //APPEND FLAT VECTOR 3
    public void appendBytes(Vector3 value, int count) {
        this.appendBytes(value);
    }
    
    //APPEND FLAT VECTOR 2
    public void appendBytes(Vector2 value, int count) {
        this.appendBytes(value);
    }
    
    //APPEND FLAT VECTOR 2 | NON ARRAY
    public void appendBytes(Vector2 value) {
        // Stored as x then y, each a 4-byte float, with no tag.
        this.appendBytes(value.x);
        this.appendBytes(value.y);
    }
    
    //APPEND FLAT VECTOR 3 | NON ARRAY
    public void appendBytes(Vector3 value) {
        this.appendBytes(value.x);
        this.appendBytes(value.y);
        this.appendBytes(value.z);
    }
    
    //APPEND FIXED POINT
    public void appendBytes(FixedPoint value, int count) {
        value.saveToData(this);
    }
    
    //APPEND FLOAT POINT
    public void appendBytes(FloatPoint value, int count) {
        value.saveToData(this);
    }
    
    //APPEND FLOAT POINT 4D
    public void appendBytes(FloatPoint4D value, int count) {
        value.saveToData(this);
    }
    
    //WRITE BLOCK
    public void appendBytesWithSizePrefix(Callback updateMethod) {
        // The placeholder starts at the current position, and its length comes from
        // F.sizeof("int"), which is the span the back-patch skips.
        NSRange range = new NSRange(this.position(), F.sizeof("int"));
        // The zero placeholder is written with tracing off, so only the patched value appears in
        // the log.
        D.pushFlagAndOff("nsdata-enabled");
        this.appendInt(0);
        D.popFlag("nsdata-enabled");
        D.identRight();
        updateMethod.run();
        // Only bytes written after the prefix are counted. For example, with the prefix at 10 and
        // a 4-byte range, a callback that writes 20 bytes leaves the position at 34, so the count
        // is 34 − 14 = 20.
        IntRef byteCount = new IntRef(this.position() - (range.location + range.length));
        this.replaceBytesInRange(range, byteCount);
        D.identLeft();
    }
    
    public void replaceBytes(byte[] value, IntRef index, int length) {
    	for (int i = 0; i < length; i++) {
    		// Absolute puts leave the buffer position unchanged and never grow the buffer; an
    		// index past the capacity makes ByteBuffer throw IndexOutOfBoundsException.
    		_buffer.put(index.value + i, value[i]);
    	}
    	// Advancing the caller's cursor by the bytes written lets successive replaceBytes calls
    	// patch consecutive fields.
    	index.value += length;
    }

    public void replaceBytes(byte value, IntRef index) {
    	_buffer.put(index.value, value);
    	index.value += 1;
    }

    public void replaceBytes(short value, IntRef index) {
    	_buffer.putShort(index.value, value);
    	index.value += 2;
    }

    public void replaceBytes(int value, IntRef index) {
    	D.ef("nsdata-enabled", true, "RepInt %d @%d", value, index.value);
    	_buffer.putInt(index.value, value);
    	index.value += 4;
    }
    
    public void replaceBytes(long value, IntRef index) {
    	_buffer.putLong(index.value, value);
    	index.value += 8;
    }
    
    public void replaceBytes(boolean value, IntRef index) {
    	_buffer.put(index.value, value ? (byte)1 : (byte)0);
    	index.value += 1;
    }

    public void replaceBytes(float value, IntRef index) {
    	_buffer.putFloat(index.value, value);
    	index.value += 4;
    }

    public void replaceBytes(double value, IntRef index) {
    	_buffer.putDouble(index.value, value);
    	index.value += 8;
    }
    
    private void replaceBytesInRange(NSRange range, IntRef byteCount) {
        int endPos = this.position();
        // A fresh IntRef is used so that the range passed in is not advanced by the write.
        this.replaceBytes(byteCount.value, new IntRef(range.location));
        // Puts the position back at the end of the block, so later appends continue after it.
        this.position(endPos);
    }

    public NSMutableData init() {
        return this;
    }
}
