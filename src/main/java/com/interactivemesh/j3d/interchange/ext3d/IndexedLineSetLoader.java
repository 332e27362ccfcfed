/*
 * Builds Java 3D line geometry from an IndexedLineSet element. The constructor marks the reader as
 * indexed, stores the useCount choice and hands the element to load. create() turns coordIndex
 * into per-strip counts and resolves the color and vertex attribute index lists into inherited
 * fields. It then picks one of four array classes: a plain line array when every strip has exactly
 * two indices, a strip array otherwise, and the non-indexed variant when useIndexCounts is set.
 * All index fields are filled before applyIndices or convertToUnindexed and applyDataToGeometry
 * are called.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;

import org.w3c.dom.Element;

final class IndexedLineSetLoader extends GeometryElementReader {
  
  IndexedLineSetLoader(Element e, HashMap elementMap, ElementNode attrs, int flags, boolean useCount) {
    super();
    indexed = true;
    useIndexCounts = useCount;

    load(e, elementMap, attrs, flags);
  }

  @Override
  final boolean isStrip() {
    // Reports a strip only when the vertex format has neither COLOR_3 nor COLOR_4. It does not use
    // the strip counts, which the local isStrip in create() tests.
    if ((vertexFormat & GeometryArray.COLOR_3) == 0 &&
          (vertexFormat & GeometryArray.COLOR_4) == 0) {
      return true;
    }
    return false;
  }
  
  @Override
  final void create() {

    // Create all components of Coordinate, Normal and Color, ...
    createVertexComponents(false);

    String indexStr = null;
    int[] stripCounts;
    if ((indexStr = geometryElement.getAttribute("coordIndex")) != null
          && indexStr.length() > 0) {
      // The returned array becomes the per-strip index counts given to the strip array
      // constructors. Null or empty throws, so a strip array is never built without counts.
      stripCounts = createLineTriangleFanStripIndices(indexStr, 2);  // strip index counts
      if (stripCounts == null || stripCounts.length <= 0) {
        throw new XImportException("IndexedLineSet : No stripIndexCounts, but can't happen !!!!");
      }
    } else {
      // Should never happen, as an IndexedLineSet must have set CoordIndex !!
      throw new XImportException("IndexedLineSet : No coordIndex, but can't happen !!!!");
    }
    
    // Color ---------CoordColor ----------
    if ((vertexFormat & GeometryArray.COLOR_3) != 0 ||
        (vertexFormat & GeometryArray.COLOR_4) != 0) {
      if ((indexStr = geometryElement.getAttribute("colorIndex")) != null
            && indexStr.length() > 0) {
        // With no fixed index length, the color list is parsed freely and its separators are
        // stripped. For example, "0 1 2 -1 3 4" parses to 6 entries and leaves [0,1,2,3,4], 5
        // indices.
        if (indexArrayLength <= 0) {
          int[] dups;
          // count[0] holds the number of parsed indices afterwards
          int[] count = {indexStr.length() / 4};
          int[] indi = ParseUtil.splitInts(indexStr, count);
          int dim = count[0];
          if (indi == null || dim <= 0) {
            throw new XImportException("IndexedLineSet getLineIndices: Can't create indices !!");
          }
          dups = new int[dim];
          int i, idx = 0;
          for (i=0; i<dim; i++) {
            int ind = indi[i];
            // Only an exact -1 is dropped; any other negative value is kept as an index.
            if (ind != -1) dups[idx++] = ind;
          }
          dim = idx;
          // Fewer than two remaining indices cannot form a line, so this throws.
          if (dim < 2) {
            throw new XImportException("IndexedLineSet: length of indices < 2 !!");
          }
          indi = new int[dim];
          System.arraycopy(dups, 0, indi, 0, dim);
          colorIndices = indi;
        } else {
          // With a known index length, the list is parsed into an array of exactly
          // indexArrayLength entries.
          int[] indices = new int[indexArrayLength];
          ParseUtil.parseIndicesInto(indexStr, indices);
          colorIndices = indices;
        }
      } else {
        // Without colorIndex, colors share the coordinate index array itself rather than a copy.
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
      if (atrs != null) {
        int dim = atrs.size();
        if (dim > 0){
          // Each vertex attribute needs its own VertexAttrIndex child, so the child count must
          // match vertexAttrCount.
          if (vertexAttrCount != dim) {
            throw new XImportException("vertAttrCount != VertexAttrIndex set length !");
          }
          
          int i;
          for (i=0; i < dim; i++) {
            // Empty placeholders let set(vs, ...) fill slots in any order. A child without
            // VertexAttrNum or Indices leaves its slot empty, and a number at or past the list
            // size makes ArrayList.set throw.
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
              indices = (int[])atv.getValue();  // may contain -1 !!!
              // Child index lists may still hold -1 separators, which are removed before use.
              indices = removeLineTerminators(indices);
              if (vs >= 0 && indices != null) {
                vertAttrIndices.set(vs, indices);
              }
            }
          }
          
          setAll = false;
          vertexAttrIndices = vertAttrIndices;
        }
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
    
    // Any strip not of length 2 requires a strip array
    boolean isStrip = false;
    int i;
    // One strip of any length other than 2 switches the whole geometry to a strip array. For
    // example, counts [2,2,3] give a strip array and [2,2] a plain line array.
    for (i = 0; i < stripCounts.length; i++) {
      if (stripCounts[i] != 2) {
        isStrip = true;
        break;
      }
    }

    //
    if (flags > 0) {
      // Caller flags are merged into the format, but the indices here are always copied, so
      // by-reference indices and coord-index-only are cleared.
      vertexFormat |= flags;

      // Indices are not used by reference
      vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
      vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
    }
    
    // By-reference geometry is sized by the coordinate count
    if ((flags & GeometryArray.BY_REFERENCE) != 0) {
      // By-reference data is sized by its coordinate count; copied data by its vertex count.
      primitiveCount = coordCount;
    } else {
      primitiveCount = vertexCount;
    }

    // Create line (strip) array
    try {

      // Non-indexed output holds one vertex per index, so every count becomes indexCount.
      if (useIndexCounts) {   // Export non-indexed geometry !
        indexed = false;
        primitiveCount = indexCount;
        vertexCount = indexCount;
        coordCount = indexCount;
      }
      
      if (isStrip) {
        if (useIndexCounts) {  // Export non-indexed geometry !
          geometry = new LineStripArray(primitiveCount,
              vertexFormat, texCoordSetCount, texCoordIndexMap,
              vertexAttrCount, vertexAttrSizes,
              stripCounts);
        } else {
          geometry = new IndexedLineStripArray(primitiveCount,
              vertexFormat, texCoordSetCount, texCoordIndexMap,
              vertexAttrCount, vertexAttrSizes,
              indexCount,
              stripCounts);
        }
      } else {
        if (useIndexCounts) {  // Export non-indexed geometry !
          geometry = new LineArray(primitiveCount,
              vertexFormat, texCoordSetCount, texCoordIndexMap,
              vertexAttrCount, vertexAttrSizes);
        } else {
          geometry = new IndexedLineArray(primitiveCount,
              vertexFormat, texCoordSetCount, texCoordIndexMap,
              vertexAttrCount, vertexAttrSizes,
              indexCount);
        }
      }
      
      if (useIndexCounts) {   // Export non-indexed geometry !
        convertToUnindexed(false);
      } else {
        applyIndices();
      }
      
      applyDataToGeometry();
      
    } catch (Exception e) {
      // Any failure while building the array is rethrown as an XImportException.
      throw new XImportException(e);
    }
    
  }
  
  // Removes the -1 line terminators from an index list.
  private int[] removeLineTerminators(int[] orig) {
    // With a fixed length, non-(-1) entries fill an array of indexArrayLength, and unused slots
    // stay 0. For example, [0,1,-1,2,3] with length 4 gives [0,1,2,3].
    int k, len = orig.length;
    if (indexArrayLength > 0) {
      int[] ints = new int[indexArrayLength];
      int n = 0;
      for (k=0; k<len; k++) {
        int ind = orig[k];
        if (ind != -1) ints[n++] = ind;
      }
      return ints;
    }
    int[] dups = new int[len];
    int n = 0;
    for (k=0; k<len; k++) {
      int ind = orig[k];
      if (ind != -1) {
        dups[n++] = ind;
      }
    }
    // Without a fixed length, the result is trimmed to the kept entries and must hold at least
    // two.
    if (n < 2) {
      throw new XImportException("IndexedLineSet: length of indices < 2 !!");
    }
    len = n;
    int[] ints = new int[len];
    System.arraycopy(dups, 0, ints, 0, len);
    return ints;
  }

}
