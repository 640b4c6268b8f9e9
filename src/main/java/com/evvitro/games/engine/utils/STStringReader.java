/*
 * Walks a string with one cursor, position, which the read and skip methods move and which they
 * share. Read methods return the consumed text, and skip and move methods return the reader so
 * calls can be chained. Whitespace means the space, tab, carriage return and newline in
 * emptyChars. readFWUntilNot and skipUntilNot stop at the first character found in the given set.
 * readFWUntil and skipUntil instead pass over characters while they are in the set. savePos and
 * restorePos give one level of backtracking.
 */
package com.evvitro.games.engine.utils;

import com.evvitro.games.engine.core.M;

public class STStringReader {
	public int position = 0;
	public String line;
	public int prevPosition = 0;
	/**
	 * A single slot, so a second savePos overwrites the first.
	 */
	int savedPos = 0;
	static final char[] emptyChars = { ' ', '\t', '\r', '\n' };

	public STStringReader(String pLine) {
		super();
		line = pLine;
	}

	/**
	 * True only when sample starts exactly at the cursor; a match further along gives a larger
	 * index and so false. The cursor does not move.
	 */
	public Boolean isNext(String sample) {
		if (line.indexOf(sample, position) == position) {
			return true;
		} else {
			return false;
		}
	}

	public boolean contains(char[] arr, char c) {
		for (char ac : arr) {
			if (ac == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects characters up to the first member of sample or the end of the string, leaving the
	 * cursor on that member; e.g. "ab,cd" at 0 with {','} returns "ab" and leaves position at 2.
	 */
	public String readFWUntilNot(char[] sample) {
		String str = "";
		while (position < line.length() && !contains(sample, line.charAt(position))) {
			str += line.charAt(position);
			position++;
		}
		return str;
	}

	/**
	 * Moves the cursor just past the next occurrence of skipStr at or after it; if there is none,
	 * the cursor stays put.
	 */
	public STStringReader skipFWUntilNot(String skipStr) {
		int pos = line.indexOf(skipStr, position);
		if (pos > -1) {
			position = pos + skipStr.length();
		}
		return this;
	}

	public String readFWUntilNot(char sample) {
		return readFWUntilNot(new char[] { sample });
	}

	public String readFWUntilNotEmpty() {
		return readFWUntilNot(emptyChars);
	}

	/**
	 * Skips leading whitespace, then reads up to the next whitespace, so "  foo bar" yields "foo".
	 */
	public String readNextNotEmpty() {
		return FWUntilEmpty().readFWUntilNotEmpty();
	}

	public String readFWNextNotEmptyAndNot(char[] sample) {
		return FWUntilEmpty().readFWUntilNotEmptyAndNot(sample);
	}

	public char[] concat(char[] src1, char[] src2) {
		char[] dst = new char[src1.length + src2.length];
		System.arraycopy(src1, 0, dst, 0, src1.length);
		System.arraycopy(src2, 0, dst, src1.length, src2.length);
		return dst;
	}

	/**
	 * Stops at whitespace or at any sample character, whichever comes first.
	 */
	public String readFWUntilNotEmptyAndNot(char[] sample) {
		return readFWUntilNot(concat(sample, emptyChars));
	}

	/**
	 * Consumes only while characters belong to sample, so it returns "" at once when the cursor is
	 * on a non-member.
	 */
	public String readFWUntil(char[] sample) {
		String str = "";
		while (position < line.length() && contains(sample, line.charAt(position))) {
			str += line.charAt(position);
			position++;
		}
		return str;
	}

	public String readUntil(char sample) {
		return readFWUntil(new char[] { sample });
	}

	public String readUntilEmpty() {
		return readFWUntil(emptyChars);
	}

	/**
	 * Has no end check; at the end of the string charAt throws StringIndexOutOfBoundsException, so
	 * test endOfString first.
	 */
	public String read() {
		return "" + line.charAt(position++);
	}

	public STStringReader skipUntilNot(char[] sample) {
		while (position < line.length() && !contains(sample, line.charAt(position))) {
			position++;
		}
		return this;
	}

	public STStringReader skipUntilNot(char sample) {
		return skipUntilNot(new char[] { sample });
	}

	public STStringReader skipUntilNotEmpty() {
		return skipUntilNot(emptyChars);
	}

	public STStringReader skipUntilNotEmptyAndNot(char[] sample) {
		return skipUntilNot(concat(sample, emptyChars));
	}


	public STStringReader skipUntil(char[] sample) {
		while (position < line.length() && contains(sample, line.charAt(position))) {
			position++;
		}
		return this;
	}
	

	/**
	 * Steps back while the cursor is on a sample character and stops on the first non-member or at
	 * -1. The loop reads charAt(position) with no upper check, so position must be below
	 * line.length() on entry.
	 */
	public STStringReader BWUntil(char[] sample) {
		while (position > -1 && contains(sample, line.charAt(position))) {
			position--;
		}
		return this;
	}

	public STStringReader skipUntil(char sample) {
		return skipUntil(new char[] { sample });
	}

	public STStringReader FWUntilEmpty() {
		return skipUntil(emptyChars);
	}

	public STStringReader BWUntilEmpty() {
		return BWUntil(emptyChars);
	}

	public Boolean endOfString() {
		if (position >= line.length()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Has no bounds check; the cursor may pass the end, which endOfString still reports as true.
	 */
	public STStringReader skip() {
		position++;
		return this;
	}

	public String readName() {
		String result = "";
		while ((position < line.length()) && (Character.isLetterOrDigit(line.charAt(position)) || line.charAt(position) == '_')) {
			result += line.charAt(position);
			position++;
		}
		return result;
	}

	/**
	 * Relative move; a negative pos moves backwards.
	 */
	public STStringReader go(int pos) {
		position += pos;
		return this;
	}

	public STStringReader setPos(int pos) {
		position = pos;
		return this;
	}

	public STStringReader savePos() {
		savedPos = position;
		return this;
	}

	public STStringReader restorePos() {
		position = savedPos;
		return this;
	}

	/**
	 * Same as readName, except that leading whitespace is skipped first.
	 */
	public String readNextName() {
		FWUntilEmpty();
		String result = "";
		while ((position < line.length()) && (Character.isLetterOrDigit(line.charAt(position)) || line.charAt(position) == '_')) {
			result += line.charAt(position);
			position++;
		}
		return result;
	}

	/**
	 * Accepts letters, digits and the sample characters; an underscore counts only if sample
	 * contains it.
	 */
	public String readNextWord(char[] sample) {
		FWUntilEmpty();
		String result = "";
		while ((position < line.length()) && (Character.isLetterOrDigit(line.charAt(position)) || contains(sample, line.charAt(position)))) {
			result += line.charAt(position);
			position++;
		}
		return result;
	}

	/**
	 * Works backwards from the cursor past trailing whitespace, prepending each character so the
	 * result reads in normal order. It leaves the cursor on the character before the name, or at
	 * -1.
	 */
	public String readPrevName() {
		BWUntilEmpty();
		String result = "";
		while ((position > -1) && ((Character.isLetterOrDigit(line.charAt(position)) || line.charAt(position) == '_'))) {
			result = line.charAt(position) + result;
			position--;
		}
		return result;
	}

	/**
	 * Peek at the text after the cursor; the cursor does not move.
	 */
	public String sample(int l) {
		return line.substring(position, M.MIN(position + l, line.length()));
	}

}
