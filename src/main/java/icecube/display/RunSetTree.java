package icecube.display;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Scrolling file browser containing tree of run sets and runs.
 *
 * The invisible root node contains one or more nodes,
 * one for each run set. Each of those may contain one
 * or more nodes, one for each run in that set.
 * Each run node may contain one or more nodes, one for
 * each sync DOM.
 *
 * The checked items in the tree are consistent with the source list, which
 * determines which data the various displayers are showing.
 */
public class RunSetTree extends JPanel implements TreeSelectionListener, Runnable {
    /** Contains the components that make up the file browser. */
    private JTree tree;

    /** Contains entire tree data structure. */
    private DefaultTreeModel treeModel;

    /** Handles specifications to and from the tree and displayer. */
    private SourceList specifierFactory = new SourceList();

    /** Invisible top level of tree */
    private RunSetTreeNode rootNode;

    /** Small font for tree nodes. */
    private Font smallFont = new JTextField().getFont().deriveFont(10f);

    /** Set true until the tree has a run set */
    private boolean firstRunSet = true;

    /** Enabled display of sync boards in the tree */
    private boolean showSyncBoards = true;

    /** Thread to periodically fill the tree */
    private Thread treeThread = null;
    private boolean abortFlag = false;

    /** Runnable that gets fired when source list changes. */
    private Runnable sourceListChangeHandler = null;

    /**
     * Construct the run set file browser.
     *
     * @param sourceListChangeHandler Code that the tree fires when
     * it changes the source list.
     */
    public RunSetTree(Runnable sourceListChangeHandler) {
		this.sourceListChangeHandler = sourceListChangeHandler;
        createWindowAndGUI();

        // periodically refresh the nodes in the tree
        treeThread = new Thread(this, "RunSetTree");
        // The thread starts only after the GUI exists, because run() uses treeModel and rootNode.
        treeThread.start();
    }

    /**
     * Create all the GUI components and put them together.
     */
    private void createWindowAndGUI() {

        //Create the main panel.
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        //Check just to be on the safe side.
        if (!EventQueue.isDispatchThread()) {
            // Every Swing component here, and the first fillTree, must be created on the event
            // dispatch thread, so the constructor must be called there.
            throw new Error("Not event dispatch thread.");
        }

        // create the root component of the tree
        rootNode = new RunSetTreeNode(this, "All data windows", null);

        // create the tree, but keep the root from showing anything
        tree = new JTree(rootNode);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        // don't allow the tree to take the keyboard focus
        tree.setFocusable(false);

        // describe the initial tree contents
        treeModel = (DefaultTreeModel)tree.getModel();
        // treeModel must be assigned before this call, since fillTree inserts through it. No
        // listener or renderer is installed yet, so nothing reacts to these inserts.
        fillTree();

        // single selection mode
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // Large number keeps clicks from expanding or collapsing nodes.
        tree.setToggleClickCount(1000);

        // initialize the tree to be fully expanded
        expandAll(true);

        // listen for clicks in the tree
        tree.addTreeSelectionListener(this);

        // custom renderer draws the checkboxes
        DashedCheckBox dashedCheckBox = new DashedCheckBox(this);
        dashedCheckBox.setFont(smallFont);
        // The shared renderer takes the tree's background so unselected rows blend in.
        dashedCheckBox.setBackground(tree.getBackground());
        tree.setCellRenderer(dashedCheckBox);

        // scroll pane gets the tree scroll bars
        JScrollPane treeView = new JScrollPane(tree);

        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // BOTH with weights of 1 lets the scroll pane take all the panel's space.
        add(treeView, c);
    }

