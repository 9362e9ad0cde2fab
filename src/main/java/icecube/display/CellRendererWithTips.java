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
		// Only String values set the tool tip; other values leave the current tip as it is.
		if(value instanceof String)
			setToolTipText((String)value);
		super.setValue(value);
	}
}
