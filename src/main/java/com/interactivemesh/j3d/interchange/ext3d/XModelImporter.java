/*
 * Declares the contract shared by the model and shape readers: options, five read overloads for
 * different sources, accessors for the imported objects, named objects, shared groups, meta tags
 * and viewpoints, and clear and close.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

import javax.media.j3d.SceneGraphObject;

public interface XModelImporter
{    
    XImportOptions getOptions();
    void setOptions(XImportOptions options);
    public void read(File file);
    public void read(InputStream stream);
    public void read(Reader reader);
    public void read(String name);
    public void read(URL url);
    public void onFileImported();
    SceneGraphObject[] getImport();
    Map getNamedSGOs();    
    Map getSharedGroups();
    Map getMetaTags();
    XViewpoint[] getViewpoints();
    void clear();
    void close();

}