    /**
     * Create any missing nodes in the tree.
     */
    private void fillTree() {

	// iterate over active RunSets indicated by DOMDisplay
	Iterator it = DOMDisplay.runSets.iterator();
	// Runs on the event dispatch thread, at construction and from run(). Existing nodes are found
	// by specifier, so repeated passes add no duplicates, and only changed titles are rewritten
	// and repainted.
	while (it.hasNext()) {
	    RunSet runSet = (RunSet)it.next();

	    // check for run set node existing already
	    String text = runSet.frame.getTitle();
	    // Null run and MBID make a run-set-level specifier. specifierFactory keeps ignoreSync
	    // false, so newSpecifier never throws here.
	    SourceList.Specifier specifier = specifierFactory
		.newSpecifier(runSet, null, null);
	    // Linear search of all three levels on every lookup.
	    RunSetTreeNode runSetNode = find(specifier);
	    if (runSetNode == null) {
		runSetNode = new RunSetTreeNode(this, text, specifier);
		treeModel.insertNodeInto(runSetNode, rootNode,
						 rootNode.getChildCount());
	    } else {
		if (!text.equals(runSetNode.text)) {
		    runSetNode.text = text;
		    treeModel.nodeChanged(runSetNode);
		}
	    }

	    // fill runs into the run set node
	    fillRunSetNode(runSet, runSetNode);
	}
    }

    /**
     * Fill individual run nodes for an added run set.
     *
     * @param runSet RunSet whose nodes should be added to tree.
     * @param runSetNode Parent of the run set nodes.
     */
    private void fillRunSetNode(RunSet runSet, RunSetTreeNode runSetNode) {

	// iterate across all the runs in the run set
	Iterator runSpecifierIterator = runSet.runSpecifierList.iterator();
	while (runSpecifierIterator.hasNext()) {
	    RunSet.RunSpecifier runSpecifier =
		(RunSet.RunSpecifier)runSpecifierIterator.next();
	    String text = runSpecifier.runName;

	    // check for run node existing already
	    SourceList.Specifier specifier = specifierFactory
		.newSpecifier(runSet, runSpecifier, null);
	    RunSetTreeNode runSpecifierNode = find(specifier);
	    if (runSpecifierNode == null) {
		runSpecifierNode = new RunSetTreeNode(this, text, specifier);
		// A run added under a checked run set starts checked, so the set stays fully checked.
		if (runSetNode.isChecked) {
		    runSpecifierNode.isChecked = true;
		}
		treeModel.insertNodeInto(runSpecifierNode, runSetNode,
						 runSetNode.getChildCount());
	    } else {
		if (!text.equals(runSpecifierNode.text)) {
		    runSpecifierNode.text = text;
		    treeModel.nodeChanged(runSpecifierNode);
		}
	    }

	    // fill sync board nodes into the run node
	    Iterator syncMBIDIterator = runSpecifier.syncMBIDs.iterator();
	    while (syncMBIDIterator.hasNext()) {
		Long syncMBID = (Long)syncMBIDIterator.next();
		// Skips reference sync boards, MBID 0, and all sync boards while showSyncBoards is false.
		// Sync nodes already present stay.
		if (ReferenceBoards.isSyncBoard(syncMBID.longValue()) ||
		    syncMBID.longValue() == 0 ||
		    !showSyncBoards) {
		    continue;
		}

		// check for sync MBID node existing already
		specifier = specifierFactory
			      .newSpecifier(runSet,runSpecifier,syncMBID);
		RunSetTreeNode syncMBIDNode = find(specifier);
		// Only new sync nodes get a label; unlike run set and run nodes, an existing sync node's
		// text is never refreshed.
		if (syncMBIDNode == null) {
		    text = null;
		    if (Displayer.domNames != null) {

			// try for string position
			text = Displayer.domNames.position(syncMBID);
			if (text == null) {

			    // or try for hex DOM ID
			    text = Displayer.domNames.domID(syncMBID);
			}

			// if the position or DOM ID is known, add the nickname
			if (text != null) {
			    // The nickname is added only after a position or DOM ID was found, giving
			    // "position-nickname"; when both lookups fail, the nickname is not used.
			    String nickname = Displayer.domNames.nickname(syncMBID);
			    if (nickname != null) {
				text += "-" + nickname;
			    }
			}
		    }

		    // fall back on just the MBID if name lookups failed
		    if (text == null) {
			text = DOMNames.longToString(syncMBID);
		    }
		    // Every sync label ends in " flashing", e.g. "<ID>-<nickname> flashing".
		    text += " flashing";

		    syncMBIDNode = new RunSetTreeNode(this, text, specifier);
		    // A new sync node inherits its run's check for the same reason.
		    if (runSpecifierNode.isChecked) {
			syncMBIDNode.isChecked = true;
		    }
		    treeModel.insertNodeInto(syncMBIDNode, runSpecifierNode,
						 runSpecifierNode.getChildCount());
		}
	    }
	}
    }

