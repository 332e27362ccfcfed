/*
 * Builds Java 3D triangle fan geometry from an IndexedTriangleFanSet element. The constructor
 * reads the crease angle after load. create() parses the single "index" list into per-fan counts
 * and uses the coordinate indices for all components. The counts feed the normal calculation when
 * no normals were given, and also the fan array constructors. useIndexCounts selects a
 * TriangleFanArray filled by convertToUnindexed; otherwise an IndexedTriangleFanArray is filled by
 * applyIndices. In both cases the vertex data is applied afterwards.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleFanArray;
import javax.media.j3d.TriangleFanArray;

import org.w3c.dom.Element;

final class IndexedTriangleFanSetLoader extends GeometryElementReader {
  
  IndexedTriangleFanSetLoader(Element e, HashMap elementMap, ElementNode attrs, int flags, boolean useCount) {
    super();
    indexed = true;
    useIndexCounts = useCount;
    load(e, elementMap, attrs, flags);
    readCreaseAngle();
  }

  @Override
  final void create() {

    // Create all components of Coordinate, Normal and Color, ...
    createVertexComponents(false);

    String indexStr = null;
    int[] fanCounts;
    if ((indexStr = geometryElement.getAttribute("index")) != null
          && indexStr.length() > 0) {
      vertexFormat |= GeometryArray.USE_COORD_INDEX_ONLY;  
      
      // The returned counts give each fan's index length. Null or empty throws, because both fan
      // arrays need them.
      fanCounts = createLineTriangleFanStripIndices(indexStr, 3);  // fan index counts
      if (fanCounts == null || fanCounts.length <= 0) {
        throw new XImportException("IndexedTriangleFanSet : No fanIndexCounts, but can't happen !!!!");
      }
    } else {
      // Should never happen, as an IndexedTriangleFanSet must have set Index !!
      throw new XImportException("IndexedTriangleFanSet : No indices, but can't happen !!!!");
    }
    
    // Normal ---------------- Normal --------------
    if (normals == null && normalsBuffer == null) {
      // Normals are computed per fan, using fanCounts, only when none were supplied.
      calculateIndexedNormals(3, true, false, fanCounts, true, false);
    } 

    //
    if (flags > 0) {
      vertexFormat |= flags;
    }
    
    // By-reference geometry is sized by the coordinate count
    if ((flags & GeometryArray.BY_REFERENCE) != 0) {
      primitiveCount = coordCount;
    } else {
      primitiveCount = vertexCount;
    }

    // Create IndexedTriangleFanArray or TriangleFanArray
    try {

      if (useIndexCounts) {   // Export non-indexed geometry !
        // Non-indexed output drops both index flags. Each count becomes indexCount, one vertex per
        // index, while the fan counts are unchanged.
        vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;  // remove "BY_REFERENCE_INDICES"!
        vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;  // remove "USE_COORD_INDEX_ONLY"!
        indexed = false;
        primitiveCount = indexCount;
        vertexCount = indexCount;
        coordCount = indexCount;
        geometry = new TriangleFanArray(primitiveCount,
            vertexFormat, texCoordSetCount, texCoordIndexMap,
            vertexAttrCount, vertexAttrSizes,
            fanCounts);
        convertToUnindexed(true);
      } else {
        geometry = new IndexedTriangleFanArray(primitiveCount,
            vertexFormat, texCoordSetCount, texCoordIndexMap,
            vertexAttrCount, vertexAttrSizes,
            indexCount,
            fanCounts);
        // Apply indices
        applyIndices();
      }
      
      applyDataToGeometry();
      
    } catch (Exception e) {
      // Any failure while building the array is rethrown as an XImportException.
      throw new XImportException(e);
    }
    
  }
  
}
