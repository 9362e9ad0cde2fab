package icecube.display;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A single menu bar used for all frames in this program.
 */

class DOMDisplayMenuBar extends JMenuBar
{
  // the Window menu
  JMenu windowMenu;

  // top level frame
  JFrame frame;

  // display window
  private DisplayWindow displayWindow;

  /**
   * The only constructor.
   */

  public DOMDisplayMenuBar(DisplayWindow displayWindow)
  {
    this.displayWindow=displayWindow;
    // The frame is captured once, and Hide and Rename always act on it.
    frame=displayWindow.getFrame();

    // create the Window menu
    windowMenu=new JMenu("Window");
    add(windowMenu);
    JMenu newWindowSubMenu=new JMenu("New");
    windowMenu.add(newWindowSubMenu);
    JMenuItem newRunSetItem=new JMenuItem("Run Set");
    newWindowSubMenu.add(newRunSetItem);
    newRunSetItem.addActionListener(newRunSetHandler);
    JMenuItem newSummaryDisplayItem=new JMenuItem("Summary Display");
    newWindowSubMenu.add(newSummaryDisplayItem);
    newSummaryDisplayItem.addActionListener(newSummaryDisplayHandler);
    JMenuItem newDOMByDOMDisplayItem=new JMenuItem("DOM by DOM Display");
    newWindowSubMenu.add(newDOMByDOMDisplayItem);
    newDOMByDOMDisplayItem.addActionListener(newDOMByDOMDisplayHandler);
    JMenuItem hideWindowItem=new JMenuItem("Hide");
    windowMenu.add(hideWindowItem);
    hideWindowItem.addActionListener(hideWindowHandler);
    JMenuItem renameWindowItem=new JMenuItem("Rename");
    windowMenu.add(renameWindowItem);
    renameWindowItem.addActionListener(renameWindowHandler);
    JMenuItem quitItem=new JMenuItem("Quit");
    windowMenu.add(quitItem);
    quitItem.addActionListener(quitHandler);

    //  A listener is added to the Window menu to make it show the window
    // list when it is activated.
    windowMenu.addMenuListener(menuListener);
  }

  /**
   * This listener handles the dynamic nature of the Window menu.
   */

  private MenuListener menuListener=new MenuListener()
  {
    // Records the count of fixed items each time the menu opens, so menuDeselected removes exactly
    // what menuSelected added, including the separator.
    private int nItems;

    public void menuSelected(MenuEvent e)
    {
      // save number of static items
      nItems=windowMenu.getMenuComponentCount();

      // add separator before window list
      windowMenu.addSeparator();

      // now add all remaining windows to the menu
      DOMDisplay.listCurrentWindows(windowMenu);
    }

    public void menuCanceled(MenuEvent e)
    {
    }

    public void menuDeselected(MenuEvent e)
    {
      // remove dynamically added items
      int nItemsNow=windowMenu.getMenuComponentCount();
      // The count is taken once before the loop, and each removal shifts later items down, so the
      // same index is removed each time. For example, 4 fixed items plus a separator and 3 windows
      // gives 8, and index 4 is removed four times.
      for(int i=0; i<nItemsNow-nItems; i++)
        windowMenu.remove(nItems);
    }
  };

  /**
   * Listener for starting a new run set.
   */

  private ActionListener newRunSetHandler=new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      // The suggested name carries the next counter value. After startup creates the first run
      // set, the counter is 2, so the default is "DOMDisplay Run List 2".
      String title=JOptionPane.showInputDialog(frame,
         "Window name:", DOMDisplay.runSetDefaultWindowTitle+" "+
	 DOMDisplay.nextRunSetNumber);
      // Cancelling either this dialog or the duplicate prompt creates no window.
      if(title==null) return;
      title=DOMDisplay.checkForDuplicateTitle(frame, title);
      if(title==null) return;
      DOMDisplay.addRunSet(title);
    }
  };

  /**
   * Listener for starting a new summary display.
   */

  private ActionListener newSummaryDisplayHandler=new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      String title=JOptionPane.showInputDialog(frame,
        "Window name:", DOMDisplay.summaryDisplayDefaultWindowTitle+
	" "+DOMDisplay.nextSummaryDisplayNumber);
      if(title==null) return;
      title=DOMDisplay.checkForDuplicateTitle(frame, title);
      if(title==null) return;
      DOMDisplay.addSummaryDisplay(title);
    }
  };

  /**
   * Listener for starting a new DOM by DOM display.
   */

  private ActionListener newDOMByDOMDisplayHandler=new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      String title=JOptionPane.showInputDialog(frame,
        "Window name:", DOMDisplay.domByDOMDisplayDefaultWindowTitle+" "+
	DOMDisplay.nextDOMByDOMDisplayNumber);
      if(title==null) return;
      title=DOMDisplay.checkForDuplicateTitle(frame, title);
      if(title==null) return;
      DOMDisplay.addDOMByDOMDisplay(title);
    }
  };

  /**
   * Listener to hide this window.
   */

  private ActionListener hideWindowHandler=new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      // The count includes this frame, so hiding is refused when it is the only visible window.
      // This keeps one menu bar reachable.
      if(DOMDisplay.nWindowsShowing()<=1)
      {
        JOptionPane.showMessageDialog(frame,
          "Last window cannot be hidden!",
          "Error", JOptionPane.ERROR_MESSAGE);
	return;
      }

      frame.hide();
    }
  };

  /**
   * Listener to rename this window.
   */

  private ActionListener renameWindowHandler=new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      String title=JOptionPane.showInputDialog(frame,
        "New window name:", frame.getTitle());
      if(title==null) return;
      title=DOMDisplay.checkForDuplicateTitle(frame, title);
      if(title==null) return;
      // The title is set first, and displayWindow is notified afterwards.
      frame.setTitle(title);
      displayWindow.windowRenamed();
    }
  };

  /**
   * Listener for quit requests.
   */

  private ActionListener quitHandler=new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      // Exits at once with no confirmation and without removing any windows.
      System.exit(0);
    }
  };
}