    /**
     * Update the tree to match a given source list.
     *
     * @param sourceList Source list containing all the data sources that
     * the user has checked in the tree.
     */
    public void setCheckBoxes(SourceList sourceList) {

    	// adjust ignoreSync if requested by the source list
    	showSyncBoards = !sourceList.ignoreSync;

        // Add new run sets and runs just in case
        // (adds some nodes even if disabled)
        Iterator it = sourceList.iterator();
        // First pass. Run sets named in the list get nodes even if not in DOMDisplay.runSets, so
        // their checks can be shown; removeDeadNodes drops such a node later only if nothing in it
        // is checked.
        while (it.hasNext()) {
            SourceList.Specifier specifier = (SourceList.Specifier)it.next();

            // check for run set node existing already
            boolean runSetFound = false;
            Enumeration enumeration = rootNode.children();
            while (enumeration.hasMoreElements()) {
                RunSetTreeNode runSetNode = (RunSetTreeNode)enumeration.nextElement();
                if (runSetNode.specifier.runSet.equals(specifier.runSet)) {
                    runSetFound = true;
                }
            }

            // create this run set if it doesn't exist already
            if (!runSetFound) {
                RunSet runSet = specifier.runSet;
                String text = runSet.frame.getTitle();
                SourceList.Specifier newSpecifier = specifierFactory
                    .newSpecifier(runSet, null, null);
                RunSetTreeNode newRunSetNode = new RunSetTreeNode(this, text, newSpecifier);
                treeModel.insertNodeInto(newRunSetNode, rootNode,
                                         rootNode.getChildCount());

                // fill runs into the new run set node
                fillRunSetNode(runSet, newRunSetNode);
            }
        }

        // walk down running list
        Enumeration enumeration = rootNode.children();
        // Second pass. A run set in the list checks its whole subtree through setChecked.
        // Otherwise it is first unchecked, which clears all its descendants, and then single runs
        // or sync nodes are checked again; childChanged(true) leaves the ancestors unchecked.
        while (enumeration.hasMoreElements()) {

            // get this run set node
            RunSetTreeNode runSetNode = (RunSetTreeNode)enumeration.nextElement();

            // check box runSet and descendents if warranted
            if (sourceList.contains(runSetNode.specifier)) {
                // Descendants were already checked by setChecked, so they are not visited.
                runSetNode.setChecked(true);
                continue;
            }

            // no box, make sure descendents know
            runSetNode.setChecked(false);

            Enumeration enumeration2 = runSetNode.children();
            while (enumeration2.hasMoreElements()) {

                // get this run node
                RunSetTreeNode runSpecifierNode = (RunSetTreeNode)enumeration2.nextElement();

                // check box run and descendents if warranted
                if (sourceList.contains(runSpecifierNode.specifier)) {
                    runSpecifierNode.setChecked(true);
                    continue;
                }

                // no box, make sure descendents know
                runSpecifierNode.setChecked(false);

                // iterate across all the sync boards in the run
                Enumeration enumeration3 = runSpecifierNode.children();
                while (enumeration3.hasMoreElements()) {

                    // get this sync board node
                    RunSetTreeNode syncMBIDNode = (RunSetTreeNode)enumeration3.nextElement();

                    // check box sync board if warranted
                    syncMBIDNode.setChecked(sourceList
                                                .contains(syncMBIDNode.specifier));
                }
            }
        }
    }

    /**
     * Find a node in the index by its specifier.
     *
     * @param specifier The specifier that contains the search parameters.
     * @return Matching specifier or null if none found.
     */
    private RunSetTreeNode find(SourceList.Specifier specifier) {

        // iterate across the running list
        Enumeration enumeration = rootNode.children();
        while (enumeration.hasMoreElements()) {

            // check this run set node for a match
            RunSetTreeNode runSetNode = (RunSetTreeNode)enumeration.nextElement();
            // The root is never compared, only its children; specifier equality treats null fields
            // as matching only null, so a run-set-level specifier finds only a run set node.
            if (runSetNode.specifier.equals(specifier)) {
                return runSetNode;
            }

            // iterate across all the runs in the run set
            Enumeration enumeration2 = runSetNode.children();
            while (enumeration2.hasMoreElements()) {

                // check this run node for a match
                RunSetTreeNode specifierNode = (RunSetTreeNode)enumeration2.nextElement();
                if (specifierNode.specifier.equals(specifier)) {
                    return specifierNode;
                }

                // iterate across all the sync boards in the run
                Enumeration enumeration3 = specifierNode.children();
                while (enumeration3.hasMoreElements()) {

                    // check this sync board node for a match
                    RunSetTreeNode syncMBIDNode = (RunSetTreeNode)enumeration3.nextElement();
                    if (syncMBIDNode.specifier.equals(specifier)) {
                        return syncMBIDNode;
                    }
                }
            }
        }

        // no match
        return null;
    }

