package com.evvitro.games.lib.interop;

/**
 * Base of objects that can be stored as a string in a property list: a type header plus a
 * serialized form that deserialize reads back.
 */
public abstract class PropertyListObject {

	public PropertyListObject() {
	}

	public abstract String getHeader();

	public abstract String serialize();

	public abstract void deserialize(String serializedString);
}
