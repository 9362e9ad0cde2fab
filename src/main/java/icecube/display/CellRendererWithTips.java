package icecube.display;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * A tableCellRenderer that displays a tool tip consisting of the cell contents.
 * It is especially useful if the column is too narrow
 */
public class CellRendererWithTips extends DefaultTableCellRenderer
{
	/**
	 * Set the cell value.
	 * String values are also used as the tool tip text.
	 *
	 * @param value value to be rendered
	 */
	public void setValue(Object value)
	{
		// Only String values give a tool tip; other values clear the one of the previous cell.
		setToolTipText(value instanceof String ? (String)value : null);
		super.setValue(value);
	}
}
