/*
 * Importer that installs a NodeImportHandler as its context and returns that handler's root nodes
 * as the import result.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import javax.media.j3d.Node;

public class XModelReader extends ImportReaderBase implements XModelImporter
{    
    public XModelReader()
    {
        super();
        setContext(new NodeImportHandler(this));
    }

    @Override
    public Node[] getImport()
    {
        return ((NodeImportHandler)getContext()).getRootNodes();
    }
}
