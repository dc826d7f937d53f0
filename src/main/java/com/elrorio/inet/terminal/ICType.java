package com.elrorio.inet.terminal;

/**
 * The <code>ICType</code> class is the representation of Insert Character
 * escape type.
 * 
 */

public class ICType implements SequenceType {

	private static final ICType instance = new ICType();

	public static ICType getInstance() {
		return instance;
	}

	private ICType() {
	};

	/** {@inheritDoc} */

	@Override
	public boolean isComplete(StringBuffer str) {
		int state = Terminal.flag;
		int length = str.length();
		if (state == 0)
			length = length == 3 ? 1 : 0;
		return (length & 1) != 0;
	}

	/** {@inheritDoc} */

	@Override
	public int[] getParameters(StringBuffer str) {
		return new int[0];
	}

	/** {@inheritDoc} */

	@Override
	public String getCanonicalForm(StringBuffer str) {
		return new String(str);
	}

}
