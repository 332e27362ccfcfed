package com.interactivemesh.j3d.interchange.ext3d;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-import lookup tables. The maps left null here exist only when keepCaches is true, so callers
 * must null-check them when caching is off.
 */
final class ImportCaches {  //note: methods/fields use package access

	HashMap sceneObjects = null;
	HashMap appearanceCache = null;
	HashMap textureCache = new HashMap();
	HashMap geometryCache = null;
	HashMap elementReaders = new HashMap();
	HashMap elementIds = new HashMap();
	HashMap referencedNodes = new HashMap();
	HashMap importedNodes = new HashMap();
	HashMap transformNodes = new HashMap();
	HashMap lightNodes = new HashMap();
	HashMap fogNodes = null;
	HashMap viewNodes = new HashMap();
	HashMap backgroundNodes = new HashMap();
	HashMap behaviorNodes = new HashMap();
	HashMap soundNodes = new HashMap();
	HashMap lineCache = null;
	HashMap pointCache = null;
	HashMap meshCache = null;
	HashMap pathCache = null;
	HashMap sharedGroupCache = null;
	HashMap colorCache = null;
	HashMap normalCache = null;
	HashMap coordinateCache = null;
	HashMap texCoordCache = null;
	HashMap indexCache = null;
	HashMap tempCache = null;
	HashMap namedGroups = new HashMap();
	HashMap metaTags = new HashMap(1);
	HashMap sharedGroups = new HashMap();
	HashMap viewpoints = new HashMap(1);
	HashMap readerStates = new HashMap();
	HashMap pendingRefs = new HashMap();
	HashMap defNames = new HashMap();
	HashMap geometryLinks = new HashMap();
	HashMap imageComponentCache = new HashMap();
	HashMap textureTransformCache = new HashMap();
	HashMap textureAttributesCache = new HashMap();
	HashMap imageReaderCache = new HashMap();
    //optional cache maps flag:
	private boolean keepMaps = false;

    
	/**
	 * With keepCaches false the optional caches, including fogNodes, stay null for the life of
	 * this object.
	 */
	ImportCaches(boolean keepCaches) {
		this.keepMaps = keepCaches;
		if (keepMaps) {
			sceneObjects = new HashMap();
			appearanceCache = new HashMap();
			geometryCache = new HashMap();
			lineCache = new HashMap();
			pointCache = new HashMap();
			meshCache = new HashMap();
			pathCache = new HashMap();
			sharedGroupCache = new HashMap();
			fogNodes = new HashMap();
			colorCache = new HashMap();
			normalCache = new HashMap();
			coordinateCache = new HashMap();
			texCoordCache = new HashMap();
			indexCache = new HashMap();
			tempCache = new HashMap(1);
		}
	}
	
	/**
	 * One-shot teardown: afterwards every map field is null, so any later use of this object
	 * throws NullPointerException.
	 */
	final void clearAll() {
		//First clear any reader maps:
		if (!elementReaders.isEmpty()) {
			// Values must be Ext3dAppearanceBuilder instances; anything else throws
			// ClassCastException here.
			Iterator aeri = elementReaders.values().iterator();
			while (aeri.hasNext()) {
				Ext3dAppearanceBuilder reader = (Ext3dAppearanceBuilder) aeri.next();
				reader.clear();
			}
		}
		// Readers are cleared before the map itself, because clearing the map first would lose the
		// references to them.
		elementReaders.clear();
		elementIds.clear();
		referencedNodes.clear();
		importedNodes.clear();
		transformNodes.clear();
		lightNodes.clear();
		viewNodes.clear();
		backgroundNodes.clear();
	    behaviorNodes.clear();
		soundNodes.clear();
		//release readers held in namedGroups:
		if (!namedGroups.isEmpty()) {
			// Values must be GeometryElementReader instances; each one is released before the map
			// is emptied.
			Iterator nit = namedGroups.values().iterator();
			while (nit.hasNext()) {
				GeometryElementReader reader = (GeometryElementReader) nit.next();
				reader.clear();
			}
		}
		namedGroups.clear();
		metaTags.clear();
		sharedGroups.clear();
		viewpoints.clear();
		readerStates.clear();
		pendingRefs.clear();
		defNames.clear();
		geometryLinks.clear();
		textureCache.clear();
		imageComponentCache.clear();
		textureTransformCache.clear();
		textureAttributesCache.clear();
		imageReaderCache.clear();
		// Nulling after clear drops the references even if a map instance is still held somewhere
		// else.
		elementReaders = null;
		elementIds = null;
		referencedNodes = null;
		importedNodes = null;
		transformNodes = null;
		lightNodes = null;
		viewNodes = null;
		backgroundNodes = null;
	    behaviorNodes = null;
		soundNodes = null;
		namedGroups = null;
		metaTags = null;
		sharedGroups = null;
		viewpoints = null;
		readerStates = null;
		pendingRefs = null;
		defNames = null;
		geometryLinks = null;
		textureCache = null;
		imageComponentCache = null;
		textureTransformCache = null;
		textureAttributesCache = null;
		imageReaderCache = null;
		//clear the optional cache maps:
		if (keepMaps) {
			sceneObjects.clear();
			appearanceCache.clear();
			geometryCache.clear();
			lineCache.clear();
			pointCache.clear();
			meshCache.clear();
			pathCache.clear();
			sharedGroupCache.clear();
			fogNodes.clear();
			colorCache.clear();
			normalCache.clear();
			coordinateCache.clear();
			texCoordCache.clear();
			indexCache.clear();
			tempCache.clear();
			sceneObjects = null;
			appearanceCache = null;
			geometryCache = null;
			lineCache = null;
			pointCache = null;
			meshCache = null;
			pathCache = null;
			sharedGroupCache = null;
			fogNodes = null;
			colorCache = null;
			normalCache = null;
			coordinateCache = null;
			texCoordCache = null;
			indexCache = null;
			tempCache = null;
		}
	}
	
} // end class ImportCaches
