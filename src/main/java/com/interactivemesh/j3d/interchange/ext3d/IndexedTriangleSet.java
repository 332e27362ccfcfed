/*
 * Builds a triangle geometry from an element that has an index attribute. It creates the vertex
 * components, reads the index in groups of three, and computes indexed normals if none were
 * supplied. It then emits either an IndexedTriangleArray or, when useIndexCounts is set, a plain
 * TriangleArray with one vertex per index. Any exception from the Java 3D construction is wrapped
 * in XImportException.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.TriangleArray;

import org.w3c.dom.Element;

final class IndexedTriangleSet extends GeometryElementReader {

	/**
	 * Constructs a Node : IndexedTriangleSet
	 * 
	 */
	IndexedTriangleSet(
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
		
		createVertexComponents(false);
		
		String indexStr;
		
		if (((indexStr = geometryElement.getAttribute("index")) == null) || (indexStr.length() <= 0)) {
			throw new XImportException("IndexedTriangleSet : No index, but can't happen !!!!");
		}
		else {
			// Marks the format as index-driven before the indices are built; the unindexed branch
			// below clears this flag again.
			vertexFormat |= GeometryArray.USE_COORD_INDEX_ONLY;
			
			createTriQuadIndices(indexStr, 3);
			
			// Normals are computed only when neither array nor buffer normals were read.
			if ((normals == null) && (normalsBuffer == null)) {
				calculateIndexedNormals(3, false, false, null, true, false);
			}
			
			// Caller flags are merged only when positive, so a flags value of zero or less adds
			// nothing.
			if (flags > 0) {
				vertexFormat |= flags;
			}
			
			if ((flags & GeometryArray.BY_REFERENCE) != 0) {
				primitiveCount = coordCount;
			}
			else {
				primitiveCount = vertexCount;
			}
			
			try {
				// Expands the geometry to one vertex per index, so 4 triangles with 12 indices
				// become a 12-vertex TriangleArray. The index-only and index-by-reference bits are
				// cleared because an unindexed array takes neither.
				if (useIndexCounts) {
					vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
					vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
					
					indexed = false;
					
					primitiveCount = indexCount;
					vertexCount = indexCount;
					coordCount = indexCount;
					
					geometry =
						new TriangleArray(
							primitiveCount,
							vertexFormat,
							texCoordSetCount,
							texCoordIndexMap,
							vertexAttrCount,
							vertexAttrSizes);
					
					convertToUnindexed(true);
				}
				else {
					geometry =
						new IndexedTriangleArray(
							primitiveCount,
							vertexFormat,
							texCoordSetCount,
							texCoordIndexMap,
							vertexAttrCount,
							vertexAttrSizes,
							indexCount);
					
					applyIndices();
				}
				
				applyDataToGeometry();
			}
			catch (Exception ex) {
				throw new XImportException(ex);
			}
		}
	}
}