    /**
     * Delete nodes that are no longer used from the tree.
     * Run set nodes are only removed if nothing in them is checked;
     * removing checked run nodes fires the source list change handler.
     */
    private void removeDeadNodes() {

        // find dead nodes
        ArrayList deadNodeList = new ArrayList();
        boolean checkedNodesRemoved = false;
        Enumeration enumeration = rootNode.children();
        while (enumeration.hasMoreElements()) {

            // iterate across the run set
            RunSetTreeNode runSetNode = (RunSetTreeNode)enumeration.nextElement();
            SourceList.Specifier specifier = runSetNode.specifier;
            // A run set that is no longer active stays while anything in it is checked, so the
            // user's choice is not dropped silently. Sync nodes are never removed here.
            if (!DOMDisplay.runSets.contains(specifier.runSet)
                    && !runSetNode.scanForCheckedDescendents()) {
                deadNodeList.add(runSetNode);
                continue;
            }

            // iterate across all the runs in the run set
            Enumeration enumeration2 = runSetNode.children();
            while (enumeration2.hasMoreElements()) {
                RunSetTreeNode specifierNode = (RunSetTreeNode)enumeration2.nextElement();
                SourceList.Specifier specifier2 = specifierNode.specifier;
                RunSet runSet2 = specifier2.runSet;
                // A run that has left its run set is removed even if it is checked; the handler is
                // then told, because the source list shrinks.
                if (!runSet2.runSpecifierList.contains(specifier2.runSpecifier)) {
                    deadNodeList.add(specifierNode);
                    if (specifierNode.scanForCheckedDescendents()) {
                        checkedNodesRemoved = true;
                    }
                }
            }
        }

        // change tree to not include dead nodes
        Iterator it = deadNodeList.iterator();
        while (it.hasNext()) {
            RunSetTreeNode node = (RunSetTreeNode)it.next();
            treeModel.removeNodeFromParent(node);
        }

        // report if any checked nodes were removed
        if (checkedNodesRemoved) {
            // Called on the event dispatch thread after the nodes are gone, so a rebuilt source
            // list no longer holds them.
            sourceListChangeHandler.run();
        }
    }

    /**
     * Get a SourceList describing all the data currently selected
     * in the tree.
     *
     * @return SourceList containing all the data selected.
     */
    public SourceList getSourceList() {

    	// make new source list
    	// for each selected source, determine whether to include some
    	// or all of its descendents based on what is checked

        SourceList sourceList = new SourceList();
        // The no-argument constructor already adds the first active run set, so the list must be
        // emptied before it can mirror the tree.
        sourceList.clear();

        // walk down running list
        Enumeration enumeration = rootNode.children();
        while (enumeration.hasMoreElements()) {

            // include this run set in the source list if checked
            RunSetTreeNode runSetNode = (RunSetTreeNode)enumeration.nextElement();
            // A checked node is added alone and its descendants are implied. For example, a
            // checked run set with three runs yields one specifier, not four.
            if (runSetNode.isChecked) {
                sourceList.add(runSetNode.specifier);
                continue;
            }

            Enumeration enumeration2 = runSetNode.children();
            while (enumeration2.hasMoreElements()) {

                // include this run in the source list if checked
                RunSetTreeNode specifierNode = (RunSetTreeNode)enumeration2.nextElement();
                if (specifierNode.isChecked) {
                    sourceList.add(specifierNode.specifier);
                    continue;
                }

                // iterate across all the sync boards in the run
                Enumeration enumeration3 = specifierNode.children();
                while (enumeration3.hasMoreElements()) {

                    // include this sync board in the source list if checked
                    RunSetTreeNode syncMBIDNode = (RunSetTreeNode)enumeration3.nextElement();
                    if (syncMBIDNode.isChecked) {
                        sourceList.add(syncMBIDNode.specifier);
                    }
                }
            }
        }

        return sourceList;
    }

