package com.mivorio.dev265723.app277530;

/**
 * First-in first-out characters of a fixed capacity; appending to a full buffer drops the oldest
 * character, so a long scan keeps only its tail. length is the number of characters held.
 */
final class TextBuffer {
	private final char[] chars;
	private int first;
	int length;

	TextBuffer(int capacity) {
		chars = new char[capacity];
	}

	void append(char c) {
		if (length == chars.length) {
			removeFirst();
		}
		chars[(first + length) % chars.length] = c;
		length++;
	}

	char peekFirst() {
		return chars[first];
	}

	char removeFirst() {
		char c = chars[first];
		first = (first + 1) % chars.length;
		length--;
		return c;
	}

	void clear() {
		first = 0;
		length = 0;
	}

	boolean endsWith(String text) {
		int start = length - text.length();
		if (start < 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			if (chars[(first + start + i) % chars.length] != text.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			text.append(chars[(first + i) % chars.length]);
		}
		return text.toString();
	}
}
