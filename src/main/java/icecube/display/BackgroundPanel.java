package icecube.display;

import javax.swing.JPanel;

/** A blank panel that fills an empty place in the DOM by DOM pages. */
class BackgroundPanel extends JPanel {
}
