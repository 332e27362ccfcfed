/*
 * Builds Java 3D quad geometry from an IndexedQuadSet element. The constructor reads the crease
 * angle only after load has run. create() reads the single "index" list with coord-index-only set,
 * computes normals when none were given and merges the caller's flags. It then builds either a
 * QuadArray filled through convertToUnindexed or an IndexedQuadArray filled through applyIndices,
 * before applying the vertex data.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.QuadArray;

import org.w3c.dom.Element;

final class IndexedQuadSetLoader extends GeometryElementReader {

  IndexedQuadSetLoader(Element e, HashMap elementMap, ElementNode attrs, int flags, boolean useCount) {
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
    if ((indexStr = geometryElement.getAttribute("index")) != null
          && indexStr.length() > 0) {
      // One index list serves every vertex component, so the format is marked coord-index-only.
      vertexFormat |= GeometryArray.USE_COORD_INDEX_ONLY;  
      createTriQuadIndices(indexStr, 4);  
    } else {
      // Should never happen, as an IndexedQuadSet must have set Index !!
      throw new XImportException("IndexedQuadSet : No index, but can't happen !!!!");
    }
    
    // Normal ---------------- Normal --------------
    if (normals == null && normalsBuffer == null) {
      // Normals are computed from quads only when neither normal values nor a normal buffer were
      // supplied.
      calculateIndexedNormals(4, false, false, null, true, false);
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

    // Create IndexedQuadArray or QuadArray
    try {

      if (useIndexCounts) {   // Export non-indexed geometry !
        // These two index flags are cleared only for non-indexed output; the indexed branch keeps
        // coord-index-only.
        vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;  // remove "BY_REFERENCE_INDICES"!
        vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;  // remove "USE_COORD_INDEX_ONLY"!
        indexed = false;
        // One vertex per index, so every count becomes indexCount.
        primitiveCount = indexCount;
        vertexCount = indexCount;
        coordCount = indexCount;
        geometry = new QuadArray(primitiveCount,
                  vertexFormat, texCoordSetCount, texCoordIndexMap,
                  vertexAttrCount, vertexAttrSizes);
        convertToUnindexed(true);
      } else {
        geometry = new IndexedQuadArray(primitiveCount,
                    vertexFormat, texCoordSetCount, texCoordIndexMap,
                    vertexAttrCount, vertexAttrSizes,
                    indexCount);
        // Apply indices
        applyIndices();
      }
      
      applyDataToGeometry();
      
    } catch (Exception e) {
      throw new XImportException(e);
    }
  }
  
}
