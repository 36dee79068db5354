package no.dravivio.client.gui.text;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Document to use in textfields where whitespace is  is added automatically<br>
 * <b>NOTE: </b> The AutoWhitespace function is only designed to be used in textfields<br>
 * where the text is suppose to be alligned from left to right without caret moving around<br>
 * (using moving keys).<br> It does operate <b>buggy</B> if the caret moves around using moving
 * keys(or mouse)<br> Known <b>bug </B>is that characters can not be added after space postion.
 */
public class AutoWhitespaceDocument extends MaskCharDocument {
   /** Characters before whitespace(0=OFF). */
   protected int letterBlockLength = 0;
   /** Intern textfield pointer. */
   protected JTextComponent textField = new JTextField();
   /** Caret position. */
   private int caretPos = 0;
   /** Maximum number of letters allowed in this document(without no whitspaces). */
   private int maxLetters = 0;

   /**
    * Default constructor.<br>
    * Creates an <code>AutoWhitepaceDocument</code> object.
    *
    * @param _acceptedChars     filter rule
    * @param acceptedChars      acceptable characters
    * @param maxLength          maximum number of letters
    * @param letterBlockLength  number of consecutive letters before whithespace
    * @param textFieldTemp      link to internal text component(JTextField, JPasswordField, ..)
    */
   public AutoWhitespaceDocument(int _acceptedChars, String acceptedChars, int maxLength,
                                 int letterBlockLength,
                                 JTextComponent textFieldTemp) {
      super(_acceptedChars, acceptedChars, maxLength);
      // Caret reads and writes in insertWhitespace go to this component, so it must be the field
      // that shows this document.
      textField = textFieldTemp;
      // Add autowhitespace
      this.letterBlockLength = letterBlockLength;
      int maxLength2 = 0;
      // Calculate number of whitespaces that can be added
      maxLength2 = Math.round((float)maxLength / (float)letterBlockLength);

      // maxLetters keeps the letter-only limit that postCheck enforces, and the superclass limit
      // also makes room for the spaces. Example: maxLength 10, block 4 gives round(2.5) = 3, so
      // the superclass accepts 13 characters.
      maxLetters = maxLength; // Save number of letters allowed for later use
      maxLength += maxLength2; // Increment _maxLength accordingly
      super.maxLength = maxLength; // Set new _maxLength in superclass

      // Whitespaces has to be accepted
      setWhitespaceAccepted(true);
   }

   /**
    * Add <code>text</code> at <code>offset</code> and inserts whitespaces if needed.
    *
    * @param offset where to start inserting
    * @param text   text to insert
    * @param attr   attributes
    * @throws javax.swing.text.BadLocationException if offset < 0 or > length
    */
   @Override
   public void insertString(int offset, String text, AttributeSet attr) throws BadLocationException {
      // The superclass filters and inserts first; spacing is then laid again over the whole text,
      // not only over the inserted part.
      super.insertString(offset, text, attr);

      // Add whitespace if turned on   
      if (letterBlockLength != 0) insertWhitespace();
   }

   /** Adds whitespace <b>if</B> letterBlockLength its length is violated. */
   private void insertWhitespace() throws BadLocationException {
      // letterCount is the run of letters or digits since the last whitespace, and wspCount is the
      // run of whitespace. Other characters change neither counter.
      int letterCount = 0, wspCount = 0; // Counters
      int i = 0; // Loop variable
      String txt = getText(0, getLength()); // Get textfield content

      caretPos = textField.getCaretPosition(); // Get caret positon

      // Add whitespace every letterBlockLength letter
      for (i = 0; i < txt.length(); i++) {

         // Counting letters
         if (Character.isLetterOrDigit(txt.charAt(i))) {
            letterCount++;
            wspCount = 0; // Reset whitespace counter
         } else if (Character.isWhitespace(txt.charAt(i))) {

            letterCount = 0; // Reset letter counter
            wspCount++;
         }

         // Add white space if needed
         if (letterCount > letterBlockLength) {
            // Add whitespace (Only place it can be done)
            txt = txt.substring(0, i) + " " + txt.substring(i);
            // After the space goes in at i, the current letter sits at i + 1. Moving i there keeps
            // it from being counted twice. Example with block 4: "abcde" becomes "abcd e".
            i++; // Increment for loop counter
            // The caret moves right only when it sat at or after the inserted space.
            if (caretPos >= i)
               caretPos++;
            letterCount = 1; // We have one letter now!
         }

         // Max one whitespace allowed
         // Only control last added whitespace
         if (wspCount > 1) {
            // Remove whitespace
            txt = txt.substring(0, i - 1) + txt.substring(i);
            // The earlier whitespace at i - 1 was removed, so i steps back to stay on the same
            // character.
            i--; // Decrement for loop counter
            if (caretPos >= i)
               caretPos--;
         }
      }

      // Update document
      super.remove(0, getLength());
      // super.remove and insertStringBypass are used instead of this class's remove and
      // insertString. Those would call back into insertWhitespace.
      super.insertStringBypass(0, txt, null);

      // Replacing the whole text moves the caret, so the position tracked during the rebuild is
      // put back.
      textField.setCaretPosition(caretPos); // Set new caret positon

      // Control some special cases
      postCheck(txt);
   }

