/*
 * Read-only text pane that appends messages in three styles: errors in red on yellow, warnings in
 * blue and info in black, all at 10 points. Each add method stores the text in textBuffer, inserts
 * it on the event thread through invokeAndWait and moves the caret to the end. Because the methods
 * are synchronized and wait for the insert, a second caller cannot overwrite textBuffer before the
 * first insert has read it.
 */
package icecube.display;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JTextPane;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ErrorField extends JTextPane {

    StyledDocument doc = (StyledDocument)getDocument();
    Style errorStyle = doc.addStyle("ErrorStyle", null);
    Style warningStyle;
    Style infoStyle;

    String textBuffer; // For running in the event-dispatch thread

    public ErrorField() {
        StyleConstants.setFontSize(errorStyle, 10);
        StyleConstants.setForeground(errorStyle, Color.RED);
        StyleConstants.setBackground(errorStyle, Color.YELLOW);

        warningStyle = doc.addStyle("WarningStyle", null);
        StyleConstants.setFontSize(warningStyle, 10);
        StyleConstants.setForeground(warningStyle, Color.BLUE);

        infoStyle = doc.addStyle("InfoStyle", null);
        StyleConstants.setFontSize(infoStyle, 10);
        StyleConstants.setForeground(infoStyle, Color.BLACK);

        setEditable(false);
    }

    /**
     * Blocks until the insert has run; exceptions from the wait or the insert are ignored, so a
     * failed message is simply not shown.
     */
    public synchronized void addErrorMessage(String text) {
        textBuffer = text;
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        doc.insertString(doc.getLength(), textBuffer, errorStyle);
                        setCaretPosition(doc.getLength());
                    } catch (Exception ee) {}
                }
            });
        } catch (Exception e) {}
    }

    public synchronized void addWarningMessage(String text) {
        textBuffer = text;
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        doc.insertString(doc.getLength(), textBuffer, warningStyle);
                        setCaretPosition(doc.getLength());
                    } catch (Exception ee) {}
                }
            });
        } catch (Exception e) {}
    }

    public synchronized void addMessage(String text) {
        textBuffer = text;
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        doc.insertString(doc.getLength(), textBuffer, infoStyle);
                        setCaretPosition(doc.getLength());
                    } catch (Exception ee) {}
                }
            });
        } catch (Exception e) {}
    }

    /**
     * Unlike the add methods, clear edits the document directly on the calling thread.
     */
    public synchronized void clear() {
        try {
            doc.remove(0, doc.getLength());
        } catch (Exception e) {}
    }
    
}
