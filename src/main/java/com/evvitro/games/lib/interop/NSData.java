/*
 * Wraps a byte buffer in native byte order and reads typed values out of it at positions the
 * caller chooses. The bytes come from an array, a string, a caller's ByteBuffer, an Android asset
 * under GameResources, or Base64 text handed to deserialize. Each core reader seeks _buffer to an
 * IntRef cursor, reads one value and writes the new position back, so a caller walks a record by
 * passing the same IntRef through successive calls. The AtIndex and getBytes overloads route to
 * those readers by argument type. The variants taking bytesRemaining first check a byte budget,
 * and when it is too small they move the cursor past the whole budget and zero it.
 */
package com.evvitro.games.lib.interop;

import android.content.res.AssetManager;
import android.util.Base64;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatPoint4D;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NSData extends PropertyListObject {
    /**
     * Holds the bytes and the one read position that all readers share. Each reader seeks to the
     * caller's index before reading, so the position only reflects the most recent read, and
     * separate IntRef cursors can take turns walking the same data. It stays null if the String
     * constructor fails to load its asset.
     */
    public ByteBuffer _buffer;

    /**
     * Builds a zero-capacity buffer, so any read throws BufferUnderflowException.
     * dataWithContentsOfFile starts from this state, so a failed load still leaves a usable empty
     * object.
     */
    public NSData() {
        byte[] byteArray = new byte[0];
        ByteBuffer inBuf = ByteBuffer.allocate(byteArray.length);
        // ByteBuffer defaults to big-endian. Switching to native order decodes multi-byte values
        // in the device's byte order, so stored data must have been written in that order.
        inBuf = inBuf.order(ByteOrder.nativeOrder());
        // put copies the array and leaves the position at the end, which is why the next line
        // rewinds to 0 before any read.
        _buffer = inBuf.put(byteArray);
        _buffer.position(0);
    }

    /**
     * The new array is zero-filled, so every read returns 0 or false until the contents are
     * changed through getBuffer.
     */
    public NSData(int length) {
        byte[] byteArray = new byte[length];
        ByteBuffer inBuf = ByteBuffer.allocate(byteArray.length);
        inBuf = inBuf.order(ByteOrder.nativeOrder());
        _buffer = inBuf.put(byteArray);
        _buffer.position(0);
    }

    public NSData(byte[] byteArray) {
        ByteBuffer inBuf = ByteBuffer.allocate(byteArray.length);
        inBuf = inBuf.order(ByteOrder.nativeOrder());
        _buffer = inBuf.put(byteArray);
        _buffer.position(0);
    }

    public NSData(byte[] inBuffer, int inLen) {
        this (inBuffer);
    }

    public NSData(String inString, int inLen) {
        // getBytes() encodes with the platform default charset. The capacity is the encoded byte
        // count, which can exceed the character count for non-ASCII text.
        byte[] byteArray = inString.getBytes();
        ByteBuffer inBuf = ByteBuffer.allocate(byteArray.length);
        inBuf = inBuf.order(ByteOrder.nativeOrder());
        _buffer = inBuf.put(byteArray);
        _buffer.position(0);
    }

    /**
     * Runs the loading constructor, so if the asset cannot be opened or read, the result has a
     * null buffer. dataWithContentsOfFile differs here and falls back to an empty buffer.
     */
    public static NSData initWithContentsOfFile(String filenameStr) {
        return (new NSData(filenameStr));
    }

    public NSData initFromWithContentsOfFile(String filenameStr) {
        try {
            AssetManager am = STApplication.context.getAssets();
            InputStream is;
            // A path containing GameResources anywhere is opened as given, and any other path gets
            // the prefix. So levels/a.bin opens GameResources/levels/a.bin, while
            // GameResources/levels/a.bin is not prefixed twice.
            if (filenameStr.contains("GameResources")) {
                is = am.open(filenameStr);
            } else {
                is = am.open("GameResources/"+filenameStr);
            }
            // The array is sized from available(), and readFully then demands exactly that many
            // bytes, throwing EOFException if the stream ends first.
            int fSize = is.available();
            byte[] byteArray = new byte[fSize];

            DataInputStream dataIn = new DataInputStream(is);
            dataIn.readFully(byteArray);

            ByteBuffer inBuf = ByteBuffer.allocate(byteArray.length);
            inBuf = inBuf.order(ByteOrder.nativeOrder());
            _buffer = inBuf.put(byteArray);
            _buffer.position(0);
        } catch (Exception e) {
            D.error(e);
        }
        // Returns this both on success and after a caught exception. On failure _buffer keeps
        // whatever it held before the call.
        return this;
    }

    /**
     * _buffer is still null when the load begins, so a failed load leaves this object with no
     * buffer, and any later reader throws NullPointerException.
     */
    public NSData(String filenameStr) {
        initFromWithContentsOfFile(filenameStr);
    }

    /**
     * Starts from the empty constructor so that a failed load leaves a zero-length buffer rather
     * than a null one.
     */
    public static NSData dataWithContentsOfFile(String filenameStr) {
        NSData result = new NSData();
        result.initFromWithContentsOfFile(filenameStr);
        return result;
    }

    /**
     * Keeps the caller's ByteBuffer itself rather than a copy, resets its position to 0 and leaves
     * its byte order as the caller set it. Reads here and changes made through the caller's
     * reference therefore affect each other.
     */
    public NSData(ByteBuffer buffer) {
        _buffer = buffer;
        _buffer.position(0);
    }

    /**
     * Any non-zero byte reads as true. Like every core reader below, it seeks to index.value,
     * reads, then stores the buffer's new position back into index, so the IntRef acts as the
     * caller's cursor. A read past the limit throws BufferUnderflowException and leaves index
     * unchanged.
     */
    public boolean getBoolean(IntRef index) {
        _buffer.position(index.value);
        boolean result = _buffer.get() != 0;
        D.ef("nsdata-enabled", true, "Bool: %s @%d", result ? "Y" : "N", index.value);
        index.value = _buffer.position();
        return result;
    }

    /**
     * Reads two bytes as one UTF-16 code unit in the buffer's byte order, moving index forward by
     * 2.
     */
    public char getChar(IntRef index) {
        _buffer.position(index.value);
        char result = _buffer.getChar();
        D.ef("nsdata-enabled", true, "Char: %d @%d", result, index.value);
        index.value = _buffer.position();
        return result;
    }

    public byte getByte(IntRef index) {
        _buffer.position(index.value);
        byte result = _buffer.get();
        D.ef("nsdata-enabled", true, "Byte: %d @%d", result, index.value);
        index.value = _buffer.position();
        return result;
    }

    public short getShort(IntRef index) {
        _buffer.position(index.value);
        short result = _buffer.getShort();
        D.ef("nsdata-enabled", true, "Short: %d @%d", result, index.value);
        index.value = _buffer.position();
        return result;
    }

    /**
     * Reads four bytes. With index.value at 10 it consumes bytes 10 to 13 and leaves index.value
     * at 14.
     */
    public int getInt(IntRef index) {
        _buffer.position(index.value);
        int result = _buffer.getInt();
        D.ef("nsdata-enabled", true, "Int: %d @%d", result, index.value);
        index.value = _buffer.position();
        return result;
    }

    /**
     * Reads eight bytes and moves index forward by 8.
     */
    public long getLong(IntRef index) {
        _buffer.position(index.value);
        long result = _buffer.getLong();
        D.ef("nsdata-enabled", true, "Long: %d @%d", result, index.value);
        index.value = _buffer.position();
        return result;
    }

    /**
     * Reads four bytes as an IEEE float; getDouble below reads eight.
     */
    public float getFloat(IntRef index) {
        _buffer.position(index.value);
        float result = _buffer.getFloat();
        D.ef("nsdata-enabled", true, "Float: %.2f @%d", result, index.value);
        index.value = _buffer.position();
        return result;
    }

    public double getDouble(IntRef index) {
        _buffer.position(index.value);
        double result = _buffer.getDouble();
        D.ef("nsdata-enabled", true, "Double: %.5f @%d", result, index.value);
        index.value = _buffer.position();
        return result;
    }

    /**
     * The AtIndex names are plain aliases of the core readers and add no bounds check of their
     * own.
     */
    public boolean getBoolAtIndex(IntRef index) {
        return getBoolean(index);
    }

    public char getCharAtIndex(IntRef index) {
        return getChar(index);
    }

    public byte getByteAtIndex(IntRef index) {
        return getByte(index);
    }

    public short getShortAtIndex(IntRef index) {
        return getShort(index);
    }

    public int getIntAtIndex(IntRef index) {
        return getInt(index);
    }

    public long getLongAtIndex(IntRef index) {
        return getLong(index);
    }

    public float getFloatAtIndex(IntRef index) {
        return getFloat(index);
    }

    public double getDoubleAtIndex(IntRef index) {
        return getDouble(index);
    }


    /**
     * Reads an int and discards it, so the only effect is moving index forward by four bytes.
     */
    public void getIndexAtIndex(IntRef index) {
        getIntAtIndex(index);
    }

    /**
     * Reads a string stored as a one-byte length followed by that many UTF-8 bytes. With bytes 03
     * 61 62 63 at index 5, count is 3, bytes 6 to 8 are decoded to abc, and index ends at 9.
     */
    public String getStringAtIndex(IntRef index) {
        D.pushFlagAndOff("nsdata-enabled");
        this.position(index.value);
        // The length is a signed byte, so prefixes 0 to 127 give that many bytes. A prefix byte of
        // 0x80 or above is negative, and the array allocation throws NegativeArraySizeException.
        int count = getByte(index);
        byte[] byteStr = new byte[count];
        this.getBytes(byteStr, index);
        D.popFlag("nsdata-enabled");
        String result = null;
        try {
            result = new String(byteStr, "UTF-8");
            D.ef("nsdata-enabled", true, "String: %s @%d", result, index.value);
        } catch (Exception e) {
            D.error(e);
        }
        index.value = this.position();
        return result;
    }

    /**
     * Uses the same one-byte-length layout, but within a byte budget. It reads only when
     * bytesRemaining is strictly greater than F.sizeof((char)0), and afterwards subtracts the
     * string bytes plus F.sizeof of the prefix. When the budget is too small, index jumps past the
     * whole budget, bytesRemaining becomes 0 and null is returned.
     */
    public String getStringAtIndex(IntRef index, IntRef bytesRemaining) {
        String result = null;
        D.pushFlagAndOff("nsdata-enabled");
        if (F.sizeof((char)0) < bytesRemaining.value) {
            int count = 0;
            byte n = this.getBytes((byte)0, index, F.sizeof((byte)0));
            byte[] byteStr = new byte[n];
            // The trailing 0 selects the byte[] overload, which reads byteStr.length bytes, the
            // count taken from the prefix.
            this.getBytes(byteStr, index, 0);
            count += n;
            D.popFlag("nsdata-enabled");
            try {
                result = new String(byteStr, "UTF-8");
                D.ef("nsdata-enabled", true, "String: %s @%d", result, index.value);
            } catch (Exception e) {
                D.error(e);
            }
            count += F.sizeof(n);
            bytesRemaining.value -= count;
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return result;
    }

    /**
     * Works like the budgeted string reader, but the length prefix is a four-byte int read through
     * getIntAtIndex, so strings longer than 127 bytes fit. The read happens only when
     * bytesRemaining exceeds F.sizeof(0), and the budget then drops by the string length plus
     * F.sizeof of the prefix.
     */
    public String getLongStringAtIndex(IntRef index, IntRef bytesRemaining) {
        D.pushFlagAndOff("nsdata-enabled");
        String result = null;
        if (F.sizeof(0) < bytesRemaining.value) {
            int count = 0;
            // A negative int prefix makes the allocation throw NegativeArraySizeException. A
            // prefix larger than the bytes left makes the byte read throw
            // BufferUnderflowException.
            int n = this.getBytes(0, index, F.sizeof(0));
            byte[] byteStr = new byte[n];
            this.getBytes(byteStr, index, 0);
            count += n;
            D.popFlag("nsdata-enabled");
            try {
                result = new String(byteStr, "UTF-8");
                D.ef("nsdata-enabled", true, "String: %s @%d", result, index.value);
            } catch (Exception e) {
                D.error(e);
            }
            count += F.sizeof(n);
            bytesRemaining.value -= count;
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return result;
    }

    /**
     * Reads single bytes until one equals c or the budget runs out, charging F.sizeof(b) per byte.
     * The terminator is consumed and charged but not appended, so for the bytes a b , with c a
     * comma, the result is ab and index moves by 3. If the budget ends first, the bytes read so
     * far are returned.
     */
    public String getStringTillChar(char c, IntRef index, IntRef bytesRemaining) {
        byte b;
        NSMutableString result = (new NSMutableString()).init();
        while(F.sizeof((byte)0) <= bytesRemaining.value) {
            b = this.getBytes((byte)0, index, F.sizeof((byte)0));
            bytesRemaining.value -= F.sizeof(b);
            // b is sign-extended before the comparison, so a byte of 0x80 or above is negative and
            // never equals a char. Only terminators 0 to 127 can match.
            if (c == b) {
                break;
            }
            result.appendFormat("%c", b);
        }
        return result.toString();
    }

    /**
     * Reads two-byte chars, not bytes, with no budget. The terminator is consumed but not
     * appended. If c never appears, getChar eventually throws BufferUnderflowException at the
     * buffer's limit.
     */
    public String getStringTillChar(char c, IntRef index) {
        NSMutableString result = new NSMutableString();
        char b;
        while(true) {
            b = getChar(index);
            if (c == b) {
                break;
            }
            result.append(b);
        }
        return result.toString();
    }

    /**
     * The dat value is ignored and only picks the overload, so call sites can pass a variable of
     * the wanted type. The short overload widens its result to int.
     */
    public boolean getBytes(boolean dat, IntRef index) {
        return getBoolAtIndex(index);
    }

    public char getBytes(char dat, IntRef index) {
        return getChar(index);
    }

    public byte getBytes(byte dat, IntRef index) {
        return getByte(index);
    }

    public int getBytes(short dat, IntRef index) {
        return getShortAtIndex(index);
    }

    public int getBytes(int dat, IntRef index) {
        return getIntAtIndex(index);
    }

    public long getBytes(long dat, IntRef index) {
        return getLongAtIndex(index);
    }

    public float getBytes(float dat, IntRef index) {
        return getFloatAtIndex(index);
    }

    public double getBytes(double dat, IntRef index) {
        return getDoubleAtIndex(index);
    }

    /**
     * Reads dat.length points one after another from index, each through getBytes(FloatPoint,
     * IntRef), so the caller's cursor ends after the last point.
     */
    public void getBytes(FloatPoint[] dat, IntRef index) {
        D.ef("nsdata-enabled",false, "FP[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            D.pushFlagAndOff("nsdata-enabled");
            // A non-null slot is passed to its own set with the decoded point, and the slot takes
            // set's return value. A null slot receives the newly decoded point.
            dat[i] = this.getBytes(dat[i], index);
            D.popFlag("nsdata-enabled");
            D.ef("nsdata-enabled",false, " [%.2f, %.2f]%s", dat[i].x, dat[i].y, i == dat.length-1  ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
    }

    /**
     * Reads numElems points rather than dat.length, so the array needs at least numElems slots or
     * an ArrayIndexOutOfBoundsException is thrown.
     */
    public void getBytes(FloatPoint4D[] dat, IntRef index, int numElems) {
        D.ef("nsdata-enabled",false, "FP[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < numElems; i++) {
            D.pushFlagAndOff("nsdata-enabled");
            dat[i] = this.getBytes(dat[i], index);
            D.popFlag("nsdata-enabled");
            D.ef("nsdata-enabled",false, " [%.2f, %.2f]%s", dat[i].x, dat[i].y, i == dat.length-1  ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
    }

    /**
     * Each element is two floats read x first, as in getBytes(Vector2, IntRef). numElems sets the
     * count, and slots may be null.
     */
    public void getBytes(Vector2[] dat, IntRef index, int numElems) {
        D.ef("nsdata-enabled",false, "FP[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < numElems; i++) {
            D.pushFlagAndOff("nsdata-enabled");
            dat[i] = this.getBytes(dat[i], index);
            D.popFlag("nsdata-enabled");
            D.ef("nsdata-enabled",false, " [%.2f, %.2f]%s", dat[i].x, dat[i].y, i == dat.length-1  ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
    }

    /**
     * Reads one point per array slot through getBytes(FixedPoint, IntRef), which decodes with
     * FixedPoint.fromData.
     */
    public void getBytes(FixedPoint[] dat, IntRef index) {
        D.ef("nsdata-enabled",false, "FP[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            D.pushFlagAndOff("nsdata-enabled");
            dat[i] = this.getBytes(dat[i], index);
            D.popFlag("nsdata-enabled");
            D.ef("nsdata-enabled",false, " [%d, %d]%s", dat[i].x, dat[i].y, i == dat.length-1  ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
    }

    /**
     * Fills every slot of dat with consecutive one-byte values starting at index, treating any
     * non-zero byte as true, then stores the end position in index. The other primitive array
     * readers below follow the same pattern with their own element width.
     */
    public void getBytes(boolean[] dat, IntRef index) {
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Bool[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            dat[i] = _buffer.get() != 0;
            D.ef("nsdata-enabled",false, " %s%s", dat[i] ? "Y":"N", i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(char[] dat, IntRef index) {
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Char[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            dat[i] = _buffer.getChar();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(byte[] dat, IntRef index) {
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Byte[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            dat[i] = _buffer.get();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(short[] dat, IntRef index) {
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Short[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            dat[i] = _buffer.getShort();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length - 1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(int[] dat, IntRef index) {
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Int[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            dat[i] = _buffer.getInt();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(long[] dat, IntRef index) {
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Long[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            dat[i] = _buffer.getLong();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(float[] dat, IntRef index) {
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Float[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            dat[i] = _buffer.getFloat();
            D.ef("nsdata-enabled",false, " %.2f%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(double[] dat, IntRef index) {
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Double[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < dat.length; i++) {
            dat[i] = _buffer.getDouble();
            D.ef("nsdata-enabled",false, " %.5f%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    /**
     * Starts at range.location with a local cursor, so the caller's IntRef is not moved. The
     * element count is range.length divided by F.sizeof(FloatPoint.class), with any remainder
     * dropped. The same holds for every NSRange overload that follows.
     */
    public void getBytes(FloatPoint[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        D.ef("nsdata-enabled",false, "FP[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length/F.sizeof(FloatPoint.class); i++) {
            D.pushFlagAndOff("nsdata-enabled");
            dat[i] = this.getBytes(dat[i], index);
            D.popFlag("nsdata-enabled");
            D.ef("nsdata-enabled",false, " [%.2f, %.2f]%s", dat[i].x, dat[i].y, i == dat.length-1  ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
    }

    public void getBytes(FloatPoint4D[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        D.ef("nsdata-enabled",false, "FP[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length/F.sizeof(FloatPoint4D.class); i++) {
            D.pushFlagAndOff("nsdata-enabled");
            dat[i] = this.getBytes(dat[i], index);
            D.popFlag("nsdata-enabled");
            D.ef("nsdata-enabled",false, " [%.2f, %.2f]%s", dat[i].x, dat[i].y, i == dat.length-1  ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
    }

    public void getBytes(Vector2[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        D.ef("nsdata-enabled",false, "FP[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length/F.sizeof(Vector2.class); i++) {
            D.pushFlagAndOff("nsdata-enabled");
            dat[i] = this.getBytes(dat[i], index);
            D.popFlag("nsdata-enabled");
            D.ef("nsdata-enabled",false, " [%.2f, %.2f]%s", dat[i].x, dat[i].y, i == dat.length-1  ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
    }

    public void getBytes(FixedPoint[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        D.ef("nsdata-enabled",false, "FP[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length/F.sizeof(FixedPoint.class); i++) {
            D.pushFlagAndOff("nsdata-enabled");
            dat[i] = this.getBytes(dat[i], index);
            D.popFlag("nsdata-enabled");
            D.ef("nsdata-enabled",false, " [%d, %d]%s", dat[i].x, dat[i].y, i == dat.length-1  ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
    }

    public void getBytes(boolean[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Bool[%d] @%d {", dat.length, index.value);
        // A range.length smaller than one element's F.sizeof gives a count of 0 and reads nothing.
        // A count above dat.length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < range.length / F.sizeof(boolean.class); i++) {
            dat[i] = _buffer.get() != 0;
            D.ef("nsdata-enabled",false, " %s%s", dat[i] ? "Y":"N", i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(char[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Char[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length / F.sizeof(char.class); i++) {
            dat[i] = _buffer.getChar();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(byte[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Byte[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length / F.sizeof(byte.class); i++) {
            dat[i] = _buffer.get();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(short[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Short[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length / F.sizeof(short.class); i++) {
            dat[i] = _buffer.getShort();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length - 1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(int[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Int[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length / F.sizeof(int.class); i++) {
            dat[i] = _buffer.getInt();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(long[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Long[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length / F.sizeof(long.class); i++) {
            dat[i] = _buffer.getLong();
            D.ef("nsdata-enabled",false, " %d%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(float[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Float[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length / F.sizeof(float.class); i++) {
            dat[i] = _buffer.getFloat();
            D.ef("nsdata-enabled",false, " %.2f%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    public void getBytes(double[] dat, NSRange range) {
        IntRef index = new IntRef(range.location);
        _buffer.position(index.value);
        D.ef("nsdata-enabled",false, "Double[%d] @%d {", dat.length, index.value);
        for (int i = 0; i < range.length / F.sizeof(double.class); i++) {
            dat[i] = _buffer.getDouble();
            D.ef("nsdata-enabled",false, " %.5f%s", dat[i], i == dat.length-1 ? "" : ",");
        }
        D.ef("nsdata-enabled",true, " }");
        index.value = _buffer.position();
    }

    /**
     * Decodes through FixedPoint.fromData starting at index. A non-null pt is handed the decoded
     * value through its set, and set's result is returned; otherwise the decoded object itself is
     * returned.
     */
    public FixedPoint getBytes(FixedPoint pt, IntRef index) {
        if (pt!=null) {
            return pt.set(FixedPoint.fromData(this, index));
        } else {
            return FixedPoint.fromData(this, index);
        }
    }

    public FloatPoint getBytes(FloatPoint pt, IntRef index) {
        if (pt!=null) {
            return pt.set(FloatPoint.fromData(this, index));
        } else {
            return FloatPoint.fromData(this, index);
        }
    }

    public FloatPoint4D getBytes(FloatPoint4D pt, IntRef index) {
        if (pt!=null) {
            return pt.set(FloatPoint4D.fromData(this, index));
        } else {
            return FloatPoint4D.fromData(this, index);
        }
    }

    public FloatColor getBytes(FloatColor pt, IntRef index) {
        if (pt!=null) {
            return pt.set(FloatColor.fromData(this, index));
        } else {
            return FloatColor.fromData(this, index);
        }
    }

    /**
     * Follows the same pattern for an IntRef payload, decoded by IntRef.fromData. pt here is the
     * value holder, separate from the index cursor.
     */
    public IntRef getBytes(IntRef pt, IntRef index) {
        if (pt!=null) {
            return pt.set(IntRef.fromData(this, index));
        } else {
            return IntRef.fromData(this, index);
        }
    }

    /**
     * Reads two floats from index. Java evaluates arguments left to right, so the first float
     * becomes x and the second y. A non-null pt is updated in place and returned, so callers can
     * reuse a Vector2.
     */
    public Vector2 getBytes(Vector2 pt, IntRef index) {
        D.ef("nsdata-enabled", false, " <V2> ");
        D.forceAppend(",");
        if (pt!=null) {
            pt.set(getFloatAtIndex(index), getFloatAtIndex(index));
        } else {
            pt = new Vector2(getFloatAtIndex(index), getFloatAtIndex(index));
        }
        D.dontForceAppend();
        D.ef("nsdata-enabled",true);
        return pt;
    }

    /**
     * Works like the Vector2 reader, with three floats taken in x, y, z order.
     */
    public Vector3 getBytes(Vector3 pt, IntRef index) {
        D.ef("nsdata-enabled", false, " <V2> ");
        D.forceAppend(",");
        if (pt!=null) {
            pt.set(getFloatAtIndex(index), getFloatAtIndex(index), getFloatAtIndex(index));
        } else {
            pt = new Vector3(getFloatAtIndex(index), getFloatAtIndex(index), getFloatAtIndex(index));
        }
        D.dontForceAppend();
        D.ef("nsdata-enabled",true);
        return pt;
    }

    // The trailing int only selects the overload; the array length decides how much is read.
    public void getBytes(boolean[] dat, IntRef index, int dummy) {
        this.getBytes(dat, index);
    }

    public void getBytes(byte[] dat, IntRef index, int dummy) {
        this.getBytes(dat, index);
    }

    public void getBytes(char[] dat, IntRef index, int dummy) {
        this.getBytes(dat, index);
    }

    public void getBytes(short[] dat, IntRef index, int dummy) {
        this.getBytes(dat, index);
    }

    /**
     * Unlike the other array overloads here, the int and float ones return dat, so the call can be
     * used as an expression.
     */
    public int[] getBytes(int[] dat, IntRef index, int dummy) {
        this.getBytes(dat, index);
        return dat;
    }

    public void getBytes(long[] dat, IntRef index, int dummy) {
        this.getBytes(dat, index);
    }

    public float[] getBytes(float[] dat, IntRef index, int dummy) {
        this.getBytes(dat, index);
        return dat;
    }

    public void getBytes(double[] dat, IntRef index, int dummy) {
        this.getBytes(dat, index);
    }

    /**
     * Scalar versions of the trailing-int overloads. dat and the int are both ignored, and the
     * value comes from the matching core reader.
     */
    public boolean getBytes(boolean dat, IntRef index, int dummy) {
        return getBoolAtIndex(index);
    }

    public char getBytes(char dat, IntRef index, int dummy) {
        return getChar(index);
    }

    public byte getBytes(byte dat, IntRef index, int dummy) {
        return getByte(index);
    }

    public short getBytes(short dat, IntRef index, int dummy) {
        return getShortAtIndex(index);
    }

    public int getBytes(int dat, IntRef index, int dummy) {
        return getIntAtIndex(index);
    }

    public long getBytes(long dat, IntRef index, int dummy) {
        return getLongAtIndex(index);
    }

    public float getBytes(float dat, IntRef index, int dummy) {
        return getFloatAtIndex(index);
    }

    public double getBytes(double dat, IntRef index, int dummy) {
        return getDoubleAtIndex(index);
    }

    /**
     * Object versions delegate to the two-argument readers, so a null pt produces a new object and
     * a non-null pt is filled.
     */
    public FixedPoint getBytes(FixedPoint pt, IntRef index, int dummy) {
        return getBytes(pt, index);
    }

    public FloatPoint getBytes(FloatPoint pt, IntRef index, int dummy) {
        return getBytes(pt, index);
    }

    public FloatColor getBytes(FloatColor pt, IntRef index, int dummy) {
        return getBytes(pt, index);
    }

    public IntRef getBytes(IntRef pt, IntRef index, int dummy) {
        return getBytes(pt, index);
    }

    public Vector2 getBytes(Vector2 pt, IntRef index, int dummy) {
        return getBytes(pt, index);
    }

    public Vector3 getBytes(Vector3 pt, IntRef index, int dummy) {
        return getBytes(pt, index);
    }



    /**
     * Budgeted boolean read whose fallback, when the budget is too small, is false.
     */
    public boolean getBoolAtIndex(IntRef index, IntRef bytesRemaining) {
        return getBoolAtIndex(false, index, bytesRemaining);
    }

    /**
     * Reads only when F.sizeof(x) is no more than bytesRemaining, then charges that size.
     * Otherwise index skips the rest of the budget, bytesRemaining drops to 0 and the incoming x
     * is returned, which makes x the default value. The char, byte, short, int, long, float and
     * double versions below behave the same.
     */
    public boolean getBoolAtIndex(boolean x, IntRef index, IntRef bytesRemaining) {
        if (F.sizeof(x) <= bytesRemaining.value) {
            x = getBoolAtIndex(index);
            bytesRemaining.value -= F.sizeof(x);
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return x;
    }

    public char getCharAtIndex(char x, IntRef index, IntRef bytesRemaining) {
        if (F.sizeof(x) <= bytesRemaining.value) {
            x = getCharAtIndex(index);
            bytesRemaining.value -= F.sizeof(x);
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return x;
    }

    public byte getByteAtIndex(byte x, IntRef index, IntRef bytesRemaining) {
        if (F.sizeof(x) <= bytesRemaining.value) {
            x = getByteAtIndex(index);
            bytesRemaining.value -= F.sizeof(x);
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return x;
    }

    public short getShortAtIndex(short x, IntRef index, IntRef bytesRemaining) {
        if (F.sizeof(x) <= bytesRemaining.value) {
            x = getShortAtIndex(index);
            bytesRemaining.value -= F.sizeof(x);
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return x;
    }

    /**
     * Budgeted int read with 0 as its fallback.
     */
    public int getIntAtIndex(IntRef index, IntRef bytesRemaining) {
        return getIntAtIndex(0, index, bytesRemaining);
    }

    public int getIntAtIndex(int x, IntRef index, IntRef bytesRemaining) {
        if (F.sizeof(x) <= bytesRemaining.value) {
            x = getIntAtIndex(index);
            bytesRemaining.value -= F.sizeof(x);
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return x;
    }

    public long getLongAtIndex(long x, IntRef index, IntRef bytesRemaining) {
        if (F.sizeof(x) <= bytesRemaining.value) {
            x = getLongAtIndex(index);
            bytesRemaining.value -= F.sizeof(x);
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return x;
    }

    public float getFloatAtIndex(float x, IntRef index, IntRef bytesRemaining) {
        if (F.sizeof(x) <= bytesRemaining.value) {
            x = getFloatAtIndex(index);
            bytesRemaining.value -= F.sizeof(x);
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return x;
    }

    public double getDoubleAtIndex(double x, IntRef index, IntRef bytesRemaining) {
        if (F.sizeof(x) <= bytesRemaining.value) {
            x = getDoubleAtIndex(index);
            bytesRemaining.value -= F.sizeof(x);
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return x;
    }

    /**
     * The four-argument overloads ignore the int and route to the budgeted readers by the type of
     * x, which also serves as the fallback value.
     */
    public boolean getBytes(boolean x, IntRef index, int dummy, IntRef bytesRemaining) {
        return getBoolAtIndex(x, index, bytesRemaining);
    }

    public char getBytes(char x, IntRef index, int dummy, IntRef bytesRemaining) {
        return getCharAtIndex(x, index, bytesRemaining);
    }

    public byte getBytes(byte x, IntRef index, int dummy, IntRef bytesRemaining) {
        return getByteAtIndex(x, index, bytesRemaining);
    }

    public short getBytes(short x, IntRef index, int dummy, IntRef bytesRemaining) {
        return getShortAtIndex(x, index, bytesRemaining);
    }

    public int getBytes(int x, IntRef index, int dummy, IntRef bytesRemaining) {
        return getIntAtIndex(x, index, bytesRemaining);
    }

    public long getBytes(long x, IntRef index, int dummy, IntRef bytesRemaining) {
        return getLongAtIndex(x, index, bytesRemaining);
    }

    public float getBytes(float x, IntRef index, int dummy, IntRef bytesRemaining) {
        return getFloatAtIndex(x, index, bytesRemaining);
    }

    public double getBytes(double x, IntRef index, int dummy, IntRef bytesRemaining) {
        return getDoubleAtIndex(x, index, bytesRemaining);
    }

    /**
     * Budgeted IntRef read that passes the budget on to IntRef.fromData. A non-null pt is given
     * the result through set.
     */
    public IntRef getBytes(IntRef pt, IntRef index, int dummy, IntRef bytesRemaining) {
        if (pt!=null) {
            return pt.set(IntRef.fromData(this, index, bytesRemaining));
        } else {
            return IntRef.fromData(this, index, bytesRemaining);
        }
    }

    /**
     * Reads two budget-checked ints, x then y, by Java's left-to-right argument order. Each is
     * checked on its own, so if only the first fits, y gets the fallback 0 after the cursor has
     * skipped the rest of the budget.
     */
    public FixedPoint getBytes(FixedPoint pt, IntRef index, int dummy, IntRef bytesRemaining) {
        if (pt==null) {
            return new FixedPoint(getIntAtIndex(0,index,bytesRemaining), getIntAtIndex(0,index,bytesRemaining));
        } else {
            pt.set(getIntAtIndex(0,index,bytesRemaining), getIntAtIndex(0,index,bytesRemaining));
            return pt;
        }
    }

    /**
     * size is a byte count checked against bytesRemaining, not an element count. It is passed to
     * the NSRange reader as the range length, and index and the budget then move by exactly size.
     * With index at 20, size 8 and 12 bytes remaining, the cursor ends at 28 with 4 left. With
     * size 16, the array is untouched, index jumps to 32 and the budget becomes 0.
     */
    public boolean[] getBytes(boolean[] na, IntRef index, int size, IntRef bytesRemaining) {
        if (size <= bytesRemaining.value) {
            // Size 0 returns early with index and the budget unchanged, so no empty range read is
            // made.
            if (size==0) {
                return na;
            } else {
                // The NSRange overload uses its own cursor, so index has to be moved forward here
                // by hand; the array types below do the same.
                getBytes(na, new NSRange(index.value, size));
                index.value += size;
                bytesRemaining.value -= size;
            }
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return na;
    }

    public char[] getBytes(char[] na, IntRef index, int size, IntRef bytesRemaining) {
        if (size <= bytesRemaining.value) {
            if (size==0) {
                return na;
            } else {
                getBytes(na, new NSRange(index.value, size));
                index.value += size;
                bytesRemaining.value -= size;
            }
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return na;
    }

    public byte[] getBytes(byte[] na, IntRef index, int size, IntRef bytesRemaining) {
        if (size <= bytesRemaining.value) {
            if (size==0) {
                return na;
            } else {
                getBytes(na, new NSRange(index.value, size));
                index.value += size;
                bytesRemaining.value -= size;
            }
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return na;
    }

    public int[] getBytes(int[] na, IntRef index, int size, IntRef bytesRemaining) {
        if (size <= bytesRemaining.value) {
            if (size==0) {
                return na;
            } else {
                getBytes(na, new NSRange(index.value, size));
                index.value += size;
                bytesRemaining.value -= size;
            }
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return na;
    }

    public long[] getBytes(long[] na, IntRef index, int size, IntRef bytesRemaining) {
        if (size <= bytesRemaining.value) {
            if (size==0) {
                return na;
            } else {
                getBytes(na, new NSRange(index.value, size));
                index.value += size;
                bytesRemaining.value -= size;
            }
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return na;
    }

    public float[] getBytes(float[] na, IntRef index, int size, IntRef bytesRemaining) {
        if (size <= bytesRemaining.value) {
            if (size==0) {
                return na;
            } else {
                getBytes(na, new NSRange(index.value, size));
                index.value += size;
                bytesRemaining.value -= size;
            }
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return na;
    }

    public double[] getBytes(double[] na, IntRef index, int size, IntRef bytesRemaining) {
        if (size <= bytesRemaining.value) {
            if (size==0) {
                return na;
            } else {
                getBytes(na, new NSRange(index.value, size));
                index.value += size;
                bytesRemaining.value -= size;
            }
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return na;
    }

    public FixedPoint[] getBytes(FixedPoint[] na, IntRef index, int size, IntRef bytesRemaining) {
        if (size <= bytesRemaining.value) {
            if (size==0) {
                return na;
            } else {
                getBytes(na, new NSRange(index.value, size));
                index.value += size;
                bytesRemaining.value -= size;
            }
        } else {
            index.value += bytesRemaining.value;
            bytesRemaining.value = 0;
        }
        return na;
    }

    /**
     * Exposes _buffer's position, which after any core reader equals the index it last stored.
     */
    public int position() {
        return _buffer.position();
    }

    /**
     * Moves the shared position directly; a value below 0 or beyond the limit throws
     * IllegalArgumentException. The core readers reseek from their IntRef, so this matters only
     * for code that reads at the current position.
     */
    public void position(int pos) {
        _buffer.position(pos);
    }

    /**
     * Fills a frame row by row, reading each element as a FloatPoint through the trailing-int
     * overload, whose int argument is ignored. Every element must be non-null, because pt.set is
     * called on it with the decoded point.
     */
    public FloatPoint[][] getBytes(FloatPoint[][] frame, IntRef index, int dummy) {
        for (FloatPoint[] P : frame) {
            for (FloatPoint pt : P) {
                pt.set(getBytes(pt, index, F.sizeof(pt)));
            }
        }
        return frame;
    }

    /**
     * Returns the length of the whole backing array, ignoring position and limit. A buffer with no
     * accessible array, which the ByteBuffer constructor can receive, makes array() throw.
     */
    public int length() {
        return _buffer.array().length;
    }

    /**
     * Hands out the live buffer rather than a copy, so changes to its position or contents affect
     * later reads here.
     */
    public ByteBuffer getBuffer() {
        return _buffer;
    }

    @Override
    public String getHeader() {
        return "NSData";

    }

    @Override
    public String serialize() {
        // Encodes the whole backing array regardless of position. Flag 0 is Base64.DEFAULT, which
        // wraps output lines and ends with a newline.
        String objString = Base64.encodeToString(_buffer.array(), 0);
        return objString;
    }

    @Override
    public void deserialize(String serializedString) {
        // Null or empty text yields a zero-length buffer. Otherwise the text is decoded with the
        // DEFAULT flag, which accepts the line breaks serialize writes, and malformed Base64
        // throws IllegalArgumentException. The result is a fresh native-order buffer at position
        // 0, replacing any buffer shared with another holder.
        byte[] byteArray = new byte[0];
        if (serializedString != null && serializedString.length()!=0) {
            byteArray = Base64.decode(serializedString, 0);
        }
        ByteBuffer inBuf = ByteBuffer.allocate(byteArray.length);
        inBuf = inBuf.order(ByteOrder.nativeOrder());
        _buffer = inBuf.put(byteArray);
        _buffer.position(0);
    }
}
