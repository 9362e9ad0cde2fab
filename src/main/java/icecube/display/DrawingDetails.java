package icecube.display;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Settings of one plot row of a DOM by DOM window: the data sources, the title and how the
 * sources are grouped. Each plot type extends this with public fields of its own, and the
 * settings window edits all of them by reflection, so a subclass writes no GUI.
 */
class DrawingDetails {

    /** Data sources to plot; null plots nothing. The default is the first run set. */
    public SourceList sourceList = new SourceList();

    /** Plot title, shown in the plot list and, if showTitle, above each panel. */
    public String title = "";

    public boolean showTitle = true;

    /**
     * Grouping of the sources: 0 all in one (Collector.getDataLists), 1 one per run set
     * (getDataListsByRunSet), 2 one per source (getDataListsBySource).
     */
    public int combineRuns = 0;

    /** Open settings window, or null. Only touched on the event dispatch thread. */
    DrawingDetailsWindow editWindow = null;

    /**
     * Copy the settings into other, which must be of this class. Subclasses call super.copyTo
     * and then copy their own fields. The settings window is not copied.
     */
    public void copyTo(DrawingDetails other) {
        // The source list is copied, so editing one of the two never changes the other.
        other.sourceList = (sourceList == null) ? null : new SourceList(sourceList);
        other.title = title;
        other.showTitle = showTitle;
        other.combineRuns = combineRuns;
    }

    /**
     * True if a plot drawn with other could keep its private data for these settings: same class,
     * equal source lists and the same grouping. Null gives false.
     */
    public boolean needsSamePrivateDataStructure(DrawingDetails other) {
        if (other == null || other.getClass() != getClass()) return false;
        if (sourceList == null ? other.sourceList != null
                : other.sourceList == null || !sourceList.equals(other.sourceList)) return false;
        return combineRuns == other.combineRuns;
    }

    /**
     * True if a plot drawn with other looks the same with these settings: the same structure,
     * title and title flag. Null gives false.
     */
    public boolean hasSameDrawingSpecs(DrawingDetails other) {
        if (!needsSamePrivateDataStructure(other)) return false;
        if (title == null ? other.title != null : !title.equals(other.title)) return false;
        return showTitle == other.showTitle;
    }