    /**
     * Single node in the tree holding its text, check state and data specifier.
     */
    private static class RunSetTreeNode extends DefaultMutableTreeNode {
        /** Status of the check box. */
        boolean isChecked;

        /** Text for this node. */
        String text;

        /** Specifies the data associated with this node. */
        SourceList.Specifier specifier;

        /**
         * Used only to reach the tree model for repaint notices.
         */
        private final RunSetTree owner;

        /**
         * Construct an unchecked tree node.
         *
         * @param owner The tree that holds this node.
         * @param text The text to show in the node.
         * @param specifier The data associated with this node.
         */
        public RunSetTreeNode(RunSetTree owner, String text,
                              SourceList.Specifier specifier) {
        	this.owner = owner;
            isChecked = false;
            this.text = text;
            this.specifier = specifier;
        }

        /**
         * Check this node and all descendants for checked descendants.
         * (This is done to see whether a dash should be displayed)
         *
         * @return True if there are any checked descendents.
         */
        public boolean scanForCheckedDescendents() {

            // Counts this node itself, not just its descendants.
            if (isChecked) {
                return true;
            }

            int nChildren = getChildCount();
            for (int i = 0; i < nChildren; i++) {
                if (((RunSetTreeNode)getChildAt(i)).scanForCheckedDescendents()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Set the value of the checkbox and propagate the value
         * to descendant and ancestor nodes.
         *
         * @param value New value for this node.
         */
        public void setChecked(boolean value) {
            isChecked = value;
            // The model may still be null while the tree is being built; the check state is set
            // either way.
            if (owner.treeModel != null) {
                owner.treeModel.nodeChanged(this);
            }

            // inherit the value of parent down to children
            int nChildren = getChildCount();
            for (int i = 0; i < nChildren; i++) {
                ((RunSetTreeNode)getChildAt(i)).parentChanged(isChecked);
            }

            // parent too
            RunSetTreeNode parent = (RunSetTreeNode)getParent();
            // Unchecking reaches every ancestor; checking never checks them.
            if (parent != null) {
                parent.childChanged(isChecked);
            }
        }

        /**
         *  Parent changed to the given value, so set the same value for this node.
         *
         * @param parentChecked And the parent's value to get from.
         */
        public void parentChanged(boolean parentChecked) {
            isChecked = parentChecked;
            if (owner.treeModel != null) {
                owner.treeModel.nodeChanged(this);
            }

            int nChildren = getChildCount();
            for (int i = 0; i < nChildren; i++) {
                ((RunSetTreeNode)getChildAt(i)).parentChanged(isChecked);
            }
        }

        /**
         * A child changed to the given value; an unchecked child
         * unchecks this node and its ancestors.
         *
         * @param childChecked The value to use to update this node.
         */
        public void childChanged(boolean childChecked) {
            // Checking a child never checks its parent, even when every sibling ends up checked;
            // the parent stays unchecked and is drawn with a dash instead.
            if (childChecked == false) {
                isChecked = false;
            }

            // parent too
            RunSetTreeNode parent = (RunSetTreeNode)getParent();
            // Propagates up to the hidden root, whose own state is not read.
            if (parent != null) {
                parent.childChanged(isChecked);
            }

            // update this node in the tree
            if (owner.treeModel != null) {
                owner.treeModel.nodeChanged(this);
            }
        }
    }

    /**
     * Check box to display in the tree.
     *
     * This class relies on the RunSetTreeNode class
     * to store the text and state for each tree node.
     */
    private static class DashedCheckBox extends JCheckBox implements TreeCellRenderer {

        /** True if this tree node has at least one checked descendent. */
        private boolean hasCheckedDescendents;

        private final RunSetTree owner;

        private DashedCheckBox(RunSetTree owner) {
        	this.owner = owner;
        }

        /**
         * Obtain an instance of this class for a tree node.
         *
         * @param tree The tree to get the node from.
         * @param value The tree node.
         * @param selected Whether the node is selected.
         * @param expanded Whether the node is expanded.
         * @param leaf Whether the node is a leaf.
         * @param row Index of this row in the tree.
         * @param hasFocus Whether the node has focus.
         * @return This object (DashedCheckBox) with the appropriate characteristics.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value,
                boolean selected, boolean expanded, boolean leaf, int row,
                boolean hasFocus) {

            // One renderer instance draws every row, so text, check state and the dash flag are
            // reset on each call; paint reads hasCheckedDescendents from the last call. Any other
            // value type keeps the previous row's state.
            if (value instanceof RunSetTreeNode) {
                RunSetTreeNode node = (RunSetTreeNode)value;
                setText(node.text);
                setSelected(node.isChecked);
                // Scans the whole subtree of the node each time a row is rendered.
                hasCheckedDescendents = node.scanForCheckedDescendents();
            }

            return this;
        }

        /**
         * Draw this node in the tree.
         *
         * This differs from a normal checkbox by the fact that if it is
         * not checked, but some descendant is, it draws a mid-level dash
         * instead of being empty.
         */
        public void paint(Graphics g) {

        	// draw as normal when it's checked or doesn't have checked children
            super.paint(g);
            // The dash is drawn only over an unchecked box that has some checked descendant.
            if (isSelected() || !hasCheckedDescendents) {
            	return;
            }

            // draw dash to indicate checked child node
            Dimension d = getSize();
            int h = d.height;
            // Dash 7 pixels wide and 2 high at fixed x 7, mid height; with a row height of 20 it
            // starts at y 10.
            g.fillRect(7, h / 2, 7, 2);
        }
    }

    /**
     * Respond to user mouse click in the tree.
     */
    public void valueChanged(final TreeSelectionEvent e) {

        // find selected node and quit if nothing is selected
        RunSetTreeNode node = (RunSetTreeNode)tree.getLastSelectedPathComponent();
        // clearSelection below fires this listener again with an empty selection, which ends here.
        // Clearing the selection also lets a second click on the same node toggle it back.
        if (node == null) {
            return;
        }

        // reverse the status of the checkbox
        node.setChecked(!node.isChecked);

        // clear the selection
        tree.clearSelection();

        // notify of source list change caused by tree click
        sourceListChangeHandler.run();
    }

    /**
     * Expand or collapse all nodes in the tree.
     *
     * @param expand True to expand, false to collapse.
     */
    private void expandAll(boolean expand) {

    	TreeNode root = (TreeNode)tree.getModel().getRoot();
        expandAll(new TreePath(root), expand);
    }

    /**
     * Expand or collapse all descendent nodes in the tree.
     *
     * @param parent The parent node to start from.
     * @param expand True to expand, false to collapse.
     */
    private void expandAll(TreePath parent, boolean expand) {

        // Traverse nodes to get children
        TreeNode node = (TreeNode)parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode)e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(path, expand);
            }
        }

