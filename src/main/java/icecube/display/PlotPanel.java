package icecube.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;

/**
 * A panel that paints one 2-D plot: a frame inside the plot insets, with ticks and numeric
 * labels for the limits, axis labels, titles, and the contents of four lists (paths, points,
 * notations, legend items) whose elements are the nested classes below.
 *
 * Title positions (setTitlePosition): 1 puts the plot title centred above the frame, in the top
 * inset; 2 puts it centred inside the frame at its top; 4 does the same as 2 and also draws the
 * top title (setTopTitle) centred in the top inset, above the plot title. Any other value draws no
 * plot title. The top title is drawn only in position 4.
 *
 * The constructor's two booleans switch the numeric tick labels: the first those along the x
 * axis (below the frame), the second those along the y axis (left of the frame). Tick marks are
 * drawn either way.
 */
abstract class PlotPanel extends JPanel {

    /** A curve in data coordinates (e.g. a GeneralPath of (x,y) points), drawn in its colour and stroke. */
    static class Path {
        final Shape shape;
        final Color color;
        final Stroke stroke;
        Path(Shape shapeInDataCoordinates, Color color, Stroke stroke) {
            this.shape = shapeInDataCoordinates;
            this.color = color;
            this.stroke = stroke;
        }
    }

    /** A small filled marker at a data point. */
    static class Point {
        final double x, y;
        final Color color;
        Point(double x, double y, Color color) {
            this.x = x;
            this.y = y;
            this.color = color;
        }
    }

    /** A text line; notations are stacked at the top right inside the frame. */
    static class Notation {
        final String text;
        final Color color;
        Notation(String text, Color color) {
            this.text = text;
            this.color = color;
        }
    }

    /** A sample of a curve's colour and stroke (none when stroke is null) with its label, stacked top left. */
    static class LegendItem {
        final String label;
        final Color color;
        final Stroke stroke;
        LegendItem(String label, Color color, Stroke stroke) {
            this.label = label;
            this.color = color;
            this.stroke = stroke;
        }
    }

    protected List paths = new ArrayList();
    protected List points = new ArrayList();
    protected List notations = new ArrayList();
    protected List legendItems = new ArrayList();

    private Insets plotInsets;
    private int titlePosition;
    private boolean showXNumbers;
    private boolean showYNumbers;
    private double xMin = 0, xMax = 1, yMin = 0, yMax = 1;
    private String xAxisLabel, yAxisLabel, plotTitle, topTitle;
    private Font font = new Font("SansSerif", Font.PLAIN, 12);

    private static final int TICK_LENGTH = 5;
    private static final int SAMPLE_LENGTH = 25;
    private static final int MARKER_SIZE = 5;

    /**
     * @param showXNumbers  draw the numeric labels of the x ticks
     * @param showYNumbers  draw the numeric labels of the y ticks
     */
    PlotPanel(Insets plotInsets, int titlePosition, boolean showXNumbers, boolean showYNumbers) {
        this.plotInsets = plotInsets;
        this.titlePosition = titlePosition;
        this.showXNumbers = showXNumbers;
        this.showYNumbers = showYNumbers;
        setBackground(Color.white);
    }

