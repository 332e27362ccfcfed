package com.interactivemesh.j3d.interchange.ext3d;

import javax.media.j3d.Appearance;

public class XAppearanceReader extends ImportReaderBase implements XModelImporter {
	public XAppearanceReader() {
		// Appearances-only mode is set before the context is created.
		setAppearancesOnly();
		setContext(new ImportContext(this));
	}
	
    /* ----------  XModelImporter interface implementation  ------------------ */
    @Override
    public Appearance[] getImport() { return getContext().getAppearances(); }
        
} // end class XAppearanceReader
