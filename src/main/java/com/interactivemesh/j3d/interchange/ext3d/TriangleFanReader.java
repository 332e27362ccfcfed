/*
 * Builds a Java 3D TriangleFanArray from a geometry element whose fanCount attribute lists the
 * vertex count of each fan. create parses these counts first, then builds the vertex components
 * and the array. createNormalizer reuses the same counts to compute normals. If the counts are
 * missing or cannot be parsed, create returns early and builds no geometry.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleFanArray;

import org.w3c.dom.Element;

final class TriangleFanReader extends GeometryElementReader {  //note: methods/fields use package access

	private int[] fanCounts = null;
	
	
	TriangleFanReader(Element fan, HashMap elementMap, ElementNode attrs, int flags) {
		// A crease angle of -1 is the negative default. It makes createNormalizer generate normals
		// unless the element supplies a non-negative angle.
		creaseAngle = -1f;
		load(fan, elementMap, attrs, flags);
	}

	@Override
	final void create() {
		// Returning here leaves the geometry unbuilt, and fanCounts stays null.
		String fanStr = geometryElement.getAttribute("fanCount");
		if (fanStr == null || fanStr.length() <= 0)
			//don't build fan if no fanCount given:
			return;
		// When a length was already declared, the counts are parsed straight into an array of
		// exactly that size.
		if (stripVertexCountsLength > 0) {
			fanCounts = new int[stripVertexCountsLength];
			ParseUtil.parseIntsInto(fanStr, fanCounts);
		} else {
			//no declared count, so parse the counts first:
			int[] fanInts = new int[1];
			// The first slot is seeded with the string length divided by three (for example, 12
			// characters give 4). After the call it is read back as the number of counts parsed.
			fanInts[0] = fanStr.length() / 3;
			int[] parsedFans = ParseUtil.splitInts(fanStr, fanInts);
			int fanCount = fanInts[0];
			if (parsedFans != null && fanCount > 0) {
				fanCounts = new int[fanCount];
				System.arraycopy(parsedFans, 0, fanCounts, 0, fanCount);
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
		// For a non-indexed fan array, the primitive count passed on is the total vertex count.
		// The counts in fanCounts split that total into fans.
		primitiveCount = vertexCount;
		try {
			geometry = new TriangleFanArray(primitiveCount, vertexFormat,
					texCoordSetCount, texCoordIndexMap,
					vertexAttrCount, vertexAttrSizes,
					fanCounts);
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
		geoOut.computeIndexedNormalsUnwound(coords, fanCounts, creaseAngle, genNormals);
		return geoOut;
	}
	
} // end class TriangleFanReader
