package com.elvalio.itelmobiledialer.customview;

/**
 * Told when a dialpad opened over a call screen closes, so the screen can reset its dialpad button.
 */
public interface DialpadCloseListener {
	/**
	 * Called after the dialpad has closed; the screen resets its dialpad button here.
	 */
	void onDialpadClosed();
}
