package icecube.display;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Folder chooser for exports, with the file format, a base name, the DOM identifiers that prefix
 * the file names and "separate by DOM" beside the folder list.
 */
class ExportChooser extends JFileChooser {

    private static final String[] formats = {"pdf", "ps", "eps", "gif", "png", "txt"};

    private JTextField baseNameField = new JTextField(12);
    private JComboBox formatComboBox = new JComboBox(formats);
    private JCheckBox mbidCheckBox = new JCheckBox("MBID");
    private JCheckBox domIDCheckBox = new JCheckBox("DOM ID");
    private JCheckBox nicknameCheckBox = new JCheckBox("Nickname");
    private JCheckBox positionCheckBox = new JCheckBox("Position");
    private JCheckBox separateByDOMCheckBox = new JCheckBox("Separate by DOM");

    public ExportChooser(File directory) {
        super(directory);
        setFileSelectionMode(DIRECTORIES_ONLY);
        setDialogTitle("Export to folder");

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 6, 2, 2);
        panel.add(new JLabel("Base name"), c);
        panel.add(baseNameField, c);
        panel.add(new JLabel("Format"), c);
        panel.add(formatComboBox, c);
        panel.add(separateByDOMCheckBox, c);

        JPanel prefixPanel = new JPanel(new GridBagLayout());
        prefixPanel.setBorder(BorderFactory.createTitledBorder("DOM prefix"));
        prefixPanel.setToolTipText("Identifiers starting each file name when separating by DOM");
        GridBagConstraints pc = new GridBagConstraints();
        pc.gridx = 0;
        pc.anchor = GridBagConstraints.WEST;
        prefixPanel.add(mbidCheckBox, pc);
        prefixPanel.add(domIDCheckBox, pc);
        prefixPanel.add(nicknameCheckBox, pc);
        prefixPanel.add(positionCheckBox, pc);
        panel.add(prefixPanel, c);
        setAccessory(panel);
    }

    /** Choose the identifiers that getPrefix puts in front of each DOM's file names. */
    public void setPrefixOptions(boolean mbid, boolean domID, boolean nickname, boolean position) {
        mbidCheckBox.setSelected(mbid);
        domIDCheckBox.setSelected(domID);
        nicknameCheckBox.setSelected(nickname);
        positionCheckBox.setSelected(position);
    }

    public void setBaseName(String baseName) {
        baseNameField.setText(baseName);
    }

    public String getBaseName() {
        return baseNameField.getText().trim();
    }

    /** The chosen file format: pdf, ps, eps, gif, png or txt, without the dot. */
    public String getFormat() {
        return (String) formatComboBox.getSelectedItem();
    }

    public void setSeparateByDOMFlag(boolean separateByDOM) {
        separateByDOMCheckBox.setSelected(separateByDOM);
    }

    public boolean getSeparateByDOMFlag() {
        return separateByDOMCheckBox.isSelected();
    }

    /**
     * The chosen identifiers of a DOM joined by "-", in the order MBID, DOM ID, nickname,
     * position, with characters unfit for file names made "_". Unknown identifiers are left out;
     * if none of the chosen ones is known the MBID is used, so DOMs never share a name. "" if no
     * identifier is chosen.
     */
    public String getPrefix(Long mbid, DOMNames domNames) {
        ArrayList parts = new ArrayList();
        if (mbidCheckBox.isSelected()) parts.add(DOMNames.longToString(mbid));
        if (domNames != null) {
            if (domIDCheckBox.isSelected()) parts.add(domNames.domID(mbid));
            if (nicknameCheckBox.isSelected()) parts.add(domNames.nickname(mbid));
            if (positionCheckBox.isSelected()) parts.add(domNames.position(mbid));
        }
        StringBuffer prefix = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            String part = (String) parts.get(i);
            if (part == null || part.equals("")) continue;
            if (prefix.length() > 0) prefix.append('-');
            prefix.append(part);
        }
        if (prefix.length() == 0 && (domIDCheckBox.isSelected()
                || nicknameCheckBox.isSelected() || positionCheckBox.isSelected())) {
            prefix.append(DOMNames.longToString(mbid));
        }
        return prefix.toString().replaceAll("[^A-Za-z0-9._+-]", "_");
    }
}
