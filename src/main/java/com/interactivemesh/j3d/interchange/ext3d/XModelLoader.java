/*
 * Adapts XModelReader to the Java 3D Loader interface. Options are created lazily by the base-path
 * and base-URL setters and handed to the reader. Each load reads the source, takes the root nodes
 * and named objects, calls clear() on the reader and wraps the results in an XLoaderScene.
 * XImportException is mapped by stage to FileNotFoundException, IncorrectFormatException or
 * ParsingErrorException and thrown without being declared. Flags are ignored.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.Loader;
import com.sun.j3d.loaders.ParsingErrorException;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Map;

import javax.media.j3d.Node;

public class XModelLoader implements Loader
{
    private XModelReader reader = null;
    private XImportOptions options = null;
    
    public XModelLoader()
    {
        reader = new XModelReader();
    }
    
    /**
     * Creates the options and passes them to the reader once; the getters do not call this, so
     * they return null until a setter has run.
     */
    private void ensureOptions()
    {
        if( options==null )
        {
            options = new XImportOptions();
            reader.setOptions(options);
        }
    }
    
    public String getBasePath()
    {
        if( options!=null )
        {
            return options.getResourcePath();
        }
        
        return null;
    }

    public void setBasePath(String path)
    {
        ensureOptions();
        options.setResourcePath(path);
    }
    
    public void setBaseUrl(URL url)
    {
        ensureOptions();
        options.setResourceUrl(url);
    }

    public URL getBaseUrl()
    {
        if( options!=null )
        {
            return options.getResourceUrl();
        }
        
        return null;
    }
    
    /**
     * Flags are not stored; getFlags always returns 0.
     */
    public void setFlags(int flags)
    {        
    }

    public int getFlags()
    {
        return 0;
    }    
    
    /**
     * Always throws and never returns normally. The exception is thrown inside the try so that the
     * catch passes it to sneakyThrow, which lets the checked FileNotFoundException escape methods
     * that do not declare it.
     */
    private static void throwLoadError(XImportException e)
    {
        try
        {
            if( e.getStage()==ImportStage.FILE )
            {
                throw new FileNotFoundException(e.getMessage());
            }
            else
                if( e.getStage()==ImportStage.FORMAT )
            {
                throw new IncorrectFormatException(e.getMessage());
            }
            else
            {
                throw new ParsingErrorException(e.getMessage());
            }
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }
    
    public XLoaderScene load(String filename)
    {
        Node[] root     = null;
        Map    namedSGO = null;

        try
        {        
            // Because throwLoadError always throws, the XLoaderScene below is built only after a
            // successful read, with the results fetched before clear() is called on the shared
            // reader.
            reader.read(filename);
            root =reader.getImport();
            namedSGO = reader.getNamedSGOs();
            reader.clear();
        }
        catch(XImportException e)
        {
        	throwLoadError(e);
        }
        
        return new XLoaderScene(root, namedSGO);
    }
    
    public XLoaderScene load(URL url)
    {
        Node[] root = null;
        Map    namedSGO = null;

        try
        {        
            reader.read(url);
            root = reader.getImport();
            namedSGO = reader.getNamedSGOs();
            reader.clear();
        }
        catch(XImportException e)
        {
        	throwLoadError(e);
        }
        
        return new XLoaderScene(root, namedSGO);
    }
    
    /**
     * The parameter shadows the reader field, hence this.reader for the importer.
     */
    public XLoaderScene load(java.io.Reader reader)
    {
        Node[] root = null;
        Map    namedSGO = null;
        
        try
        {        
            this.reader.read(reader);
            root = this.reader.getImport();
            namedSGO = this.reader.getNamedSGOs();
            this.reader.clear();
        }
        catch(XImportException e)
        {
            throwLoadError(e);
        }
        
        return new XLoaderScene(root, namedSGO);    
        }
            
   public void close()
   {
       reader.close();
   }
    
    /* Throws any exception, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so any Throwable, checked or not, propagates; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t), and the
        // method never returns.
        throw (T) thrown;
    }
}