        // Expansion or collapse must be done bottom up,
        // then we get a correctly expanded tree,
        // if we start from top down, only the first level is expanded.
        if (expand) {
            tree.expandPath(parent);
        } else {
            tree.collapsePath(parent);
        }
    }

    /**
     * Periodically update tree structure to match data in running list.
     */
    public void run() {

    	// Checked once per cycle, so an abort takes effect after the current refresh pass.
    	while (!abortFlag) {

    		// add/remove nodes to match running list
    		try {
    			// invokeAndWait makes the tree changes on the event dispatch thread and blocks
    			// this loop until they finish. Any exception, including interruption, is dropped
    			// so the refresh keeps going.
    			SwingUtilities.invokeAndWait(new Runnable() {
    				public void run() {
    					removeDeadNodes();
    					fillTree();
    				}
    			});
    		} catch (Exception e) {
    		}

    		// wait for adjustment intervals or abort
    		synchronized (this) {
    			try {
    				notifyAll();
    				// Refresh interval of 2000 ms; abort's notifyAll ends the wait early, and
    				// abortFlag is tested again before the next pass.
    				wait(2000);
    			} catch (InterruptedException e) {
    			}
    		}
    	}
    }

    /**
     * Stop current run method quickly.
     */
    public synchronized void abort() {

    	abortFlag = true;
		notifyAll();
    }
}
