package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.PointArray;

import org.w3c.dom.Element;

/**
 * Reads a PointSet into an unindexed PointArray with one point per vertex.
 */
final class PointSet extends GeometryElementReader {
	
	/**
	 * Constructs a Node : PointSet
	 * 
	 */
	PointSet(Element geomeElement, HashMap fieldContainersByDEF, ElementNode metaDataSetNode, int flags) {
	
		load(geomeElement, fieldContainersByDEF, metaDataSetNode, flags);
	}
	
	
	/*
	 * @see GeometryElementReader#isStrip()
	 */
	@Override
	final boolean isStrip() {
		// True only when no bit of 0xc is set in vertexFormat.
		if (((vertexFormat & 4) == 0) && ((vertexFormat & 0xc) == 0)) {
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
		
		// Point arrays are unindexed, so both index bits are cleared after the flags are merged
		// in.
		if (flags > 0) {
			vertexFormat |= flags;
			
			vertexFormat &= ~0x2000; 
			vertexFormat &= ~0x200;
		}
		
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