    public void setLimits(double xMin, double xMax, double yMin, double yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    public void setAxisLabels(String xAxisLabel, String yAxisLabel) {
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
    }

    public void setPlotTitle(String plotTitle) { this.plotTitle = plotTitle; }

    public void setTopTitle(String topTitle) { this.topTitle = topTitle; }

    public void setTitlePosition(int titlePosition) { this.titlePosition = titlePosition; }

    public void setPlotInsets(Insets plotInsets) { this.plotInsets = plotInsets; }

    public void setPanelFontSize(int size) { font = new Font("SansSerif", Font.PLAIN, size); }

    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        int lineHeight = fm.getHeight();

        Insets border = getInsets();
        int left = border.left + plotInsets.left;
        int top = border.top + plotInsets.top;
        int width = getWidth() - border.right - plotInsets.right - left;
        int height = getHeight() - border.bottom - plotInsets.bottom - top;
        if (width <= 0 || height <= 0) {
            g.dispose();
            return;
        }
        int right = left + width;
        int bottom = top + height;

        // titles
        g.setColor(Color.black);
        int innerTop = top + 2; // where the text stacks inside the frame start
        if (titlePosition == 4 && topTitle != null) {
            g.setFont(font.deriveFont(Font.BOLD, font.getSize2D() + 2));
            drawCentred(g, topTitle, left + width / 2, top - g.getFontMetrics().getDescent() - 4);
            g.setFont(font);
        }
        if (plotTitle != null && plotTitle.length() > 0) {
            if (titlePosition == 1) {
                drawCentred(g, plotTitle, left + width / 2, top - fm.getDescent() - 2);
            } else if (titlePosition == 2 || titlePosition == 4) {
                drawCentred(g, plotTitle, left + width / 2, innerTop + fm.getAscent());
                innerTop += lineHeight;
            }
        }

        // axis labels: x centred under the tick numbers, y rotated at the left edge
        if (xAxisLabel != null && xAxisLabel.length() > 0) {
            drawCentred(g, xAxisLabel, left + width / 2,
                        bottom + TICK_LENGTH + 2 * lineHeight + 2);
        }
        if (yAxisLabel != null && yAxisLabel.length() > 0) {
            Graphics2D gr = (Graphics2D) g.create();
            gr.translate(border.left + fm.getAscent() + 2, top + height / 2);
            gr.rotate(-Math.PI / 2);
            drawCentred(gr, yAxisLabel, 0, 0);
            gr.dispose();
        }

        // frame, ticks and their numbers
        g.setStroke(new BasicStroke());
        g.drawRect(left, top, width, height);
        boolean xOK = xMax > xMin && !Double.isInfinite(xMax - xMin);
        boolean yOK = yMax > yMin && !Double.isInfinite(yMax - yMin);
        // ticks are counted by index, so limits far from 0 compared with their range get none
        if (xOK && Math.abs(xMin) + Math.abs(xMax) < (xMax - xMin) * 1e12) {
            double step = tickStep(xMin, xMax);
            for (long n = (long) Math.ceil(xMin / step - 1e-6); n <= xMax / step + 1e-6; n++) {
                double t = n * step;
                double px = left + (t - xMin) * width / (xMax - xMin);
                g.draw(new Line2D.Double(px, bottom, px, bottom - TICK_LENGTH));
                g.draw(new Line2D.Double(px, top, px, top + TICK_LENGTH));
                if (showXNumbers) {
                    drawCentred(g, tickLabel(t, step, xMin, xMax), (int) Math.round(px),
                                bottom + TICK_LENGTH + fm.getAscent());
                }
            }
        }
        if (yOK && Math.abs(yMin) + Math.abs(yMax) < (yMax - yMin) * 1e12) {
            double step = tickStep(yMin, yMax);
            for (long n = (long) Math.ceil(yMin / step - 1e-6); n <= yMax / step + 1e-6; n++) {
                double t = n * step;
                double py = bottom - (t - yMin) * height / (yMax - yMin);
                g.draw(new Line2D.Double(left, py, left + TICK_LENGTH, py));
                g.draw(new Line2D.Double(right, py, right - TICK_LENGTH, py));
                if (showYNumbers) {
                    String s = tickLabel(t, step, yMin, yMax);
                    g.drawString(s, left - TICK_LENGTH - fm.stringWidth(s),
                                 (int) Math.round(py) + fm.getAscent() / 2);
                }
            }
        }

        // data: paths and points mapped from data to pixels, clipped to the frame
        if (xOK && yOK) {
            Graphics2D gd = (Graphics2D) g.create();
            gd.clipRect(left, top, width + 1, height + 1);
            AffineTransform toPixels = new AffineTransform();
            toPixels.translate(left, bottom);
            toPixels.scale(width / (xMax - xMin), -height / (yMax - yMin));
            toPixels.translate(-xMin, -yMin);
            for (int i = 0; paths != null && i < paths.size(); i++) {
                Path p = (Path) paths.get(i);
                gd.setColor(p.color == null ? Color.black : p.color);
                gd.setStroke(p.stroke == null ? new BasicStroke() : p.stroke);
                gd.draw(toPixels.createTransformedShape(p.shape));
            }
            double[] xy = new double[2];
            for (int i = 0; points != null && i < points.size(); i++) {
                Point p = (Point) points.get(i);
                xy[0] = p.x;
                xy[1] = p.y;
                toPixels.transform(xy, 0, xy, 0, 1);
                gd.setColor(p.color == null ? Color.black : p.color);
                gd.fill(new Ellipse2D.Double(xy[0] - MARKER_SIZE / 2.0, xy[1] - MARKER_SIZE / 2.0,
                                             MARKER_SIZE, MARKER_SIZE));
            }
            gd.dispose();
        }

        // legend stacked top left, notations stacked top right, both below an inner title
        int y = innerTop + fm.getAscent();
        for (int i = 0; legendItems != null && i < legendItems.size(); i++) {
            LegendItem item = (LegendItem) legendItems.get(i);
            int x = left + 6;
            Color color = item.color == null ? Color.black : item.color;
            if (item.stroke != null) {
                g.setColor(color);
                g.setStroke(item.stroke);
                int ly = y - fm.getAscent() / 2 + 1;
                g.drawLine(x, ly, x + SAMPLE_LENGTH, ly);
                g.setStroke(new BasicStroke());
                x += SAMPLE_LENGTH + 4;
            }
            g.setColor(color);
            if (item.label != null) g.drawString(item.label, x, y);
            y += lineHeight;
        }
        y = innerTop + fm.getAscent();
        for (int i = 0; notations != null && i < notations.size(); i++) {
            Notation n = (Notation) notations.get(i);
            g.setColor(n.color == null ? Color.black : n.color);
            if (n.text != null) g.drawString(n.text, right - 6 - fm.stringWidth(n.text), y);
            y += lineHeight;
        }
        g.dispose();
    }

    private static void drawCentred(Graphics2D g, String s, int xCentre, int baseline) {
        g.drawString(s, xCentre - g.getFontMetrics().stringWidth(s) / 2, baseline);
    }

    /** A step of 1, 2 or 5 times a power of ten giving about 4 to 10 ticks over [min, max]. */
    static double tickStep(double min, double max) {
        double raw = (max - min) / 5;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double f = raw / magnitude;
        if (f < 1.5) return magnitude;
        if (f < 3.5) return 2 * magnitude;
        if (f < 7.5) return 5 * magnitude;
        return 10 * magnitude;
    }

    /**
     * The label of tick t: as many fraction digits as the step needs (0 at t = 0 even if rounding
     * left a tiny remainder); scientific when the step is below 1e-4 or the limits reach 1e6.
     */
    static String tickLabel(double t, double step, double min, double max) {
        if (Math.abs(t) < step * 1e-6) t = 0;
        if (step < 1e-4 || Math.max(Math.abs(min), Math.abs(max)) >= 1e6) {
            return new DecimalFormat("0.###E0").format(t);
        }
        int digits = (int) Math.max(0, Math.ceil(-Math.log10(step) - 1e-9));
        DecimalFormat f = new DecimalFormat("0");
        f.setMinimumFractionDigits(digits);
        f.setMaximumFractionDigits(digits);
        return f.format(t);
    }
}
