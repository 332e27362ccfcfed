/*
 * Builds line geometry from a mandatory vertexCount attribute listing the vertices of each
 * polyline. Each count must be at least 2. If every count is exactly 2, the lines are plain
 * segments in a LineArray; otherwise the counts are passed to a LineStripArray. Vertex data is
 * created after the counts are checked, and Java 3D errors are wrapped in XImportException.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;

import org.w3c.dom.Element;

final class LineSet extends GeometryElementReader {
	
	/**
	 * Constructs a Node : LineSet
	 * 
	 */
	LineSet(Element geometryElement, HashMap elementMap, ElementNode attrs, int flags) {
	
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
		
		int[] vertexCounts;
		
		// This local flag, set by the counts, decides the array type; it is separate from the
		// isStrip method.
		boolean isStrip = false;
		
			String vertexCountStr;
			
			if (((vertexCountStr = geometryElement.getAttribute("vertexCount")) != null) && (vertexCountStr.length() > 0)) {
				if (stripVertexCountsLength > 0) {
					// When the strip count is already known, the array is sized exactly and filled
					// in place.
					vertexCounts = new int[stripVertexCountsLength];
					
					ParseUtil.parseIntsInto(vertexCountStr, vertexCounts);
				}
				else {
					// the number of parsed values comes back in counts[0]
					
					int[] counts = { (vertexCountStr.length() / 3) };
					
					vertexCounts = ParseUtil.splitInts(vertexCountStr, counts);
					
					int val = counts[0];
					
					if ((vertexCounts == null) || (val <= 0)) {
						throw new XImportException("LineSet : No vertexCount !!!!");
					}
					else {
						int[] tmp = new int[val];
						
						System.arraycopy(vertexCounts, 0, tmp, 0, val);
						
						vertexCounts = tmp;
					}
				}
				
				int stripCount = vertexCounts.length;
				
				for (int i = 0; i < stripCount; i++) {
					if (vertexCounts[i] < 2) {
						throw new XImportException("LineSet: vertexCount value < 2: " + vertexCounts[i] + " !!!!");
					}
					else if (vertexCounts[i] > 2) {
						isStrip = true;
					}
				}
			}
			else {
				throw new XImportException("LineSet : No vertexCount !!!!");
			}
			
			createVertexComponents(false);
			
			if (flags > 0) {
				vertexFormat |= flags;
				
				// These are non-indexed arrays, so index-related bits from the caller's flags are
				// removed.
				vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES; 
				vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
			}
			
			primitiveCount = vertexCount;
			
			try {
				if (isStrip) {
					geometry =
						new LineStripArray(
							primitiveCount,
							vertexFormat,
							texCoordSetCount,
							texCoordIndexMap,
							vertexAttrCount,
							vertexAttrSizes,
							vertexCounts);
				}
				else {
					geometry = new LineArray(primitiveCount, vertexFormat, texCoordSetCount, texCoordIndexMap, vertexAttrCount, vertexAttrSizes);
				}
				
				applyDataToGeometry();
			}
			catch (Exception ex) {
				throw new XImportException(ex);
			}
	}
}
