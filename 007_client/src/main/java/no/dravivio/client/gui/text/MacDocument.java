package no.dravivio.client.gui.text;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Simple document for MAC-address entry, where each octet is to be specified two characters at a time.
 * 
 */
public class MacDocument extends PlainDocument {

	private static final long serialVersionUID = -6109302780601947512L;
	private JTextField comp;
	private static final String acceptedChars = ":0123456789ABCDEFabcdef";
	private static final String blankMac = "00:00:00:00:00:00";
	private static final char macSepChar = ':';
	private static final int fieldLength = 17;

	public MacDocument(JTextField comp) {
		this.comp = comp;
	}

	/**
	 * Takes a string, checks if it`s a legal MAC-string, and if so, inserts it to the
	 * jtextfield on the correct position. 
	 */
	@Override
	public void insertString(int offset, String text, AttributeSet attr) throws BadLocationException {
		if (text == null) {
			return;
		}
		// Insertions at or past offset 17 are ignored.
		if (offset >= fieldLength) {
			return;
		}

		// One character outside hex digits and ':' rejects the whole insertion.
		for (int i = 0; i < text.length(); i++) {
			String s = text;
			if (acceptedChars.indexOf(String.valueOf(text.charAt(i))) == -1) {
				return;
			}
		}

		if (text.length() > 0) {

			// Make the correct number of chars in octets
			String newStr = "";

			// Inserts ':' wherever (offset + counter) % 3 is 0 and drops typed ':'. Example:
			// "AABB" at offset 0 becomes "AA:BB"; "C" at offset 2 becomes ":C".
			int counter = 1;
			for (int i = 0; i < text.length(); i++) {
				char tempChar = text.charAt(i);
				if ((((offset) + counter) % 3) == 0) {
					newStr = newStr + macSepChar;
					counter++;
				}
				if (tempChar != macSepChar) {
					newStr = newStr + tempChar;
					counter++;
				}
			}

			// Make sure the length wont be to large
			if (newStr.length() + offset > fieldLength) {
				text = newStr.substring(0, 17 - offset);
			} else
				text = newStr;

			// Inside existing text this overwrites the same number of characters. The superclass
			// remove is used, so no blanks are reinserted.
			if (offset < super.getLength()) { // overwrite existing mode
				super.remove(offset, text.length());
			}

			super.insertString(offset, text, attr);
		}
	}

	@Override
	public void remove(int offset, int len) throws BadLocationException {
		// Removed characters are replaced by the same span of the blank address, so the length and
		// the separator positions never change. Example: offset 3, length 2 reinserts "00".
		if (offset + len > fieldLength) { // more than a mac address can hold..
			return;
		}
		if (len <= 0) {
			return;
		}

		super.remove(offset, len); // then reset them to default value
		super.insertString(offset, blankMac.substring(offset, offset + len), null);
		comp.setCaretPosition(offset); // keep the caret at the start of the removed part
	}

}