    /**
     * Adds the source groups of combineRuns for mbid, in map order: their titles to titles and
     * their Collections of DataLists to groups. 0: one group "All" (Collector.getDataLists);
     * 1: one per run set, titled by its key (getDataListsByRunSet); 2: one per run and sync DOM,
     * titled RunSet.createDataSetTitle(runSpecifier, syncMBID) (getDataListsBySource).
     */
    void getSourceGroups(Long mbid, List titles, List groups) {
        if (combineRuns == 1) {
            Map byRunSet = Collector.getDataListsByRunSet(sourceList, mbid);
            titles.addAll(byRunSet.keySet());
            groups.addAll(byRunSet.values());
        } else if (combineRuns == 2) {
            Iterator it = Collector.getDataListsBySource(sourceList, mbid).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                SourceList.Specifier s = (SourceList.Specifier) e.getKey();
                titles.add(RunSet.createDataSetTitle(s.runSpecifier, s.syncMBID));
                groups.add(e.getValue());
            }
        } else {
            titles.add("All");
            groups.add(Collector.getDataLists(sourceList, mbid));
        }
    }

    /** Set the title, as typed in the plot list; an open settings window shows it too. */
    public void setPlotTitle(String title) {
        this.title = title;
        if (editWindow != null) editWindow.showValues();
    }

    /**
     * Open the settings window, or bring the open one to the front. After a change is applied,
     * plotsUpdater redraws the plots and titleUpdater the plot list.
     */
    public void showEditWindow(Runnable plotsUpdater, Runnable titleUpdater) {
        if (editWindow != null) {
            editWindow.plotsUpdater = plotsUpdater;
            editWindow.titleUpdater = titleUpdater;
            if (editWindow.frame != null) editWindow.frame.toFront();
            return;
        }
        final DrawingDetailsWindow detailsWindow =
            new DrawingDetailsWindow(plotsUpdater, titleUpdater);
        editWindow = detailsWindow;
        // RunSetTree must be built on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                detailsWindow.createWindowAndGUI();
            }
        });
    }

    /** Close the settings window, if open, and stop its tree's thread. */
    public void disposeEditWindow() {
        if (editWindow == null) return;
        DrawingDetailsWindow window = editWindow;
        editWindow = null;
        window.dispose();
    }

    /**
     * The public, non-static, non-final int, double, boolean and String fields of this object,
     * superclass fields first, in declaration order.
     */
    ArrayList editableFields() {
        ArrayList classes = new ArrayList();
        for (Class c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            classes.add(0, c);
        }
        ArrayList fields = new ArrayList();
        for (int i = 0; i < classes.size(); i++) {
            Field[] declared = ((Class) classes.get(i)).getDeclaredFields();
            for (int j = 0; j < declared.length; j++) {
                Field f = declared[j];
                int m = f.getModifiers();
                Class t = f.getType();
                if (!Modifier.isPublic(m) || Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                if (t == int.class || t == double.class || t == boolean.class || t == String.class) {
                    // Plot types may declare their details class non-public.
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /**
     * Settings window: the source tree on the left, one labelled text field or check box per
     * editable field on the right, and Apply, OK and Close. A tree click applies the checked
     * sources at once; a check box click, Enter in a text field, Apply and OK apply everything
     * shown to the details.
     */
    class DrawingDetailsWindow {
        Runnable plotsUpdater;
        Runnable titleUpdater;
        JFrame frame;
        RunSetTree tree;
        ArrayList fields;
        /** Editor of each field: a JCheckBox for booleans, else a JTextField. */
        JComponent[] editors;
        JButton applyButton, okButton, closeButton;
        private boolean disposed = false;

        DrawingDetailsWindow(Runnable plotsUpdater, Runnable titleUpdater) {
            this.plotsUpdater = plotsUpdater;
            this.titleUpdater = titleUpdater;
        }

        void createWindowAndGUI() {
            // Closed before the queued creation ran: nothing to build.
            if (disposed) return;

            frame = new JFrame();
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    if (editWindow == DrawingDetailsWindow.this) disposeEditWindow();
                }
            });

            ActionListener applier = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    apply();
                }
            };

            // Data sources
            tree = new RunSetTree(new Runnable() {
                public void run() {
                    applySources();
                }
            });
            tree.setPreferredSize(new Dimension(250, 300));
            tree.setBorder(BorderFactory.createTitledBorder("Data sources"));

            // The plot type's own settings
            JPanel settingsPanel = new JPanel(new GridBagLayout());
            settingsPanel.setBorder(BorderFactory.createTitledBorder("Settings"));
            GridBagConstraints c = new GridBagConstraints();
            c.insets = new Insets(2, 4, 2, 4);
            c.anchor = GridBagConstraints.WEST;
            fields = editableFields();
            editors = new JComponent[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                Field f = (Field) fields.get(i);
                c.gridy = i;
                c.gridx = 0;
                c.weightx = 0;
                c.fill = GridBagConstraints.NONE;
                settingsPanel.add(new JLabel(f.getName()), c);
                if (f.getType() == boolean.class) {
                    JCheckBox checkBox = new JCheckBox();
                    checkBox.addActionListener(applier);
                    editors[i] = checkBox;
                } else {
                    JTextField textField = new JTextField(f.getType() == String.class ? 20 : 8);
                    textField.addActionListener(applier);
                    editors[i] = textField;
                }
                if (f.getName().equals("combineRuns")) {
                    editors[i].setToolTipText("0: all sources in one, 1: one per run set, 2: one per source");
                }
                c.gridx = 1;
                c.weightx = 1;
                c.fill = GridBagConstraints.HORIZONTAL;
                settingsPanel.add(editors[i], c);
            }
            // Keeps the rows at the top.
            c.gridy = fields.size();
            c.weighty = 1;
            settingsPanel.add(new JPanel(), c);

            applyButton = new JButton("Apply");
            applyButton.addActionListener(applier);
            okButton = new JButton("OK");
            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (apply()) disposeEditWindow();
                }
            });
            closeButton = new JButton("Close");
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    disposeEditWindow();
                }
            });
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.add(applyButton);
            buttonPanel.add(okButton);
            buttonPanel.add(closeButton);

            JPanel content = new JPanel(new BorderLayout());
            content.add(tree, BorderLayout.CENTER);
            content.add(settingsPanel, BorderLayout.EAST);
            content.add(buttonPanel, BorderLayout.SOUTH);
            frame.setContentPane(content);

            showValues();
            frame.pack();
            frame.setVisible(true);
        }

        /** Show the current settings in the window. */
        void showValues() {
            if (frame == null) return;
            frame.setTitle("Plot settings: " + title);
            SourceList shown = sourceList;
            if (shown == null) {
                shown = new SourceList();
                shown.clear();
            }
            tree.setCheckBoxes(shown);
            for (int i = 0; i < editors.length; i++) {
                Field f = (Field) fields.get(i);
                Object value = get(f);
                if (editors[i] instanceof JCheckBox) {
                    ((JCheckBox) editors[i]).setSelected(((Boolean) value).booleanValue());
                } else {
                    ((JTextField) editors[i]).setText(value == null ? "" : value.toString());
                }
            }
        }

        /**
         * Apply everything shown to the details and run the updaters. A bad number gives a
         * message, resets its field and applies nothing.
         *
         * @return false if a value was refused.
         */
        boolean apply() {
            Object[] values = new Object[editors.length];
            for (int i = 0; i < editors.length; i++) {
                Field f = (Field) fields.get(i);
                Class t = f.getType();
                if (t == boolean.class) {
                    values[i] = Boolean.valueOf(((JCheckBox) editors[i]).isSelected());
                    continue;
                }
                JTextField textField = (JTextField) editors[i];
                String text = textField.getText();
                if (t == String.class) {
                    values[i] = text;
                    continue;
                }
                try {
                    if (t == int.class) {
                        int n = Integer.parseInt(text.trim());
                        if (f.getName().equals("combineRuns") && (n < 0 || n > 2)) {
                            throw new NumberFormatException();
                        }
                        values[i] = new Integer(n);
                    } else {
                        double x = Double.parseDouble(text.trim());
                        if (Double.isNaN(x) || Double.isInfinite(x)) throw new NumberFormatException();
                        values[i] = new Double(x);
                    }
                } catch (NumberFormatException e) {
                    new ShowMessageDialog(frame, "Invalid value for " + f.getName() + ": \""
                        + text + "\"; will reset value.", "Error", JOptionPane.ERROR_MESSAGE);
                    Object old = get(f);
                    textField.setText(old.toString());
                    textField.requestFocus();
                    return false;
                }
            }

            for (int i = 0; i < editors.length; i++) {
                try {
                    ((Field) fields.get(i)).set(DrawingDetails.this, values[i]);
                } catch (IllegalAccessException e) {
                    throw new Error(e.getMessage());
                }
            }
            frame.setTitle("Plot settings: " + title);
            applySources();
            return true;
        }

        /**
         * Take the checked sources of the tree (called by the tree when its check boxes change)
         * and run the updaters.
         */
        void applySources() {
            SourceList newList = tree.getSourceList();
            if (sourceList != null) newList.ignoreSync = sourceList.ignoreSync;
            sourceList = newList;
            plotsUpdater.run();
            titleUpdater.run();
        }

        private Object get(Field f) {
            try {
                return f.get(DrawingDetails.this);
            } catch (IllegalAccessException e) {
                throw new Error(e.getMessage());
            }
        }

        /** Close the window and end the tree's thread. */
        void dispose() {
            disposed = true;
            if (tree != null) tree.abort();
            if (frame != null) frame.dispose();
        }
    }
}
