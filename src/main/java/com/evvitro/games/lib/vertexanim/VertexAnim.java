/*
 * Defines how alpha is iterated over time (constant, linear or exponential) and reads that choice
 * from serialized data as a single byte.
 */
package com.evvitro.games.lib.vertexanim;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;

public class VertexAnim {

	
	public static enum AlphaIterationType {
		aitConstant,
		aitLinear,
		aitExponential,
		;

        public final byte value;

        /**
         * The stored value is the ordinal, so reordering the constants changes the meaning of data
         * already saved.
         */
        AlphaIterationType() {
            value = (byte) ordinal();
        }

        public byte getValue() {
            return value;
        }

        public static AlphaIterationType getFromData(NSData data, IntRef it)
        {
            return getItem(data.getBytes(getItem(0).getValue(), it));
        }

        public static AlphaIterationType getFromData(NSData data, IntRef it, IntRef outBS)
        {
            return getItem(data.getBytes(getItem(0).getValue(), it, F.sizeof(getItem(0).getValue()), outBS));
        }

        /**
         * Indexes values() directly, so a value outside 0 to 2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static AlphaIterationType getItem(int value)
        {
            return values()[value];
        }
	}
}
