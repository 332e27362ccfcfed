package com.interactivemesh.j3d.interchange.ext3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TriangleArray;

import org.w3c.dom.Element;

/**
 * Loads an IndexedFaceSet whose faces must all be triangles or quads. Uniform faces are kept as
 * they are; a mix of both is triangulated.
 */
final class IndexedFaceSetLoader extends GeometryElementReader {

  // True if all faces are of one primitive type (all triangles or all quads)
  private boolean uniformPrimitives = false;
  
  private int primitiveDim = 3;  // 3 = triangles, 4 = quads

  /**
   * A negative creaseAngle is clamped to 0, and a non-numeric value makes parseFloat throw
   * NumberFormatException. The angle is set before load(...) is called.
   */
  IndexedFaceSetLoader(Element e, HashMap elementMap, ElementNode attrs, int flags, boolean useCount) {
    super();
    indexed = true;
    useIndexCounts = useCount;
    
    creaseAngle = 0.0f;
    String creaseStr = e.getAttribute("creaseAngle");
    if (creaseStr != null && creaseStr.length() > 0) {
      creaseAngle = Math.max(0.0f, Float.parseFloat(creaseStr));
    }
    
    load(e, elementMap, attrs, flags);
  }

  @Override
  final void create() {

    AttributeValue attrVal = null;
    // A PrimitiveDim child declares the faces uniform up front, so coordIndex is then parsed by
    // parseIndicesWithCount and the face-size scan below is skipped.
    if (attrs != null && (attrVal = attrs.getAttribute("PrimitiveDim")) != null) {
      int dim = attrVal.getInt();
      if (dim == 3 || dim == 4) {
        uniformPrimitives = true;
        primitiveDim = dim;
      } else {
        throw new XImportException("IndexedFaceSet : PrimitiveDim neither 3 nor 4 !!");
      }
    }
    
    // Create all components of Coordinate, Normal and Color, ...
    createVertexComponents(false);

    String indexStr = null;
    if ((indexStr = geometryElement.getAttribute("coordIndex")) != null
          && indexStr.length() > 0) {
      if (!uniformPrimitives) {
        // count[0] holds the number of parsed indices afterwards
        int[] count = {indexStr.length() / 4};
        int[] buf = ParseUtil.splitInts(indexStr, count);
        int dim = count[0];
        if (buf == null || buf.length <= 0) {
          throw new XImportException("IndexedFaceSet: Can't create coord indices !!");
        }
        if (dim < 3) {
          throw new XImportException("IndexedFaceSet : Number of coord indices < 3 !!");
        }
    
        // Count primitive number, check the primitives are triangles or quads or neither!
        int i;
        int n = 0;
        boolean primit_3 = false, primit_4 = false, uniform = true;
        // n counts the entries of one face including its -1, so 4 means a triangle and 5 means a
        // quad. For example "0 1 2 -1 2 3 4 5 -1" sets both flags. Every face is scanned, and any
        // other face size throws.
        for (i=0; i<dim; i++) {
          n++;
          if (buf[i] < 0) {  // the -1 position
            if (n == 4) {  // triangle
              primit_3 = true;
            } else if (n == 5) {  // quad
              primit_4 = true;
            } else {
              throw new XImportException("IndexedFaceSet 1 : Neither triangle nor quad indices !!");
            }
            if (primit_3 && primit_4) {
              uniform = false;
            }
            n = 0;
          }
        }

        // The last face may lack its -1 terminator, and is checked after a mix as well
        if (uniform || n > 0) {
          // Here n counts only the indices after the last -1. A value of 0 means the list ended
          // with a terminator.
          if (n == 3) {
            primit_3 = true;
          } else if (n ==4) {
            primit_4 = true;
          } else if (n > 0) {
            throw new XImportException("IndexedFaceSet 2 : Neither triangle nor quad indices !!");
          }

          // Check buf[] just one kind of primitives!
          if (primit_3 && primit_4) {
            uniform = false;
          } else if (primit_3) {
            primitiveDim = 3;
            uniform = true;
          } else if (primit_4) {
            primitiveDim = 4;
            uniform = true;
          } else {  //!primit_3 && !primit_4
            throw new XImportException("IndexedFaceSet 3 : Neither triangle nor quad indices !!");
          }
        }
        // Uniform faces are split by primitiveDim. Mixed faces are triangulated, which also forces
        // primitiveDim to 3.
        uniformPrimitives = uniform;
        
        // Split primitives or triangulate! (primitiveDim leads the way)
        int[] ints = new int[dim];
        System.arraycopy(buf, 0, ints, 0, dim);  // buf is larger than actual needed
        if (uniformPrimitives) {
          coordIndices = splitPrimitives(ints, ints.length);
        } else {
          coordIndices = triangulateFaces(ints);
        }
        
      } else {
        coordIndices = parseIndicesWithCount(indexStr, indexArrayLength, "coord");
      }
      // This is the index count after terminators are dropped or faces triangulated, e.g. "0 1 2 3
      // -1" gives 4, or 6 once triangulated.
      indexCount = coordIndices.length;
    } else {
      // Should never happen, as an IndexedFaceSet must have set CoordIndex !!
      throw new XImportException("IndexedFaceSet : No coordIndex, but can't happen !!!!");
    }
    
    if (primitiveDim != 3 && primitiveDim != 4) {
      throw new XImportException("IndexedFaceSet: Neither triangles nor quads !!");
    }

    // Normal ---------------- Normal --------------
    if (normals == null && normalsBuffer == null) {
      // Without given normals, they are computed from coordIndices with the final primitiveDim.
      calculateIndexedNormals(primitiveDim, false, false, null, false, useIndexCounts);
    } else {
      if ((indexStr = geometryElement.getAttribute("normalIndex")) != null
            && indexStr.length() > 0) {
        // Normal indices are parsed the same way as coord indices so both lists stay aligned per
        // vertex. Without normalIndex, the coord indices are shared.
        if (uniformPrimitives) {
          normalIndices = parseIndicesWithCount(indexStr, indexArrayLength, "normal");
        } else {
          normalIndices = parseIndices(indexStr, "normal");
        }
      } else {
        normalIndices = coordIndices;
      }
    }
      
    // Color ---------CoordColor ----------
    // Create color index!
    if ((vertexFormat & GeometryArray.COLOR_3) != 0 ||
        (vertexFormat & GeometryArray.COLOR_4) != 0) {
      if ((indexStr = geometryElement.getAttribute("colorIndex")) != null
            && indexStr.length() > 0) {
        if (uniformPrimitives) {
          colorIndices = parseIndicesWithCount(indexStr, indexArrayLength, "color");
        } else {
          colorIndices = parseIndices(indexStr, "color");
        }
      } else {
        colorIndices = coordIndices;
      }
    }
      
    // TexCoord and TexCoord Index ----- TexCoText ----
    if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 ||
        (vertexFormat & GeometryArray.TEXTURE_COORDINATE_3) != 0 ||
        (vertexFormat & GeometryArray.TEXTURE_COORDINATE_4) != 0) {
      
      if (texCoordSetCount <=0) {
        throw new XImportException("texCoordSetCount < 1 !");
      }
      // Create tex index set with coordIndex
      // if no "texCoordIndex" attribute and no "TexCoordIndex" children.
      ArrayList texIndices = new ArrayList(texCoordSetCount);
      boolean setAll = true;
      
      // 1. texCoordIndex attribute!
      if ((indexStr = geometryElement.getAttribute("texCoordIndex")) != null
            && indexStr.length() > 0) {
        int[] indi;
        if (uniformPrimitives) {
          indi = parseIndicesWithCount(indexStr, indexArrayLength, "texCoord");
        } else {
          indi = parseIndices(indexStr, "texCoord");
        }
        for (int set = 0; set < texCoordSetCount; set++) {
          texIndices.add(indi);
        }
        setAll = false;
      }
      
      // 2. TexCoordIndex!
      ArrayList atrs = null;
      if (attrs != null) atrs = attrs.getChildren("TexCoordIndex");
      if (atrs != null && atrs.size() > 0) {
        // Empty placeholders let set(tsn, ...) address each slot. A child without TexCoordSet
        // keeps its empty array, and a TexCoordSet at or beyond the list size throws
        // IndexOutOfBoundsException.
        int i, dim = atrs.size();
        for (i=0; i < dim; i++) {
          texIndices.add(new int[0]);
        }
        
        Iterator iter = atrs.iterator();
        ElementNode texIndNode = null;
        int[] indices;
        while (iter.hasNext()) {
          texIndNode = (ElementNode)iter.next();

          int tsn = -1;
          AttributeValue atv = texIndNode.getAttribute("TexCoordSet");
          if (atv != null) {
            tsn = atv.getInt();
          }
          
          atv = texIndNode.getAttribute("Indices");  // int[]
          if (atv != null) {
            indices = (int[])atv.getValue();
            // The list is split by the current primitiveDim, so it must hold faces of exactly that
            // size.
            indices = splitPrimitives(indices, indices.length);
            if (tsn >= 0 && indices != null) {
              texIndices.set(tsn, indices);
            }
          }
        }
        
        setAll = false;
      }
        
      // NO TexCoordIndices: use coordIndices
      if (setAll) {
        int idx;
        for (idx = 0; idx < texCoordSetCount; idx++) {
          texIndices.add(coordIndices);
        }
      }
      
      // Replace all!
      texCoordIndices = texIndices;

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
          // Each vertex attribute needs exactly one VertexAttrIndex child.
          if (vertexAttrCount != dim) {
            throw new XImportException("vertAttrCount != VertexAttrIndex set length !");
          }
          
          int i;
          for (i=0; i < dim; i++) {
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
              indices = (int[])atv.getValue();
              indices = splitPrimitives(indices, indices.length);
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
    
    //
    if (flags > 0) {
      // The index arrays are built here as separate lists, so by-reference indices and coord-only
      // indexing are cleared from the format.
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

    // Create IndexedTriangleArray or TriangleArray
    try {
      
      // Non-indexed output turns every index into a vertex, so all counts become indexCount. For
      // example, 2 quads give indexCount 8, which means a QuadArray of 8 vertices.
      if (useIndexCounts) {   // Export non-indexed geometry !
        indexed = false;
        primitiveCount = indexCount;
        vertexCount = indexCount;
        coordCount = indexCount;
      }
      
      if (primitiveDim == 3) {
        if (useIndexCounts) {  // Export non-indexed geometry !
          geometry = new TriangleArray(primitiveCount,
              vertexFormat, texCoordSetCount, texCoordIndexMap,
              vertexAttrCount, vertexAttrSizes);
        } else {
          geometry = new IndexedTriangleArray(primitiveCount,
              vertexFormat, texCoordSetCount, texCoordIndexMap,
              vertexAttrCount, vertexAttrSizes,
              indexCount);
        }
      } else {  // primitiveDim == 4
        if (useIndexCounts) {  // Export non-indexed geometry !
          geometry = new QuadArray(primitiveCount,
              vertexFormat, texCoordSetCount, texCoordIndexMap,
              vertexAttrCount, vertexAttrSizes);
        } else {
          geometry = new IndexedQuadArray(primitiveCount,
              vertexFormat, texCoordSetCount, texCoordIndexMap,
              vertexAttrCount, vertexAttrSizes,
              indexCount);
        }
      }
      
      // This runs only after the geometry object exists, and before applyDataToGeometry().
      if (useIndexCounts) { // Export non-indexed geometry !
        convertToUnindexed(false);
      } else {
        applyIndices();
      }
      
      applyDataToGeometry();
      
    } catch (Exception e) {
      // Any failure while building the Java 3D geometry surfaces as XImportException.
      throw new XImportException(e);
    }
    
  }
    
  // Parses an index list and triangulates its faces.
  private int[] parseIndices(String indexStr, String errorStr) {
    // count[0] holds the number of parsed indices afterwards
    int[] count = {indexStr.length() / 4};
    // This is used for mixed faces. The result is always triangulated, so it lines up with the
    // triangulated coord indices.
    int[] buf = ParseUtil.splitInts(indexStr, count);
    int dim = count[0];
    if (buf == null || buf.length <= 0) {
      throw new XImportException("IndexedFaceSet: Can't create "+ errorStr +" indices !!");
    }
    if (dim < 3) {
      throw new XImportException("IndexedFaceSet : Number of coord indices < 3 !!");
    }
    
    // Split into proper dimension primitives, but always TRIANGLES !
    int[] ints = new int[dim];
    System.arraycopy(buf, 0, ints, 0, dim);  // buf is larger than actual needed
    return triangulateFaces(ints);
  }
  
  // Parses an index list of uniform primitives.
  private int[] parseIndicesWithCount(String indexStr, int indexLen, String errorStr) {
    int[] indices = null;
    // When indexArrayLength is known, the string fills an array of exactly that length and is not
    // split. Otherwise the -1 terminators are removed by splitPrimitives.
    if (indexLen > 0) {
      indices = new int[indexLen];
      ParseUtil.parseIndicesInto(indexStr, indices);
    } else {
      int[] count = {indexStr.length() / 4};
      indices = ParseUtil.splitInts(indexStr, count);
      if (indices == null || indices.length <= 0) {
        throw new XImportException("IndexedFaceSet: Can't create "+ errorStr +" indices !!");
      }
      
      // Split into proper dimension primitives.
      int dim = count[0];
      indices = splitPrimitives(indices, dim);
    }
    
    return indices;
  }
  
  // Can check primitive purity!
  private int[] splitPrimitives(int[] ints, int dim) {
    // Faces take a fixed stride of primitiveDim + 1, and the last one may lack its -1. For
    // triangles, dim 8 and dim 7 both give 2 faces and 6 indices. The entry at each stride end is
    // skipped without checking that it is -1.
    if (dim < primitiveDim) {
      throw new XImportException("IndexedFaceSet : Number of indices < "+ primitiveDim +" !!");
    }
    
    // Drop the -1 terminators between the primitives.
    int i;
    int[] indices;
    if (primitiveDim == 3) {
      int amount;
      if (dim % 4 == 0) {  // terminator at end!
        amount = dim / 4;
      } else if ((dim+1) % 4 == 0) {  // no terminator at end!
        amount = (dim+1) / 4;
      } else {
        throw new XImportException("IndexedFaceSet : Not purely triangle indices, indices length = "+ dim +" !!");
      }
      indices = new int[amount * 3];
      i = 0;
      for (int k=0; k < dim; k+=4) {
        indices[i++] = ints[k  ];
        indices[i++] = ints[k+1];
        indices[i++] = ints[k+2];
      }
    } else {  // primitiveDim == 4
      int amount;
      if (dim % 5 == 0) {  // terminator at end!
        amount = dim / 5;
      } else if ((dim+1) % 5 == 0) {  // no terminator at end!
        amount = (dim+1) / 5;
      } else {
        throw new XImportException("\nIndexedFaceSet : Not purely quad indices, indices length = "+ dim +" !!");
      }
      indices = new int[amount * 4];
      i = 0;
      for (int k=0; k < dim; k+=5) {
        indices[i++] = ints[k  ];
        indices[i++] = ints[k+1];
        indices[i++] = ints[k+2];
        indices[i++] = ints[k+3];
      }
    }
    
    return indices;
  }
  
  // Only need to split Quads into Triangles, since Quad = 2 * Triangle.
  private int[] triangulateFaces(int[] coords) {
    // Count primitive number
    int i, n, N = coords.length;
    n = 0;
    if (N < 3) {
      throw new XImportException("IndexedFaceSet : Number of indices < 3 !!");
    }

    // Set primitive dimension as Triangle !
    primitiveDim = 3;

    // Sized as if the last face were terminated by -1
    int len_tri = (N + 2) / 5 * 6;
    int[] tri_inds = new int[len_tri];
    int q = 0;
    for (i=0; i<N; i++) {
      n++;
      if (coords[i] < 0) {  // the -1 position
        if (n == 4) {  // triangle
          tri_inds[q++] = coords[i-3];
          tri_inds[q++] = coords[i-2];
          tri_inds[q++] = coords[i-1];
        } else if (n == 5) {  // quad
          tri_inds[q++] = coords[i-4];
          tri_inds[q++] = coords[i-2];
          tri_inds[q++] = coords[i-1];
          tri_inds[q++] = coords[i-4];
          tri_inds[q++] = coords[i-3];
          tri_inds[q++] = coords[i-2];
        }
        n = 0;
      }
    }
    // The final face may lack its -1. Here n counts only its indices.
    if (n == 3) {
      tri_inds[q++] = coords[i-3];
      tri_inds[q++] = coords[i-2];
      tri_inds[q++] = coords[i-1];
    } else if (n ==4) {
      tri_inds[q++] = coords[i-4];
      tri_inds[q++] = coords[i-2];
      tri_inds[q++] = coords[i-1];
      tri_inds[q++] = coords[i-4];
      tri_inds[q++] = coords[i-3];
      tri_inds[q++] = coords[i-2];
    }

    // Trim to the used length
    int[] newInts = new int[q];
    q = 0;
    // q is always a multiple of 3, so copying in steps of 3 fills newInts exactly.
    for (i=0; i<newInts.length; i+=3) {
      newInts[q] = tri_inds[q++];
      newInts[q] = tri_inds[q++];
      newInts[q] = tri_inds[q++];
    }

    return newInts;
  }
  
}
