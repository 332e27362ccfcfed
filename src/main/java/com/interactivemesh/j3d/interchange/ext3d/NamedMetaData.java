/*
 * Base for metadata entries identified by a key and a name. A completion flag starts false, is set
 * by markComplete and is read through isUse; subclasses may extend markComplete.
 */
package com.interactivemesh.j3d.interchange.ext3d;

abstract class NamedMetaData {
	
	private String key = null;
	private String name = null;
	
	private boolean complete = false;
	
	
	NamedMetaData(String key, String name) {
		this.key = key;
		this.name = name;
	}
	
	
	final String getId() {
		return key;
	}
	
	
	final String getName() {
		return name;
	}
	
	
	/**
	 * @return Returns the completed or not status.
	 */
	final boolean isUse() {
		return complete;
	}
	
	
	void markComplete() {
		complete = true;
	}		
}
