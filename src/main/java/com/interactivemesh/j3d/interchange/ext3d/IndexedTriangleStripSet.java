/*
 * Builds triangle-strip geometry from an element that has an index attribute. Parsing the index
 * yields the per-strip vertex counts, and an empty or missing result throws XImportException.
 * Normals are computed with strip awareness if none were supplied. The result is either an
 * IndexedTriangleStripArray or, when useIndexCounts is set, an unindexed TriangleStripArray that
 * reuses the same strip counts.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.TriangleStripArray;

import org.w3c.dom.Element;

final class IndexedTriangleStripSet extends GeometryElementReader {

	/**
	 * Constructs a Node : IndexedTriangleStripSet
	 * 
	 */
	IndexedTriangleStripSet(
		Element geometryElement,
		HashMap elementMap,
		ElementNode attrs,
		int flags,
		boolean useIndexCounts) 
	{
		indexed = true;
		
		this.useIndexCounts = useIndexCounts;
		 
		load(geometryElement, elementMap, attrs, flags);
		
		readCreaseAngle();
	}
	
	
	/**
	 * A 3D Node has a custom create function.
	 */
	@Override
	final void create() {
		
		int[] stripVertexCounts;

		createVertexComponents(false);
		
		String indexStr;
		
		if (((indexStr = geometryElement.getAttribute("index")) == null) || (indexStr.length() <= 0)) {
			throw new XImportException("IndexedTriangleStripSet : No index, but can't happen !!!!");
		}
		else {
			vertexFormat |= GeometryArray.USE_COORD_INDEX_ONLY;
			
			// The returned array holds one vertex count per strip, and both array constructors
			// below require it.
			stripVertexCounts = createLineTriangleFanStripIndices(indexStr, 3);
			
			if ((stripVertexCounts != null) && (stripVertexCounts.length > 0)) {
				if ((normals == null) && (normalsBuffer == null)) {
					// The strip counts are passed so normals follow the strip layout rather than
					// independent triangles.
					calculateIndexedNormals(3, false, true, stripVertexCounts, true, false);
				}
				
				if (flags > 0) {
					vertexFormat |= flags;
				}
				
				// With BY_REFERENCE set, the array is sized by coordCount; otherwise it is sized by
				// vertexCount.
				if ((flags & GeometryArray.BY_REFERENCE) != 0) {
					primitiveCount = coordCount;
				}
				else {
					primitiveCount = vertexCount;
				}
				
				try {
					// Each index becomes its own vertex, so vertexCount, coordCount and
					// primitiveCount all take indexCount. The strip counts must sum to that total,
					// because they are reused unchanged.
					if (useIndexCounts) {
						vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
						vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
						
						indexed = false;
						
						primitiveCount = indexCount;
						vertexCount = indexCount;
						coordCount = indexCount;
					
						geometry =
							new TriangleStripArray(
								primitiveCount,
								vertexFormat,
								texCoordSetCount,
								texCoordIndexMap,
								vertexAttrCount,
								vertexAttrSizes,
								stripVertexCounts);
						
						convertToUnindexed(true);
					}
					else {
						geometry =
							new IndexedTriangleStripArray(
								primitiveCount,
								vertexFormat,
								texCoordSetCount,
								texCoordIndexMap,
								vertexAttrCount,
								vertexAttrSizes,
								indexCount,
								stripVertexCounts);
						
						applyIndices();
					}
					
					applyDataToGeometry();
				}
				catch (Exception ex) {
					throw new XImportException(ex);
				}
			}
			else {
				throw new XImportException("IndexedTriangleStripSet : No stripIndexCounts, but can't happen !!!!");
			}
		}
	}
}
