package icecube.display;

import javax.swing.JFrame;

/**
 * Implemented by display windows which expose their frame.
 */
interface DisplayWindow {
    public void windowRenamed();
    public JFrame getFrame();
}
