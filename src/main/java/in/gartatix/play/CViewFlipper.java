/*
 * Wraps MainActivity's ViewFlipper and the text views on its screens, so callers choose a screen
 * by calling a method rather than by passing a child index. Each show method sets any text for its
 * screen first and then makes that child visible. IsViewKeyRequiredOpen reports whether one of the
 * two key-entry screens is up.
 */
package in.gartatix.play;

import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Switches MainActivity between its screens, one child of the ViewFlipper each.
 */
public class CViewFlipper {

    /**
     * These indices must follow the order of the flipper's children in the layout; if the layout
     * is reordered, each method shows the wrong screen.
     */
    private static final int PLEASEWAIT = 0, MESSAGE = 1, FILEBROWSER = 2, LICENSEREQUIRED = 3, ONLINELOGIN = 4;

    private final ViewFlipper mFlipper;
    private final TextView mStatus;
    private final TextView mMessage;
    private final TextView mKeyInstruction;

    public CViewFlipper(ViewFlipper flipper, TextView status, TextView message, TextView keyInstruction) {
        mFlipper = flipper;
        mStatus = status;
        mMessage = message;
        mKeyInstruction = keyInstruction;
    }

    public void ShowPleaseWait(String text) {
        mStatus.setText(text);
        mFlipper.setDisplayedChild(PLEASEWAIT);
    }

    public void ShowMessage(String text) {
        mMessage.setText(text);
        mFlipper.setDisplayedChild(MESSAGE);
    }

    public void ShowFileBrowser() {
        mFlipper.setDisplayedChild(FILEBROWSER);
    }

    public void ShowLicenseRequired() {
        mFlipper.setDisplayedChild(LICENSEREQUIRED);
    }

    /**
     * A null text leaves the standing instruction.
     */
    public void showOnlineLoginBox(String text) {
        if (text != null) {
            mKeyInstruction.setText(text);
        }
        mFlipper.setDisplayedChild(ONLINELOGIN);
    }

    public boolean IsViewKeyRequiredOpen() {
        // Both the licence-required screen and the online-login screen count as key screens.
        int shown = mFlipper.getDisplayedChild();
        return shown == LICENSEREQUIRED || shown == ONLINELOGIN;
    }
}
