/*
 * Builds a Java 3D TriangleStripArray from a geometry element whose stripCount attribute lists the
 * vertex count of each strip. create parses these counts first, then builds the vertex components
 * and the array. createNormalizer reuses the same counts to compute normals. If the counts are
 * missing or cannot be parsed, create returns early and builds no geometry.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleStripArray;

import org.w3c.dom.Element;

final class TriangleStripReader extends GeometryElementReader {  //note: methods/fields use package access

	private int[] stripCounts = null;
	
	
	TriangleStripReader(Element strip, HashMap elementMap, ElementNode attrs, int flags) {
		// A crease angle of -1 is the negative default. It makes createNormalizer generate normals
		// unless the element supplies a non-negative angle.
		creaseAngle = -1f;
		load(strip, elementMap, attrs, flags);
	}

	@Override
	final void create() {
		// stripCounts must be set before createNormalizer runs, because it is passed there
		// unchanged.
		String stripStr = geometryElement.getAttribute("stripCount");
		if (stripStr == null || stripStr.length() <= 0)
			//don't build strip if no stripCount given:
			return;
		if (stripVertexCountsLength > 0) {
			stripCounts = new int[stripVertexCountsLength];
			ParseUtil.parseIntsInto(stripStr, stripCounts);
		} else {
			//no declared count, so parse the counts first:
			int[] stripInts = new int[1];
			// The first slot is seeded with the string length divided by three (for example, 9
			// characters give 3). After the call it is read back as the number of counts parsed.
			stripInts[0] = stripStr.length() / 3;
			int[] parsedStrips = ParseUtil.splitInts(stripStr, stripInts);
			int stripCount = stripInts[0];
			// A null result or a count of zero ends create without building anything.
			if (parsedStrips != null && stripCount > 0) {
				stripCounts = new int[stripCount];
				System.arraycopy(parsedStrips, 0, stripCounts, 0, stripCount);
			} else
				return;
		}
		createVertexComponents(true);
		//add any extra flags:
		if (flags > 0) {
			vertexFormat |= flags;
			vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
			vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		}
		// The primitive count is the total vertex count, which stripCounts divides into strips.
		primitiveCount = vertexCount;
		try {
			geometry = new TriangleStripArray(primitiveCount, vertexFormat,
					texCoordSetCount, texCoordIndexMap,
					vertexAttrCount, vertexAttrSizes,
					stripCounts);
			applyDataToGeometry();
		} catch (Exception e) {
			throw new XImportException(e);
		}
	}
	
	@Override
	final GeometryOutput createNormalizer() {
		readCreaseAngle();
		boolean genNormals = true;
		// A non-negative crease angle turns off the generate flag. The default of -1 leaves it on.
		if (creaseAngle >= 0) {
			genNormals = false;
		}
		Object coords = getCoordsObject();
		GeometryOutput geoOut = new GeometryOutput();
		geoOut.computeIndexedNormals(coords, stripCounts, creaseAngle, genNormals);
		return geoOut;
	}
	
} // end class TriangleStripReader
