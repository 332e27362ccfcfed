package com.interactivemesh.j3d.interchange.ext3d;

import javax.media.j3d.GeometryArray;

public class XGeometryReader extends ImportReaderBase implements XModelImporter {
	public XGeometryReader() {
		// Geometry imports use geometries-only mode.
		setGeometriesOnly();
		setContext(new ImportContext(this));
	}

    /* ----------------  XModelImporter interface implementation  ------------ */
    @Override
    public GeometryArray[] getImport() {
        return getContext().getGeometries();
    }
    
} // end class XGeometryReader
