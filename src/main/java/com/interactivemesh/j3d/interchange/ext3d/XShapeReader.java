/*
 * Importer that installs a plain ImportContext and returns the Shape3D objects it collected as the
 * import result.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import javax.media.j3d.Shape3D;

public class XShapeReader extends ImportReaderBase implements XModelImporter
{    
    public XShapeReader()
    {
        super();
        setContext(new ImportContext(this));
    }

    @Override
    public Shape3D[] getImport()
    {
        return getContext().getShapes();
    }
}
