/*
 * Groups the lookup maps one import uses, so that objects and helper readers already built can be
 * found again and reused. Most maps are created eagerly, but about fifteen are created only when
 * the constructor's keepCaches argument is true and otherwise stay null. clearAll first calls
 * clear on every cached Ext3dAppearanceBuilder and GeometryElementReader, then empties every map
 * and sets it to null. After that the object holds no maps, so clearAll must be the last call made
 * on it.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The maps are raw HashMaps, so each caller casts the values it takes out, as clearAll does for
 * the two reader maps.
 */
final class ImportCaches {  //note: methods/fields use package access

	/**
	 * Fields left null here are the optional caches. Code reading them must check for null when
	 * the object was built with keepCaches false.
	 */
	HashMap metadataSetCache = null;
	HashMap appearanceCache = null;
	HashMap textureCache = new HashMap();
	HashMap geometryCache = null;
	HashMap appearanceBuilderCache = new HashMap();
	HashMap lineAttributesCache = new HashMap();
	HashMap materialCache = new HashMap();
	HashMap multiTextureTransformCache = new HashMap();
	HashMap multiTextureAttributesCache = new HashMap();
	HashMap multiTextureCache = new HashMap();
	HashMap textureUnitStateCache = null;
	HashMap viewNodes = new HashMap();
	HashMap backgroundNodes = new HashMap();
	HashMap behaviorNodes = new HashMap();
	HashMap texturePropertiesCache = new HashMap();
	HashMap coloringAttributesCache = null;
	HashMap pointCache = null;
	HashMap polygonAttributesCache = null;
	HashMap renderingAttributesCache = null;
	HashMap transparencyAttributesCache = null;
	HashMap shaderAttributeSetCache = null;
	HashMap shaderAttributeCache = null;
	HashMap shaderProgramCache = null;
	HashMap sourceCodeShaderCache = null;
	HashMap indexCache = null;
	HashMap tempCache = null;
	HashMap geometryReaderCache = new HashMap();
	HashMap doubleBufferAndMetadataValueCache = new HashMap(1);
	HashMap floatBufferAndUserDataSetCache = new HashMap();
	HashMap doubleArrayAndUserDataValueCache = new HashMap(1);
	HashMap floatArrayCache = new HashMap();
	HashMap texCoordGenerationCache = new HashMap();
	HashMap vertexAttributeCache = new HashMap();
	HashMap multiTextureCoordinateCache = new HashMap();
	HashMap imageComponentCache = new HashMap();
	HashMap textureTransformCache = new HashMap();
	HashMap textureAttributesCache = new HashMap();
	HashMap imageReaderCache = new HashMap();
    //optional cache maps flag:
	private boolean keepMaps = false;

    
	/**
	 * With keepCaches false the optional caches, including textureUnitStateCache, stay null for the
	 * life of this object.
	 */
	ImportCaches(boolean keepCaches) {
		this.keepMaps = keepCaches;
		// keepMaps is kept after construction so that clearAll touches the optional maps only when
		// they were created.
		if (keepMaps) {
			metadataSetCache = new HashMap();
			appearanceCache = new HashMap();
			geometryCache = new HashMap();
			coloringAttributesCache = new HashMap();
			pointCache = new HashMap();
			polygonAttributesCache = new HashMap();
			renderingAttributesCache = new HashMap();
			transparencyAttributesCache = new HashMap();
			textureUnitStateCache = new HashMap();
			shaderAttributeSetCache = new HashMap();
			shaderAttributeCache = new HashMap();
			shaderProgramCache = new HashMap();
			sourceCodeShaderCache = new HashMap();
			indexCache = new HashMap();
			tempCache = new HashMap(1);
		}
	}
	
	final void clearAll() {
		//First clear any reader maps:
		if (!appearanceBuilderCache.isEmpty()) {
			// The readers are cleared before their map is emptied, because once the map is cleared
			// these references can no longer be reached from here.
			Iterator aeri = appearanceBuilderCache.values().iterator();
			while (aeri.hasNext()) {
				Ext3dAppearanceBuilder reader = (Ext3dAppearanceBuilder) aeri.next();
				reader.clear();
			}
		}
		appearanceBuilderCache.clear();
		lineAttributesCache.clear();
		materialCache.clear();
		multiTextureTransformCache.clear();
		multiTextureAttributesCache.clear();
		multiTextureCache.clear();
		viewNodes.clear();
		backgroundNodes.clear();
	    behaviorNodes.clear();
		texturePropertiesCache.clear();
		//release readers held in geometryReaderCache:
		if (!geometryReaderCache.isEmpty()) {
			// Values in this map must be GeometryElementReader instances. Any other value type
			// causes a ClassCastException at this cast.
			Iterator nit = geometryReaderCache.values().iterator();
			while (nit.hasNext()) {
				GeometryElementReader reader = (GeometryElementReader) nit.next();
				reader.clear();
			}
		}
		geometryReaderCache.clear();
		doubleBufferAndMetadataValueCache.clear();
		floatBufferAndUserDataSetCache.clear();
		doubleArrayAndUserDataValueCache.clear();
		floatArrayCache.clear();
		texCoordGenerationCache.clear();
		vertexAttributeCache.clear();
		multiTextureCoordinateCache.clear();
		textureCache.clear();
		imageComponentCache.clear();
		textureTransformCache.clear();
		textureAttributesCache.clear();
		imageReaderCache.clear();
		// Setting the maps to null releases them. Any access after this, including a second
		// clearAll, dereferences null.
		appearanceBuilderCache = null;
		lineAttributesCache = null;
		materialCache = null;
		multiTextureTransformCache = null;
		multiTextureAttributesCache = null;
		multiTextureCache = null;
		viewNodes = null;
		backgroundNodes = null;
	    behaviorNodes = null;
		texturePropertiesCache = null;
		geometryReaderCache = null;
		doubleBufferAndMetadataValueCache = null;
		floatBufferAndUserDataSetCache = null;
		doubleArrayAndUserDataValueCache = null;
		floatArrayCache = null;
		texCoordGenerationCache = null;
		vertexAttributeCache = null;
		multiTextureCoordinateCache = null;
		textureCache = null;
		imageComponentCache = null;
		textureTransformCache = null;
		textureAttributesCache = null;
		imageReaderCache = null;
		//clear the optional cache maps:
		if (keepMaps) {
			metadataSetCache.clear();
			appearanceCache.clear();
			geometryCache.clear();
			coloringAttributesCache.clear();
			pointCache.clear();
			polygonAttributesCache.clear();
			renderingAttributesCache.clear();
			transparencyAttributesCache.clear();
			textureUnitStateCache.clear();
			shaderAttributeSetCache.clear();
			shaderAttributeCache.clear();
			shaderProgramCache.clear();
			sourceCodeShaderCache.clear();
			indexCache.clear();
			tempCache.clear();
			metadataSetCache = null;
			appearanceCache = null;
			geometryCache = null;
			coloringAttributesCache = null;
			pointCache = null;
			polygonAttributesCache = null;
			renderingAttributesCache = null;
			transparencyAttributesCache = null;
			textureUnitStateCache = null;
			shaderAttributeSetCache = null;
			shaderAttributeCache = null;
			shaderProgramCache = null;
			sourceCodeShaderCache = null;
			indexCache = null;
			tempCache = null;
		}
	}
	
} // end class ImportCaches
