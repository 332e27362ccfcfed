/*
 * Base class shared by the public reader classes. It forwards loading, option handling and result
 * queries to one ImportContext. Subclasses choose an appearances-only or geometries-only mode,
 * then install a context. Each read overload passes both mode flags to the matching context load
 * method, and getImport returns the typed result.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

import javax.media.j3d.SceneGraphObject;

abstract class ImportReaderBase {
	//delegated to context:
	final ImportContext getContext() { return context; }
	/**
	 * The context must be set before any read, clear, close or option call, because each of them
	 * dereferences it.
	 */
	final void setContext(ImportContext context) { this.context = context; }
	/**
	 * The two setters switch the modes as a pair, so at most one of the flags is true.
	 */
	final void setAppearancesOnly() { appearancesOnly = true; geometriesOnly = false; }
	final void setGeometriesOnly() { appearancesOnly = false; geometriesOnly = true; }
	public abstract SceneGraphObject[] getImport();
	/**
	 * Resets the context rather than replacing it, so the same reader can be used again for
	 * another read.
	 */
	public void clear() { context.reset(); }
	public void close() { context.close(); }
	public void onFileImported() { /*override if processing needed*/ }
	public XImportOptions getOptions() { return context.getOptions(); }
	public void setOptions(XImportOptions options) { context.setOptions(options); }
	public Map getNamedSGOs() { return context.getNodes(); }
	public Map getSharedGroups() { return context.getSharedGroups(); }
	public XViewpoint[] getViewpoints() { return context.getViewpoints(); }
	public Map getMetaTags() { return context.getMetaTags(); }
	public void read(File file) { context.loadFile(file, appearancesOnly, geometriesOnly); }
	public void read(String filePath) { context.loadFileName(filePath, appearancesOnly, geometriesOnly); }
	public void read(URL url) { context.loadUrl(url, appearancesOnly, geometriesOnly); }
	public void read(InputStream istream) { context.loadStream(istream, appearancesOnly, geometriesOnly); }
	public void read(Reader reader) { context.loadReader(reader, appearancesOnly, geometriesOnly); }

	//member:
	private ImportContext context = null;
	private boolean appearancesOnly = false;
	private boolean geometriesOnly = false;
	
} // end class ImportReaderBase
