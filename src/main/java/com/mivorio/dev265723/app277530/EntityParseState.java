package com.mivorio.dev265723.app277530;

/**
 * States of EntityFilterReader, which makes bare '&' in XML text well-formed: "AT&T" comes out as
 * "AT&amp;T", while a real reference ("&amp;", "&#39;", "&#x27;", "&name;") passes untouched.
 * After a '&' the characters are held in the output buffer until it is known whether they form a
 * reference; FLUSHING then hands them out.
 */
enum EntityParseState {
	NORMAL,
	IN_AMP,
	FLUSHING,
	FLUSHING_WITHIN_AMP;

	/** Longest name held: '&amp;', the name and one more character fill the reader's 32-char buffer. */
	private static final int MAX_NAME = 26;

	/**
	 * Takes one input character. In NORMAL any character but '&' leaves output empty (the reader
	 * returns it itself); otherwise the character goes to output (and name characters to entity).
	 */
	EntityParseState next(char c, TextBuffer entity, TextBuffer output) {
		if (this != IN_AMP) {
			if (c != '&') {
				return NORMAL;
			}
			output.append(c);
			entity.clear();
			return IN_AMP;
		}
		if (c == ';' && entity.toString().matches("[A-Za-z][A-Za-z0-9]*|#[0-9]+|#[xX][0-9A-Fa-f]+")) {
			output.append(c);
			return FLUSHING;
		}
		if ((c < 128 && Character.isLetterOrDigit(c) || c == '#') && entity.length < MAX_NAME) {
			output.append(c);
			entity.append(c);
			return IN_AMP;
		}
		flushEntity(output);
		output.append(c);
		if (c == '&') {
			// The new '&' is left last in output: the reader resumes IN_AMP at it.
			entity.clear();
			return FLUSHING_WITHIN_AMP;
		}
		return FLUSHING;
	}

	boolean isInEntity() {
		return this == IN_AMP;
	}

	boolean isBuffering() {
		return this == IN_AMP;
	}

	/** Turns the pending "&..." of output, which was no reference, into "&amp;...". */
	static void flushEntity(TextBuffer output) {
		String pending = output.toString();
		output.clear();
		for (char c : ("&amp;" + pending.substring(1)).toCharArray()) {
			output.append(c);
		}
	}
}
