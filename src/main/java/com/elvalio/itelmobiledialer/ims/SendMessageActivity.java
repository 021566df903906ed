package com.elvalio.itelmobiledialer.ims;

/**
 * The chat screen is not in this tree; only what the file transfer reads of it: whether it is shown,
 * and for which number or group, so that a file arriving there counts as read.
 */
public final class SendMessageActivity {
    /**
     * Static state, shared with the file transfer, which reads which chat is on screen.
     */
    public static boolean isVisible = false;
    public static String currentNumber = null;
    public static String currentGroupId = null;
}