   /**
    * Removes the portion specified by <code>offset</code> and <code>length</code>
    * and inserts whitespaces if needed.
    *
    * @param offset start of remove
    * @param length length of remove
    * @throws javax.swing.text.BadLocationException if offset < 0 or > length
    */
   @Override
   public void remove(int offset, int length) throws BadLocationException {
      // The empty insert at the same offset runs the spacing pass again, so the remaining letters
      // shift into new blocks.
      super.remove(offset, length);

      // Add whitespace correctly(Shifting stuff)
      insertString(offset, "", null);
   }

   /**
    * Set autoWhitespace, length of block before whitespace (0=autowhitespace OFF).
    *
    * @param letterBlockLength length of block before whitespace (letterBlockLength=0 means OFF)  
    */
   public void SetAutoWhitespace(int letterBlockLength) {
      // maxLetters keeps its value, and the superclass maxLength is recomputed from it so that it
      // makes room for the spaces of the new block length. 0 turns spacing off.
      this.letterBlockLength = letterBlockLength;
      super.maxLength = letterBlockLength == 0 ? maxLetters
            : maxLetters + Math.round((float)maxLetters / (float)letterBlockLength);
   }

   /**
    * Total letter count.
    *
    * @param txt textdocument content
    */
   private int getTotalLetterCount(String txt) {
      // Only letters and digits count; whitespace and other characters do not.
      int i = 0, totalLetterCount = 0;

      // Count all letters
      for (i = 0; i < txt.length(); i++) {
         if (Character.isLetterOrDigit(txt.charAt(i))) {
            totalLetterCount++;
         }
      }

      return totalLetterCount;
   }

   /**
    * Fixes special cases which cant be fixed incrementally. Special cases:<br>
    * 1. A string insertion is not successful(fail is always last letter)
    * which blind insertion changes so that total numers of letters will be
    * to high.<BR>
    * 2. A whitespace is the last character.<BR>
    * 3. Not enough letters between whitespaces<BR>
    *
    * @param txt textdocument content
    */
   protected void postCheck(String txt) throws BadLocationException {
      // A non-letter that follows fewer than letterBlockLength letters is removed, and spacing is
      // redone. insertWhitespace calls postCheck again, so this can recurse.
      int i = 0, letterCount = 0;

      // Not enough letters between whitespaces?
      for (i = 0; i < txt.length(); i++) {

         // Counting letters
         if (Character.isLetterOrDigit(txt.charAt(i)))
            letterCount++;

            // Whitespace to close to previous whitespace
         else if (letterCount < letterBlockLength) {
            super.remove(i, 1); // Remove whitespace
            insertWhitespace(); // Shift text in order to correct error
            txt = getText(0, getLength()); // Update txt
         } else
            // Reset letter counter
            letterCount = 0;
      }
      txt = getText(0, getLength());

      // letterCount is reused here to count letters backwards from the end.
      letterCount = 0;

      int totalLetterCount = getTotalLetterCount(txt);

      // Case 1
      if (totalLetterCount > maxLetters) {
         int toDelete = 0;

         // Walks back from the end until the excess letters are counted, including any spaces
         // passed. Example: "abcd efgh ij" with maxLetters 8 has 10 letters, so the last 2
         // characters are removed and the trailing space is then dropped below.
         i = txt.length() - 1;

         // Calculate how many of the last letters that should be removed
         while (letterCount < totalLetterCount - maxLetters) {
            if (Character.isLetterOrDigit(txt.charAt(i)))
               letterCount++;
            toDelete++;
            i--;
         }

         // Remove the last to many letters
         super.remove(getLength() - toDelete, toDelete);
      }

      // Get updated textfield contents
      txt = getText(0, getLength());

      // Case 2: Remove last character in txt if the last character is a Whitespace
      if (txt.length() > 0 && Character.isWhitespace(txt.charAt(txt.length() - 1)))
         super.remove(getLength() - 1, 1);
   }
}
