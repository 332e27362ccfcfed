package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleArray;

import org.w3c.dom.Element;

/**
 * Reads a plain triangle list; it needs no per-primitive counts.
 */
final class TriangleArrayReader extends GeometryElementReader {  //note: methods/fields use package access

	TriangleArrayReader(Element array, HashMap elementIds, ElementNode refs, int nodeIndex) {
		// With a crease angle of 0, the output is passed a crease angle of 0.
		creaseAngle = 0f;
		init(array, elementIds, refs, nodeIndex);
	}

	@Override
	final void build() {
		setCounted(true);
		//add any extra flags:
		if (extraFlags > 0) {
			vertexFormatBits |= extraFlags;
			vertexFormatBits &= ~GeometryArray.BY_REFERENCE_INDICES;
			vertexFormatBits &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		}
		// Cleared again even without extra flags, because TriangleArray cannot take indexed-only
		// bits from any source.
		vertexFormatBits &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		vertexFormatBits &= ~GeometryArray.BY_REFERENCE_INDICES;
		vertexCount = totalVertexCount;
		try {
			geometry = new TriangleArray(vertexCount, vertexFormatBits,
					texCoordSetCount, texCoordSetMap,
					vertexAttributeCount, vertexAttributeNameMap);
			store();
		} catch (Exception e) {
			throw new XImportException(e);
		}
	}
	
	@Override
	final GeometryOutput toOutput() {
		prepareOutput();
		Object geometry = buildGeometry();
		GeometryOutput geoOut = new GeometryOutput();
		// 3 is the vertex count of each triangle.
		geoOut.setGeometry(geometry, counts, creaseAngle, 3);
		return geoOut;
	}
	
} // end class TriangleArrayReader
