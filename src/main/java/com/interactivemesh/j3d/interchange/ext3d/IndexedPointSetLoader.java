/*
 * Builds a Java 3D IndexedPointArray from an IndexedPointSet element. The constructor marks the
 * reader as indexed, sets crease angle 0 and hands the element to load. create() takes its index
 * lists from the attrs node as ready-made int arrays rather than parsing attribute strings. It
 * defaults color and vertex attribute indices to the coordinate indices before building the array,
 * applying the indices and then the vertex data.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedPointArray;

import org.w3c.dom.Element;

final class IndexedPointSetLoader extends GeometryElementReader {
  
  IndexedPointSetLoader(Element e, HashMap elementMap, ElementNode attrs, int flags) {
    super();
    indexed = true;
    creaseAngle = 0.0f;
    load(e, elementMap, attrs, flags);
  }

  @Override
  final boolean isStrip() {
    // True only when the vertex format has neither COLOR_3 nor COLOR_4.
    if ((vertexFormat & GeometryArray.COLOR_3) == 0 &&
          (vertexFormat & GeometryArray.COLOR_4) == 0) {
      return true;
    }
    return false;
  }
  
  @Override
  final void create() {

    // Only Coordinates, Colors ...
    createVertexComponents(false);

    // Index
    if (attrs != null) {
      AttributeValue coordIndexVal = null;
      // Without a CoordIndex entry, coordIndices and indexCount keep whatever the base class
      // holds. A CoordIndex entry whose value is null throws.
      if ((coordIndexVal = attrs.getAttribute("CoordIndex")) != null) {
        coordIndices = (int[])coordIndexVal.getValue();
        if (coordIndices == null) {
          throw new XImportException("IndexedPointSet: Cant create coordIndex !!");
        }
        indexCount = coordIndices.length;
      }
    
      // Color ---------CoordColor ----------
      if ((vertexFormat & GeometryArray.COLOR_3) != 0 ||
          (vertexFormat & GeometryArray.COLOR_4) != 0) {
        AttributeValue colorIndexVal = null;
        if ((colorIndexVal = attrs.getAttribute("ColorIndex")) != null) {
          // Without a ColorIndex entry, colorIndices stays as it was before this call.
          colorIndices = (int[])colorIndexVal.getValue();
        }
        if (colorIndices == null &&
              ((vertexFormat & GeometryArray.COLOR_3) != 0 ||
                (vertexFormat & GeometryArray.COLOR_4) != 0)) {
          // Colors fall back to the coordinate indices, which are null when CoordIndex was absent.
          colorIndices = coordIndices;
        }
      }
      
      // VertAttIndex/ ------
      if ((vertexFormat & GeometryArray.VERTEX_ATTRIBUTES) != 0) {  // 4096: VERTEX_ATTRIBUTES
        if (vertexAttrCount <= 0) {
          throw new XImportException("vertAttrCount < 1 !");
        }
        
        ArrayList vertAttrIndices = new ArrayList(vertexAttrCount);
        boolean setAll = true;
        
        ArrayList atrs = null;  // "VertexAttrIndex"
        if (attrs != null) atrs = attrs.getChildren("VertexAttrIndex");
        int dim = 0;
        if (atrs != null && (dim = atrs.size()) > 0){
          // One VertexAttrIndex child is required for each vertex attribute.
          if (vertexAttrCount != dim) {
            throw new XImportException("vertAttrCount != VertexAttrIndex set length !");
          }
          
          int i;
          for (i=0; i<dim; i++) {
            // Empty placeholders let children fill slots by VertexAttrNum in any order. A child
            // lacking a number or indices leaves its slot empty.
            vertAttrIndices.add(new int[0]);
          }
          
          Iterator iter = atrs.iterator();
          ElementNode vertAttrNode = null;
          int[] indices;
          while (iter.hasNext()) {
            vertAttrNode = (ElementNode)iter.next();

            int vs = -1;
            AttributeValue atv = vertAttrNode.getAttribute("VertexAttrNum");
            if (atv != null) {
              vs = atv.getInt();
            }
            
            atv = vertAttrNode.getAttribute("Indices");  // int[]
            if (atv != null) {
              // Point indices carry no separators, so the array is used as given.
              indices = (int[])atv.getValue();
              if (vs >= 0 && indices != null) {
                vertAttrIndices.set(vs, indices);
              }
            }
          }
          
          vertexAttrIndices = vertAttrIndices;
          setAll = false;
        }
        
        // NO VertexAttrIndex: use coordIndices
        if (setAll) {
          int idx;
          for (idx = 0; idx < vertexAttrCount; idx++) {
            vertAttrIndices.add(coordIndices);
          }
          vertexAttrIndices = vertAttrIndices;
        }
        
      }
    }
    
    if (flags > 0) {
      vertexFormat |= flags;

      // Indices are not used by reference
      vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
      vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
    }
    
    // By-reference geometry is sized by the coordinate count
    if ((flags & GeometryArray.BY_REFERENCE) != 0) {
      primitiveCount = coordCount;
    } else {
      primitiveCount = vertexCount;
    }

    // Create IndexedPointArray
    try {

      // Points are always built indexed; there is no non-indexed branch because the constructor
      // takes no useCount.
      geometry = new IndexedPointArray(primitiveCount,
          vertexFormat, texCoordSetCount, texCoordIndexMap,
          vertexAttrCount, vertexAttrSizes,
          indexCount);

      // Apply indices and vertex data
      applyIndices();
      applyDataToGeometry();
      
    } catch (Exception e) {
      throw new XImportException(e);
    }
    
  }
  
}
