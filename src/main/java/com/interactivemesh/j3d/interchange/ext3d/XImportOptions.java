package com.interactivemesh.j3d.interchange.ext3d;

import com.interactivemesh.j3d.OptionState;
import com.interactivemesh.j3d.VertexFormat;

import java.net.URL;
import java.util.EnumSet;

/**
 * Container class for import options.
 */
public class XImportOptions implements Cloneable {
	private URL resourceUrl = null;
	private String resourcePath = null;
	/**
	 * True only when a non-empty path or a non-null URL is set.
	 */
	private boolean hasResource = false;  //a resource has been set
	private OptionState j3dExtensionsState = OptionState.ON;
	private OptionState metaTagImportState = OptionState.IGNORE;
	private OptionState viewpointImportState = OptionState.IGNORE;
	private OptionState nonIndexedTypeState = OptionState.IGNORE;
	private OptionState shaderAppearanceState = OptionState.IGNORE;
	private EnumSet vertexFormats = null;

	
	public XImportOptions() { }
	
	//XImportOptions methods:
	
	/**
	 * Get location of resource for import.
	 * @return resource location string.
	 */
    public String getResourcePath() { return resourcePath; }
    
	/**
	 * Set location of resource for import; clears any resource URL.
	 * @param path resource location string.
	 */
    public void setResourcePath(String path) {
    	// Path and URL exclude each other; setting one clears the other.
    	resourceUrl = null;
    	resourcePath = path;
    	// Null and "" both count as no resource.
    	hasResource = ((path != null && path.length() > 0)? true : false);
    }
    
	/**
	 * Get URL of resource to import.
	 * @return resource URL.
	 */
    public URL getResourceUrl() { return resourceUrl; }
    
	/**
	 * Set URL of resource for import; clears any resource path.
	 * @param url resource URL.
	 */
    public void setResourceUrl(URL url) {
    	resourcePath = null;
    	resourceUrl = url;
    	hasResource = ((resourceUrl != null)? true : false);
    }
    
    /**
     * Returns OptionState for Java3D extensions import state.
     */
	public OptionState getJ3DExtensionsState() { return j3dExtensionsState; }
	
	/**
	 * Set OptionState for Java3D extensions import state.
	 */
    public void setJ3DExtensionsState(OptionState state) { j3dExtensionsState = state; }
    
    /**
     * Returns OptionState for metadata import state.
     */
	public OptionState getMetaTagImportState() { return metaTagImportState; }
	
	/**
	 * Set OptionState for metadata import state.
	 */
    public void setMetaTagImportState(OptionState state) { metaTagImportState = state; }
    
	/**
     * Returns OptionState for non-indexed type state.
     */
	public OptionState getNonIndexedTypeState() { return nonIndexedTypeState; }
	
	/**
	 * Set OptionState for non-indexed type state.
	 */
    public void setNonIndexedTypeState(OptionState state) { nonIndexedTypeState = state; }
    
 	/**
     * Returns OptionState for ShaderAppearance state.
     */
	public OptionState getShaderAppearanceState() { return shaderAppearanceState; }
	
	/**
	 * Set OptionState for ShaderAppearance state.
	 */
    public void setShaderAppearanceState(OptionState state) { shaderAppearanceState = state; }
    
    /**
     * Returns OptionState for viewpoint import state.
     */
	public OptionState getViewpointImportState() { return viewpointImportState; }
	
	/**
	 * Set OptionState for viewpoint import state.
	 */
    public void setViewpointImportState(OptionState state) { viewpointImportState = state; }

 	/**
     * Returns a copy of all enum instances of vertex component flags to be used
     * by all geometries being imported.
     * @return a clone of internal EnumSet, or null if none is set.<p>
     * Note: Any changes in returned EnumSet have no effect to internal vertex format.
     * To change, use the setter.
  	 */
	public EnumSet getVertexFormat() {
		// The set is cloned on the way out so callers cannot change the stored formats.
		return ((vertexFormats != null)? vertexFormats.clone() : null);
	}
	
	/**
	 * Set instances of enum VertexFormat to be used for geometry.
	 * @param vertexFormats EnumSet of VertexFormat enum values for geometry, or null.<p>
	 * NOTE: If the set is not empty and BY_REFERENCE is not in it, an XImportException
	 * is thrown.
	 */
    public void setVertexFormat(EnumSet vertexFormats) {
    	// An empty set is accepted without BY_REFERENCE; null clears the formats.
    	if (vertexFormats != null) {
    		//check for required BY_REFERENCE flag:
    		if (!vertexFormats.isEmpty() && !vertexFormats.contains(VertexFormat.BY_REFERENCE))
    			throw new XImportException("XImportOptions VertexFormat: no BY_REFERENCE flag !");
			// Stored as a clone so later changes by the caller have no effect.
			this.vertexFormats = vertexFormats.clone();
    	} else
    		this.vertexFormats = null;
    }

     
   /**
    * Must match the field initialisers so that a reset object equals a fresh one.
    */
   public void setDefaults() {
	   //resource:
	   resourceUrl = null;
	   resourcePath = null;
	   hasResource = false;
	   //behaviour:
	   j3dExtensionsState = OptionState.ON;
	   metaTagImportState = OptionState.IGNORE;
	   viewpointImportState = OptionState.IGNORE;
	   nonIndexedTypeState = OptionState.IGNORE;
	   shaderAppearanceState = OptionState.IGNORE;
	   //vertex components:
	   vertexFormats = null;
	}
	
	/**
     * Copy all data from the supplied object into this one.
     * @param options source of the values to set.
     */
	public void set(XImportOptions options) {
		// Any EnumSet is cloned below; everything else is copied by reference, and the OptionState
		// values are enums anyway.
		if (options == null)
            throw new NullPointerException("XImportOptions options is null");
		//resource:
		this.resourceUrl = options.resourceUrl;
		this.resourcePath = options.resourcePath;
		this.hasResource = options.hasResource;
		//behaviour:
		this.j3dExtensionsState = options.j3dExtensionsState;
		this.metaTagImportState = options.metaTagImportState;
		this.viewpointImportState = options.viewpointImportState;
		this.nonIndexedTypeState = options.nonIndexedTypeState;
		this.shaderAppearanceState = options.shaderAppearanceState;
		//use duplicate values to avoid sharing EnumSet:
		if (options.vertexFormats != null) {
			this.vertexFormats = options.vertexFormats.clone();
		} else {
			this.vertexFormats = null;
		}
	}

	/**
	 * Built field by field rather than with super.clone, so that the EnumSet gets its own copy.
	 */
	@Override
	public XImportOptions clone() {
		XImportOptions copy = new XImportOptions();
		//resource:
		copy.resourceUrl = this.resourceUrl;
		copy.resourcePath = this.resourcePath;
		copy.hasResource = this.hasResource;
		//behaviour:
		copy.j3dExtensionsState = this.j3dExtensionsState;
		copy.metaTagImportState = this.metaTagImportState;
		copy.viewpointImportState = this.viewpointImportState;
		copy.nonIndexedTypeState = this.nonIndexedTypeState;
		copy.shaderAppearanceState = this.shaderAppearanceState;
		//use duplicate values to avoid sharing EnumSet:
		if (this.vertexFormats != null) {
			copy.vertexFormats = this.vertexFormats.clone();
		}
		return copy;
	}

} // end class XImportOptions
