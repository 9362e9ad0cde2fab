package icecube.display;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import javax.swing.JPanel;

/**
 * A panel that paints lines of text from the top down. Each paint starts afresh and asks the
 * subclass for its text through refreshText(), which builds each line with print,
 * printToRange and printToNextColumn and ends it with processLine (deleteLine drops it).
 *
 * Justification: 1 puts text at the left side of its space, -1 at the right side, 0 centres it.
 * print uses the whole width of the panel; printToRange uses the columns firstCol..lastCol.
 * Columns get their widths either as fractions of the panel's text width
 * (setColumnWidthsByFraction) or from the widest text printed in each column of the line being
 * built, plus padding on both sides (setColumnWidthsFromText). While a grid range is set
 * (setGridRange, until stopGrid), each processed line gets a box drawn around each of those
 * columns, so the rows printed under it form a table.
 *
 * At the start of each paint the drawing font is the panel font, the extra leading is 0, there is
 * no grid and no column, and the column padding is 2 pixels.
 */
abstract class TextPanel extends JPanel {

    /** The context the text is measured (and drawn) with; the painting graphics' own while painting. */
    protected FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    private static final int MARGIN = 4;

    private Font panelFont = new Font("SansSerif", Font.PLAIN, 12);
    private Font drawingFont = panelFont;
    private float extraLeading;
    private float[] fractions;     // column widths as fractions of the text width
    private float[] pixelWidths;   // column widths in pixels when set from text, else null
    private float padding;         // space between a column's edges and its text
    private int gridFirst, gridLast;
    private boolean gridOn;

    private ArrayList line = new ArrayList(); // Items of the line being built
    private int nextColumn;
    private Graphics2D graphics;   // the painting graphics, set while paintComponent runs
    private float left, textWidth, y;

    private static class Item {
        String text;
        Font font;
        Color color;
        int justify;
        int firstCol, lastCol; // -1: the whole width
    }

    TextPanel() {
        setBackground(Color.white);
    }

    /** Prints this panel's text through the methods below; called by each paint. */
    protected abstract void refreshText();

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        fontRenderContext = g2.getFontRenderContext();
        Insets insets = getInsets();
        left = insets.left + MARGIN;
        textWidth = getWidth() - insets.right - MARGIN - left;
        y = insets.top + MARGIN;
        drawingFont = panelFont;
        extraLeading = 0;
        setColumnWidthsByFraction(new float[0]);
        padding = 2;
        stopGrid();
        line.clear();
        nextColumn = 0;
        graphics = g2;
        try {
            refreshText();
        } finally {
            graphics = null;
            line.clear();
            g2.dispose();
        }
    }

    public void setPanelFont(Font font) {
        panelFont = font;
        drawingFont = font;
    }

    /** The drawing font becomes the panel font at this size. */
    public void setDrawingFontSize(int size) { drawingFont = panelFont.deriveFont((float) size); }

    public Font getDrawingFont() { return drawingFont; }

    /** Pixels added to the height of each line processed from now on, half above and half below the text. */
    public void setExtraLeading(float extraLeading) { this.extraLeading = extraLeading; }

    public void addVerticalSpace(int pixels) { y += pixels; }

    /** Boxes columns first..last of each line processed until stopGrid. */
    public void setGridRange(int first, int last) {
        gridFirst = first;
        gridLast = last;
        gridOn = true;
    }

    public void stopGrid() { gridOn = false; }

    /** There are fractions.length columns, each that fraction of the panel's text width. */
    public void setColumnWidthsByFraction(float[] fractions) {
        this.fractions = fractions.clone();
        pixelWidths = null;
    }

    /**
     * Each column gets the width of the widest text printed in that one column on the line being
     * built, plus padding pixels on each side, but at least minWidth pixels. Texts spanning
     * several columns or the whole width do not count.
     */
    public void setColumnWidthsFromText(int padding, int minWidth) {
        int n = fractions.length;
        for (int i = 0; i < line.size(); i++) n = Math.max(n, ((Item) line.get(i)).lastCol + 1);
        float[] widths = new float[n];
        for (int i = 0; i < line.size(); i++) {
            Item item = (Item) line.get(i);
            if (item.firstCol < 0 || item.firstCol != item.lastCol) continue;
            widths[item.firstCol] = Math.max(widths[item.firstCol], advance(item));
        }
        for (int c = 0; c < n; c++) widths[c] = Math.max(widths[c] + 2 * padding, minWidth);
        pixelWidths = widths;
        this.padding = padding;
    }

    public void print(String text, int justify, Color color) {
        add(text, -1, -1, justify, color);
    }

    public void printToRange(String text, int firstCol, int lastCol, int justify, Color color) {
        add(text, firstCol, lastCol, justify, color);
        nextColumn = lastCol + 1;
    }

    /** Prints into the column after the last one printed to on this line (column 0 on a new line). */
    public void printToNextColumn(String text, int justify, Color color) {
        printToRange(text, nextColumn, nextColumn, justify, color);
    }

    public void deleteLine() {
        line.clear();
        nextColumn = 0;
    }

    /** Draws the line built so far below the previous one, and starts a new line. */
    public void processLine() {
        float ascent = 0, descent = 0, leading = 0;
        // an empty line has the height of the drawing font
        for (int i = 0; i < Math.max(1, line.size()); i++) {
            Font font = line.isEmpty() ? drawingFont : ((Item) line.get(i)).font;
            LineMetrics lm = font.getLineMetrics("Mg", fontRenderContext);
            ascent = Math.max(ascent, lm.getAscent());
            descent = Math.max(descent, lm.getDescent());
            leading = Math.max(leading, lm.getLeading());
        }
        float height = ascent + descent + leading + extraLeading;
        if (gridOn) {
            graphics.setColor(Color.black);
            for (int c = gridFirst; c <= gridLast; c++) {
                graphics.draw(new Rectangle2D.Float(columnLeft(c), y, columnLeft(c + 1) - columnLeft(c), height));
            }
        }
        float baseline = y + extraLeading / 2 + leading / 2 + ascent;
        for (int i = 0; i < line.size(); i++) {
            Item item = (Item) line.get(i);
            if (item.text.length() == 0) continue;
            float x0 = left, x1 = left + textWidth;
            if (item.firstCol >= 0) {
                x0 = columnLeft(item.firstCol) + padding;
                x1 = columnLeft(item.lastCol + 1) - padding;
            }
            float w = advance(item);
            float x = item.justify > 0 ? x0 : item.justify < 0 ? x1 - w : (x0 + x1 - w) / 2;
            graphics.setFont(item.font);
            graphics.setColor(item.color);
            graphics.drawString(item.text, x, baseline);
        }
        y += height;
        deleteLine();
    }

    private void add(String text, int firstCol, int lastCol, int justify, Color color) {
        Item item = new Item();
        item.text = text == null ? "" : text;
        item.font = drawingFont;
        item.color = color;
        item.justify = justify;
        item.firstCol = firstCol;
        item.lastCol = lastCol;
        line.add(item);
    }

    private float advance(Item item) {
        if (item.text.length() == 0) return 0;
        return new TextLayout(item.text, item.font, fontRenderContext).getAdvance();
    }

    /** The left edge of column c; columns past the last one start where it ends. */
    private float columnLeft(int c) {
        float x = left;
        int n = pixelWidths != null ? pixelWidths.length : fractions.length;
        for (int i = 0; i < c && i < n; i++) {
            x += pixelWidths != null ? pixelWidths[i] : fractions[i] * textWidth;
        }
        return x;
    }
}
