package icecube.display;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Shows a message dialog as soon as it is constructed; callers discard the object.
 * The parent frame may be null.
 */
class ShowMessageDialog {

    public ShowMessageDialog(JFrame parent, String message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }
}
