package com.interactivemesh.j3d.interchange.ext3d;

/**
 * Base for metadata nodes, carrying the X3D DEF, name and a use flag.
 */
public abstract class XMetadata {
	
	//getters:
	/** Get X3D DEF string of the metadata node  */
	public String getDEF() { return DEF; } 
	/** Get X3D name string attribute of the metadata node */
	public String getName() { return name; }
	/** Is this metadata used? */
	public boolean isUsed() { return used; }
	
	//package-level methods:
	XMetadata() { }
	XMetadata(String DEF, String name) {
		this.DEF = DEF;
		this.name = name;
	}
	
	/**
	 * One-way flag; nothing here resets it to false.
	 */
	final void markShared() { used = true; }

	
    private String DEF = null;
    private String name = null;
    private boolean used = false;
    
} // end class XMetadata
