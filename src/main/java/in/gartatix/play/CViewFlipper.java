/*
 * Wraps MainActivity's ViewFlipper and the three text views it fills. Each Show method sets its
 * text first, if any, and then switches the displayed child by index. The index constants must
 * follow the order of the flipper's children in the layout.
 */
package in.gartatix.play;

import android.widget.TextView;
import android.widget.ViewFlipper;

/**
 * Switches MainActivity's screens, the children of the ViewFlipper in activity_main: 0 please
 * wait, 1 message, 2 file browser, 3 license required, 4 online login, 5 server entry.
 */
class CViewFlipper {
    private static final int PLEASEWAIT = 0, MESSAGE = 1, FILEBROWSER = 2, LICENSEREQUIRED = 3, ONLINELOGIN = 4;

    private ViewFlipper m_vf;
    private TextView m_txtStatus, m_txtMessage, m_lblKeyIns2;

    CViewFlipper(ViewFlipper vf, TextView txtStatus, TextView txtMessage, TextView lblKeyIns2) {
        m_vf = vf;
        m_txtStatus = txtStatus;
        m_txtMessage = txtMessage;
        m_lblKeyIns2 = lblKeyIns2;
    }

    void ShowPleaseWait(String status) {
        m_txtStatus.setText(status);
        m_vf.setDisplayedChild(PLEASEWAIT);
    }

    void ShowMessage(String message) {
        m_txtMessage.setText(message);
        m_vf.setDisplayedChild(MESSAGE);
    }

    void ShowFileBrowser() {
        m_vf.setDisplayedChild(FILEBROWSER);
    }

    void ShowLicenseRequired() {
        m_vf.setDisplayedChild(LICENSEREQUIRED);
    }

    // A null message shows the default instruction.
    void showOnlineLoginBox(String message) {
        if (null == message)
            m_lblKeyIns2.setText(R.string.lbl_key_instruction);
        else
            m_lblKeyIns2.setText(message);
        m_vf.setDisplayedChild(ONLINELOGIN);
    }

    /**
     * True on either key screen, index 3 or 4, and false on please wait, message and file browser.
     */
    boolean IsViewKeyRequiredOpen() {
        int child = m_vf.getDisplayedChild();
        return child == LICENSEREQUIRED || child == ONLINELOGIN;
    }
}
