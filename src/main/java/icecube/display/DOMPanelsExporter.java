package icecube.display;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.MultiPageDocument;
import org.freehep.graphicsio.gif.GIFExportFileType;
import org.freehep.graphicsio.pdf.PDFGraphics2D;
import org.freehep.graphicsio.png.PNGExportFileType;
import org.freehep.graphicsio.ps.EPSExportFileType;
import org.freehep.graphicsio.ps.PSGraphics2D;
import org.freehep.util.export.ExportFileType;

class DOMPanelsExporter {

    public static void export (JFrame frame, Container allPagesPanel) {

	Component[] pages = allPagesPanel.getComponents();
	if (pages.length == 0) {
	    new ShowMessageDialog(frame, "No graphics to export.", 
				  "Error", JOptionPane.ERROR_MESSAGE);
	    return;
	}
	// Every page is assumed to be the size of the first one. The PDF and PS documents below use
	// this one size for all their pages.
	Dimension pageSize = pages[0].getSize(new Dimension());

	File exportDirectory = Displayer.exportChooser.getSelectedFile();
	String fileroot = Displayer.exportChooser.getBaseName();
	String fileext = Displayer.exportChooser.getFormat();
	
	if (fileext.equals("txt")) {
	    new ShowMessageDialog(frame, 
				  "Sorry, 'txt' output format is not implemented." 
				  + "\nUse Export button in run list window for summary output in 'txt' format.", 
				  "Error", JOptionPane.ERROR_MESSAGE);
	    return;
	}
	
	frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	
	boolean nameByDOM = Displayer.exportChooser.getSeparateByDOMFlag();
	
	
	// determine which DOM a given page goes with
	
	Long[] mbidList = new Long[pages.length];
	for (int i = 0; i < pages.length; i++) {
	    // Each page must be a JPanel, and the first DOMPanel child found fixes the page's DOM.
	    Component[] comps = ((JPanel) pages[i]).getComponents();
	    Long mbid = null;
	    for (int j = 0; j < comps.length && mbid == null; j++) {
		if (comps[j] instanceof DOMPanel) 
		    mbid = ((DOMPanel) comps[j]).getMBID();
	    }
	    if (mbid == null) 
		throw new Error("No panels with mbid assignment on page.  BUGS=TRUE.");
	    mbidList[i] = mbid;
	}
	
	// determine number of pages per DOM
	
	int[] count = new int[mbidList.length];
	// count[i] is the number of pages sharing page i's MBID. For MBIDs A, A, B the counts are 2,
	// 2, 1, so pagesPerMBID is 2.
	for (int i = 0; i < count.length; i++) {
	    for (int j = 0; j < count.length; j++) {
		if (mbidList[i].equals(mbidList[j])) count[i]++;
	    }
	}
	int pagesPerMBID = 0;
	for (int i = 0; i < count.length; i++) {
	    if (count[i] > pagesPerMBID) pagesPerMBID = count[i];
	}
	
	
	try {
	    if (fileext.equals("eps") || fileext.equals("gif") || fileext.equals("png")) {
		// one file per page;
		// discriminate by DOM ID, append page sequence number
		ExportFileType t = null;
		Properties prop = new Properties();
		if (fileext.equals("eps")) {
		    t = new EPSExportFileType();
		}
		else if (fileext.equals("gif")) {
		    t = new GIFExportFileType();
		}
		else {  // png
		    t = new PNGExportFileType();
		}
		
		// Sequence numbers are added only when a file name would otherwise repeat. Named by DOM,
		// that happens when any DOM has more than one page. Otherwise it happens whenever there is
		// more than one page.
		boolean needSequenceNumbers = nameByDOM ? (pagesPerMBID > 1) : (pages.length > 1);
		
		int sequenceNumber = 1;
		for (int i = 0; i < pages.length; i++) {
		    
		    String filename = "";
		    if (nameByDOM) filename = Displayer.exportChooser.getPrefix(mbidList[i], 
										Displayer.domNames);
		    if (!fileroot.equals("")) {
			if (filename.equals("")) filename = fileroot;
			else filename = filename + "-" + fileroot;
		    }
		    if (needSequenceNumbers) {
			// Numbering restarts whenever the DOM changes, which assumes each DOM's pages are
			// adjacent. For pages with MBIDs A, A, B this gives and B-1.
			if (nameByDOM && (i > 0) && (!mbidList[i].equals(mbidList[i-1]))) sequenceNumber = 1;
			filename += "-" + sequenceNumber;
			sequenceNumber++;
		    }
		    File f = new File(exportDirectory, filename + "." + fileext);
		    
		    t.exportToFile(f, pages[i], frame, prop, null);
		}
		
	    } 
	    else {
		VectorGraphics g = null;
		MultiPageDocument gmp = null;
		for (int i = 0; i < pages.length; i++) {
		    // A new document is started each time the DOM changes, so each run of pages for one
		    // DOM becomes one multi-page file. Without naming by DOM, every page goes into a
		    // single file.
		    if (nameByDOM && i > 0 && !mbidList[i].equals(mbidList[i-1])) {
			g.endExport();
			g = null;
		    }
		    if (g == null) {
			String filename = "";
			if (nameByDOM) filename = Displayer.exportChooser.getPrefix(mbidList[i], 
										    Displayer.domNames);
			if (!fileroot.equals("")) {
			    if (filename.equals("")) filename = fileroot;
			    else filename = filename + "-" + fileroot;
			}
			File f = new File(exportDirectory, filename + "." + fileext);
			if      (fileext.equals("pdf")) g = new PDFGraphics2D(f, pageSize);
			else if (fileext.equals("ps")) g = new PSGraphics2D(f, pageSize);
			else {
			    JOptionPane.showMessageDialog(frame, 
							  "Unknown graphics format: " + fileext);
			    frame.setCursor(Cursor.getDefaultCursor());
			    break;
			}
			// Multi-page mode has to be set before startExport.
			gmp = (MultiPageDocument) g;
			gmp.setMultiPage(true);
			g.startExport();
		    }
		    try {
			gmp.openPage(pages[i]);
			pages[i].print(g);
			gmp.closePage();
		    } catch (IOException e) {
			// The document is ended, so its file is closed.
			g.endExport();
			throw e;
		    }
		}
		g.endExport();
	    }
	}
	catch (IOException ee) {
	    new ShowMessageDialog(frame, "Error while writing graphics.", "Error", 
				  JOptionPane.ERROR_MESSAGE);
	}
	
	// This is also reached after an IOException, so the wait cursor is always cleared.
	frame.setCursor(Cursor.getDefaultCursor());
    }
}
