// Stand-in for the freehep PNG export type, which no freehep release holds. It hands the work
// to freehep's ImageExportFileType, which writes PNG through javax.imageio.
package org.freehep.graphicsio.png;

import org.freehep.graphicsio.exportchooser.ImageExportFileType;

public class PNGExportFileType extends ImageExportFileType {

    public PNGExportFileType() {
        super("png");
    }
}
