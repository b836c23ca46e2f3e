package br.com.alravik.vendaonline.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Text document that refuses any insertion taking it past limite characters.
 */
public class LimitaCaracterText extends PlainDocument {

	private static final long serialVersionUID = 1L;

	private final int limite;

	public LimitaCaracterText(int limite) {
		this.limite = limite;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str != null && getLength() + str.length() <= limite) {
			super.insertString(offs, str, a);
		}
	}

	/**
	 * Typing and setText come here; a formatter's DocumentFilter would bypass insertString.
	 */
	@Override
	public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		if (text == null || getLength() - length + text.length() <= limite) {
			super.replace(offset, length, text, attrs);
		}
	}
}
