/*
 * Builds unindexed quad geometry with one QuadArray vertex per vertex. The crease angle starts at
 * zero through an instance initializer, which runs before the constructor's load call. It is read
 * from the element only when createNormalizer is asked for generated normals, and those normals
 * are computed over four-vertex faces.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.QuadArray;

import org.w3c.dom.Element;

final class QuadSet extends GeometryElementReader {
	
	{
		creaseAngle = 0.0f;
	}
	
	
	/**
	 * Constructs a Node : QuadSet
	 * 
	 */
	QuadSet(Element geometryElement, HashMap elementMap, ElementNode attrs, int flags) {
	
		load(geometryElement, elementMap, attrs, flags);
	}
	
	
	/**
	 * A 3D Node has a custom create function.
	 */
	@Override
	final void create() {
		
		createVertexComponents(true);
		
		if (flags > 0) {
			vertexFormat |= flags;
			
			vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES; 
			vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		}
		
		primitiveCount = vertexCount;
		 
		try {
			geometry = new QuadArray(primitiveCount, vertexFormat, texCoordSetCount, texCoordIndexMap, vertexAttrCount, vertexAttrSizes);
			
			applyDataToGeometry();
		}
		catch (Exception ex) {
			throw new XImportException(ex);
		}
	}
	
	
	/*
	 * @see GeometryElementReader#createNormalizer()
	 */
	@Override
	final GeometryOutput createNormalizer() {
		
		// The crease angle is read here, just before normals are computed, rather than in the
		// constructor.
		readCreaseAngle();
		
		Object coords = getCoordsObject();
		
		GeometryOutput normalizer = new GeometryOutput();
		
		// The 4 tells the normal computation that every face has four consecutive vertices.
		normalizer.computeNormals(coords, coordCount, creaseAngle, 4);
		
		return normalizer;
	}	
}
