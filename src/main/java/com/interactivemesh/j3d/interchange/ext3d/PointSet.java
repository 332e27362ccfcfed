/*
 * Builds a PointArray with one point per vertex from the element's vertex components, merging
 * positive caller flags and removing index-related bits.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.PointArray;

import org.w3c.dom.Element;

final class PointSet extends GeometryElementReader {
	
	/**
	 * Constructs a Node : PointSet
	 * 
	 */
	PointSet(Element geometryElement, HashMap elementMap, ElementNode attrs, int flags) {
	
		load(geometryElement, elementMap, attrs, flags);
	}
	
	
	/*
	 * @see GeometryElementReader#isStrip()
	 */
	@Override
	final boolean isStrip() {
		// True only when vertexFormat has neither COLOR_3 nor COLOR_4.
		if (((vertexFormat & GeometryArray.COLOR_3) == 0) && ((vertexFormat & GeometryArray.COLOR_4) == 0)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * A 3D Node has a custom create function.
	 */
	@Override
	final void create() {

		createVertexComponents(false);
		
		if (flags > 0) {
			vertexFormat |= flags;
			
			// A PointArray is unindexed, so index-related flags are cleared after the merge.
			vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES; 
			vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		}
		
		// Each vertex is one point, so the array size equals the vertex count.
		primitiveCount = vertexCount;
		
		try {
			geometry = new PointArray(primitiveCount, vertexFormat, texCoordSetCount, texCoordIndexMap, vertexAttrCount, vertexAttrSizes);
			
			applyDataToGeometry();
		}
		catch (Exception ex) {
			throw new XImportException(ex);
		}
	}
}
