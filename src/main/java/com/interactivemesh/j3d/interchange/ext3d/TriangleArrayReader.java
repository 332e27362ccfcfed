/*
 * Builds a non-indexed Java 3D TriangleArray from a geometry element. The vertex data comes from
 * createVertexComponents, and applyDataToGeometry loads it into the array. createNormalizer
 * computes normals from the coordinates with the crease angle read from the element.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleArray;

import org.w3c.dom.Element;

final class TriangleArrayReader extends GeometryElementReader {  //note: methods/fields use package access

	TriangleArrayReader(Element array, HashMap elementMap, ElementNode attrs, int flags) {
		creaseAngle = 0f;
		load(array, elementMap, attrs, flags);
	}

	@Override
	final void create() {
		// Fills in vertexFormat, vertexCount and the texture and attribute settings that the
		// constructor below uses.
		createVertexComponents(true);
		//add any extra flags:
		if (flags > 0) {
			vertexFormat |= flags;
			vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
			vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		}
		vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
		// Every vertex belongs to exactly one triangle, so a vertex count of 9 gives three
		// triangles.
		primitiveCount = vertexCount;
		try {
			geometry = new TriangleArray(primitiveCount, vertexFormat,
					texCoordSetCount, texCoordIndexMap,
					vertexAttrCount, vertexAttrSizes);
			applyDataToGeometry();
		} catch (Exception e) {
			throw new XImportException(e);
		}
	}
	
	/**
	 * The final argument 3 tells computeNormals to group coordinates as three vertices per
	 * triangle.
	 */
	@Override
	final GeometryOutput createNormalizer() {
		readCreaseAngle();
		Object coords = getCoordsObject();
		GeometryOutput geoOut = new GeometryOutput();
		geoOut.computeNormals(coords, coordCount, creaseAngle, 3);
		return geoOut;
	}
	
} // end class TriangleArrayReader
