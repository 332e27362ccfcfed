/*
 * Computes per-vertex normals for triangle and quadrilateral geometry whose coordinates arrive as
 * float[], double[], FloatBuffer or DoubleBuffer, three components per vertex. Each entry method
 * first turns its input into a flat list of primitives, by splitting strips or fans or by merging
 * vertices with equal coordinates. computeFaceNormal then writes a unit normal per primitive into
 * the shared faceNormals field. An averaging or crease-angle pass combines those face normals into
 * vertex normals. Results stay in the normalArray, normalBuffer and indexMap fields, read through
 * the getters, until the next compute call or clear(). The per-vertex reference counts handed
 * between passes are consumed, so every run builds fresh ones.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances hold mutable state. Every compute call overwrites the scratch fields and replaces
 * output fields, so one instance serves one computation at a time. Its results must be read
 * through the getters before the next compute call replaces them.
 */
final class GeometryOutput {
    /**
     * Target of every computeFaceNormal overload: three floats per primitive, at offset primitive
     * number * 3. Callers allocate it before computeFaceNormal runs, because that method writes
     * into whatever array is here. A slot whose cross product has zero length keeps its earlier
     * value, which is 0 in a freshly allocated array.
     */
    private float[] faceNormals = null;
    /**
     * Scratch output of the float overloads of computeFaceNormal: the raw cross-product components
     * and then the reciprocal length. smoothNormalsByCrease and accumulateFaceNormals also reuse
     * length as a temporary while normalizing sums.
     */
    private float nx, ny, nz, length;
    /**
     * Edge vectors v2 - v1 and v3 - v1 of the float overloads, overwritten by each call.
     */
    private float e1x = 0.0f, e1y = 0.0f, e1z = 0.0f;
    private float e2x = 0.0f, e2y = 0.0f, e2z = 0.0f;
    /**
     * Double-precision counterparts used by the double[] and DoubleBuffer overloads, so the edges,
     * cross product and length are formed in double before the final cast to float.
     */
    private double dNx, dNy, dNz, dLength;
    private double de1x = 0.0, de1y = 0.0, de1z = 0.0;
    private double de2x = 0.0, de2y = 0.0, de2z = 0.0;

    /**
     * Result of the last compute call that wrote to a Java array, three floats per normal. Which
     * vertex owns which slot depends on the entry method: per input vertex, per coordinate index,
     * per index position, or per shared normal numbered through indexMap.
     */
    private float[] normalArray = null;
    /**
     * Direct, native-order result written when the coordinates are a FloatBuffer or DoubleBuffer.
     * It is left at position 0 with the limit at capacity, and wrapped read-only when the input
     * buffer was read-only. A compute call replaces only the output it writes, so an older
     * normalArray or normalBuffer stays until clear().
     */
    private FloatBuffer normalBuffer = null;
    /**
     * Filled by smoothNormalsIntoMap: entry i is the number of the shared normal for position i of
     * the coordinate index list, and that normal sits at number * 3 in normalArray or
     * normalBuffer.
     */
    private int[] indexMap = null;

    // Internal class FloatVector3 to store x,y,z values to be used as hashtable entries
    private final class FloatVector3 {
        /**
         * Mutable so that add and normalize can build a cluster normal in place. An instance used
         * as a HashMap key must not change after insertion, or later lookups by its hash miss it.
         */
        float xValue, yValue, zValue;

        FloatVector3(float x, float y, float z) {
            xValue = x;
            yValue = y;
            zValue = z;
        }

        // adds the given components to this vector
        private void add(float x, float y, float z) {
            xValue += x;
            yValue += y;
            zValue += z;
        }

        // scales this vector to unit length
        private void normalize() {
            // The division is skipped for a zero-length vector, so a zero vector stays zero
            // instead of turning into NaN components.
            float len = (float) Math.sqrt(xValue*xValue + yValue*yValue + zValue*zValue);
            if (len != 0.0f) {
                len = 1.0f / len;
                xValue *= len;
                yValue *= len;
                zValue *= len;
            }
        }

        /**
         * XOR of the raw bit patterns of the three floats. Permutations of the same components,
         * such as (1,2,3) and (3,2,1), share a hash and are told apart only by equals.
         */
        public int hashCode() {
            return Float.floatToIntBits(xValue) ^ Float.floatToIntBits(yValue) ^ Float.floatToIntBits(zValue);
        }

        /**
         * Exact component comparison with ==, no tolerance: points or normals that differ in the
         * last bit count as different keys.
         */
        public boolean equals(Object t) {
            return ((t instanceof FloatVector3) &&
                    (((FloatVector3)t).xValue == xValue) &&
                    (((FloatVector3)t).yValue == yValue) &&
                    (((FloatVector3)t).zValue == zValue));
        }
    }


    // Internal class DoubleVector3 to store x,y,z values to be used as hashtable entries
    private final class DoubleVector3 {
        /**
         * No method changes these after construction, so the hash cached below stays valid while
         * an instance is a map key.
         */
        private double xValue, yValue, zValue;
        private int hash;

        DoubleVector3(double x, double y, double z) {
            xValue = x;
            yValue = y;
            zValue = z;
            // Each 64-bit pattern is folded to 32 bits by XOR of its high and low halves, the same
            // folding Double.hashCode uses, and the three results are XORed. The hash is computed
            // once here because hashCode runs on every map lookup and insertion.
            long temp;
            temp = Double.doubleToLongBits(x);
            hash = (int) (temp >>> 32);
            hash ^= (int) temp;
            temp = Double.doubleToLongBits(y);
            hash ^= (int) (temp >>> 32);
            hash ^= (int) temp;
            temp = Double.doubleToLongBits(z);
            hash ^= (int) (temp >>> 32);
            hash ^= (int) temp;
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object t) {
            return ((t instanceof DoubleVector3) &&
                    (((DoubleVector3)t).xValue == xValue) &&
                    (((DoubleVector3)t).yValue == yValue) &&
                    (((DoubleVector3)t).zValue == zValue));
        }
    }


    /**
     * Null until a compute call reads buffer coordinates. After such a call it is positioned at 0
     * with its limit at capacity, ready for reading from the start.
     */
    final FloatBuffer getNormalBuffer() {
        return normalBuffer;
    }

    // Should be called always after 'compute..' method(s) to use returned N(x,y,z) values
    final float[] getNormalArray() {
        // Null until a compute call with array coordinates fills it. The crease pass of the strip
        // and fan methods also fills it with per-corner normals on the way.
        return normalArray;
    }

    /**
     * Only filled by computeSmoothedNormals without external indexing; entry k gives the normal
     * number for position k of the coordinate indices passed there.
     */
    final int[] getIndexMap() {
        return indexMap;
    }

    // Clears the normal arrays, the normal buffer and the index map
    final void clear() {
        // faceNormals is dropped too, so nothing from the previous computation stays reachable
        // through this instance.
        normalArray = null;
        normalBuffer = null;
        indexMap = null;
        faceNormals = null;
    }

    /**
     * Normals for non-indexed primitives: the coordinates hold validVertexCount vertices in
     * consecutive groups of verticesPerPrimitive, 3 or 4. A crease angle of zero or less copies
     * one face normal to every vertex of its primitive. A larger angle merges vertices with equal
     * coordinates and lets smoothNormalsByCrease join neighbouring faces. The output has three
     * floats per input vertex in input order, in normalArray for arrays and normalBuffer for
     * buffers.
     */
    final void computeNormals(
        Object coordinates,          // vertex array object reference
        int validVertexCount,        // total count of valid vertices in vertex array
        double creaseAngle,          // crease angle for smoothing in Radians
        int verticesPerPrimitive) {
        int ncoord;
        int i1, c, pr3;
        int i2, i3, i4;
        int normal;
        boolean isBufferBased = false;
        boolean isCoordinatesReadOnly = false;
        // Buffer input selects normalBuffer as the output. The read-only flag is recorded so the
        // result buffer can be given the same access at the end.
        if ((coordinates instanceof FloatBuffer) ||
            (coordinates instanceof DoubleBuffer)) {
            isBufferBased = true;
            isCoordinatesReadOnly = ((Buffer) coordinates).isReadOnly();
        }

        // creaseAngle <= 0.0, no smoothing i.e. flat shaded object
        if (creaseAngle <= 0.0) {
            // ncoord counts floats, not vertices; pr3 is the float stride of one primitive, 9 for
            // triangles and 12 for quads.
            ncoord = validVertexCount * 3;
            pr3 = verticesPerPrimitive * 3;
            normal = 0;
            // computeFaceNormal writes into the faceNormals field, so this 3-float array must be
            // installed before the loop. Every primitive's normal lands at offset 0 and replaces
            // the previous primitive's, and the field still holds this small array afterwards.
            faceNormals = new float[3];

            if (coordinates instanceof float[]) {
                float[] floatCoords = (float[]) coordinates;
                normalArray = new float[ncoord];

                // 1st, 2nd & last vertices of a primitive
                for (i2 = 0; i2 < ncoord; i2 += pr3) {
                    i3 = i2 + 3;
                    // i4 is the float offset of the primitive's last vertex. For a triangle at i2
                    // = 0 it is 6, for a quad 9, so a quad's normal comes from its vertices 0, 1
                    // and 3 and a non-planar quad is judged by that triangle alone.
                    i4 = i2 + pr3 - 3;
                    computeFaceNormal(0, i2, i3, i4, floatCoords);
                    // copy same normal 'verticesPerPrimitive' times
                    float nx = faceNormals[0];
                    float ny = faceNormals[1];
                    float nz = faceNormals[2];
                    // Three copies for a triangle and four for a quad, so normal advances by
                    // exactly pr3 per primitive and stays aligned with i2.
                    normalArray[normal++] = nx;
                    normalArray[normal++] = ny;
                    normalArray[normal++] = nz;
                    normalArray[normal++] = nx;
                    normalArray[normal++] = ny;
                    normalArray[normal++] = nz;
                    normalArray[normal++] = nx;
                    normalArray[normal++] = ny;
                    normalArray[normal++] = nz;
                    // one more copy for a quadrilateral primitive
                    if (verticesPerPrimitive == 4) {
                        normalArray[normal++] = nx;
                        normalArray[normal++] = ny;
                        normalArray[normal++] = nz;
                    }
                }

            } else if (coordinates instanceof FloatBuffer) {
                FloatBuffer coordsBuffer = (FloatBuffer) coordinates;
                // ncoord << 2 turns the float count into bytes, four per float. The buffer starts
                // at position 0, and the relative puts below fill it in vertex order.
                normalBuffer = ByteBuffer.allocateDirect(ncoord<<2).
                               order(ByteOrder.nativeOrder()).asFloatBuffer();

                // 1st, 2nd & last vertices of a primitive
                for (i2 = 0; i2 < ncoord; i2 += pr3) {
                    i3 = i2 + 3;
                    i4 = i2 + pr3 - 3;
                    computeFaceNormal(0, i2, i3, i4, coordsBuffer);
                    // copy same normal 'verticesPerPrimitive' times
                    float nx = faceNormals[0];
                    float ny = faceNormals[1];
                    float nz = faceNormals[2];
                    normalBuffer.put(nx);
                    normalBuffer.put(ny);
                    normalBuffer.put(nz);
                    normalBuffer.put(nx);
                    normalBuffer.put(ny);
                    normalBuffer.put(nz);
                    normalBuffer.put(nx);
                    normalBuffer.put(ny);
                    normalBuffer.put(nz);
                    // one more copy for a quadrilateral primitive
                    if (verticesPerPrimitive == 4) {
                        normalBuffer.put(nx);
                        normalBuffer.put(ny);
                        normalBuffer.put(nz);
                    }
                }

            } else if (coordinates instanceof double[]) {
                double[] doubleCoords = (double[]) coordinates;
                normalArray = new float[ncoord];

                // 1st, 2nd & last vertices of a primitive
                for (i2 = 0; i2 < ncoord; i2 += pr3) {
                    i3 = i2 + 3;
                    i4 = i2 + pr3 - 3;
                    computeFaceNormal(0, i2, i3, i4, doubleCoords);
                    // copy same normal 'verticesPerPrimitive' times
                    float nx = faceNormals[0];
                    float ny = faceNormals[1];
                    float nz = faceNormals[2];
                    normalArray[normal++] = nx;
                    normalArray[normal++] = ny;
                    normalArray[normal++] = nz;
                    normalArray[normal++] = nx;
                    normalArray[normal++] = ny;
                    normalArray[normal++] = nz;
                    normalArray[normal++] = nx;
                    normalArray[normal++] = ny;
                    normalArray[normal++] = nz;
                    // one more copy for a quadrilateral primitive
                    if (verticesPerPrimitive == 4) {
                        normalArray[normal++] = nx;
                        normalArray[normal++] = ny;
                        normalArray[normal++] = nz;
                    }
                }

            } else if (coordinates instanceof DoubleBuffer) {
                DoubleBuffer coordsDBuffer = (DoubleBuffer) coordinates;
                normalBuffer = ByteBuffer.allocateDirect(ncoord<<2).
                               order(ByteOrder.nativeOrder()).asFloatBuffer();

                // 1st, 2nd & last vertices of a primitive
                for (i2 = 0; i2 < ncoord; i2 += pr3) {
                    i3 = i2 + 3;
                    i4 = i2 + pr3 - 3;
                    // computeFaceNormal reads buffers by absolute index, so in the flat case the
                    // caller's buffer position is not moved.
                    computeFaceNormal(0, i2, i3, i4, coordsDBuffer);
                    // copy same normal 'verticesPerPrimitive' times
                    float nx = faceNormals[0];
                    float ny = faceNormals[1];
                    float nz = faceNormals[2];
                    normalBuffer.put(nx);
                    normalBuffer.put(ny);
                    normalBuffer.put(nz);
                    normalBuffer.put(nx);
                    normalBuffer.put(ny);
                    normalBuffer.put(nz);
                    normalBuffer.put(nx);
                    normalBuffer.put(ny);
                    normalBuffer.put(nz);
                    // one more copy for a quadrilateral primitive
                    if (verticesPerPrimitive == 4) {
                        normalBuffer.put(nx);
                        normalBuffer.put(ny);
                        normalBuffer.put(nz);
                    }
                }

            } else {
                // Unsupported coordinate types are rejected before normalArray or normalBuffer is
                // replaced; only faceNormals has been swapped for the scratch array.
                throw new XImportException("Object can't be casted as needed !!");
            }

            if (isBufferBased) {
                // The relative puts left the position at the end. Rewinding to 0 and restoring the
                // limit to capacity makes the whole buffer readable from the start.
                normalBuffer.position(0);
                normalBuffer.limit(normalBuffer.capacity());
                if (isCoordinatesReadOnly) {
                    normalBuffer = normalBuffer.asReadOnlyBuffer();
                }
            }
            return;
        }

        // creaseAngle > 0.0, smooth shaded normals

        // First, index the unique vertices.
        int[] m_indexing = new int[1];
        // m_indices[c] gives input vertex c a dense id. Vertices with equal coordinates share the
        // id of the first one, and ids count up from 0 in order of first appearance. m_indexing[0]
        // receives the largest id, which sizes the count array.
        int[] m_indices = new int[validVertexCount];
        FloatVector3 floatVector = null;
        DoubleVector3 doubleVector = null;

        if (coordinates instanceof float[]) {
            float[] floatCoords = (float[]) coordinates;
            // Maps coordinates to their id. For example vertices (0,0,0), (1,0,0), (0,0,0) get ids
            // 0, 1, 0, and cnt ends at 2.
            HashMap map = new HashMap(validVertexCount);
            int cnt = 0;

            for (c = 0; c < validVertexCount; c++) {
                floatVector = new FloatVector3(floatCoords[c * 3],
                                               floatCoords[c * 3 + 1],
                                               floatCoords[c * 3 + 2]);
                Integer index = (Integer) map.get(floatVector);
                if (index == null) {
                    m_indices[c] = cnt;
                    map.put(floatVector, cnt);
                    cnt++;
                } else {
                    m_indices[c] = index;
                }
            }
            // Stored as the largest id, so the count array below gets cnt slots. With no vertices
            // it is -1, and that array is empty.
            m_indexing[0] = cnt - 1;

        } else if (coordinates instanceof FloatBuffer) {
            FloatBuffer coordsBuffer = (FloatBuffer) coordinates;
            HashMap map = new HashMap(validVertexCount);
            int cnt = 0;
            // Relative reads from position 0 walk the buffer three values per vertex. They leave
            // the caller's buffer position just after the last vertex read.
            coordsBuffer.position(0);

            for (c = 0; c < validVertexCount; c++) {
                floatVector = new FloatVector3(coordsBuffer.get(),
                                               coordsBuffer.get(),
                                               coordsBuffer.get());
                Integer index = (Integer) map.get(floatVector);
                if (index == null) {
                    m_indices[c] = cnt;
                    map.put(floatVector, cnt);
                    cnt++;
                } else {
                    m_indices[c] = index;
                }
            }
            m_indexing[0] = cnt - 1;

        } else if (coordinates instanceof double[]) {
            double[] doubleCoords = (double[]) coordinates;
            HashMap map = new HashMap(validVertexCount);
            int cnt = 0;

            for (c = 0; c < validVertexCount; c++) {
                doubleVector = new DoubleVector3(doubleCoords[c * 3],
                                                 doubleCoords[c * 3 + 1],
                                                 doubleCoords[c * 3 + 2]);
                Integer index = (Integer) map.get(doubleVector);
                if (index == null) {
                    m_indices[c] = cnt;
                    map.put(doubleVector, cnt);
                    cnt++;
                } else {
                    m_indices[c] = index;
                }
            }
            m_indexing[0] = cnt - 1;

        } else if (coordinates instanceof DoubleBuffer) {
            DoubleBuffer coordsDBuffer = (DoubleBuffer) coordinates;
            HashMap map = new HashMap(validVertexCount);
            int cnt = 0;
            coordsDBuffer.position(0);

            for (c = 0; c < validVertexCount; c++) {
                doubleVector = new DoubleVector3(coordsDBuffer.get(),
                                                 coordsDBuffer.get(),
                                                 coordsDBuffer.get());
                Integer index = (Integer) map.get(doubleVector);
                if (index == null) {
                    m_indices[c] = cnt;
                    map.put(doubleVector, cnt);
                    cnt++;
                } else {
                    m_indices[c] = index;
                }
            }
            m_indexing[0] = cnt - 1;

        } else {
            throw new XImportException("Normalizer.getIndexingForTuple3RF: Object can't be casted as needed !!");
        }

        // Then, count the indices to build the refs array
        int[] m_indexRefCounts = new int[m_indexing[0] + 1];

        // computeFaceNormalsArray does not count references, so the uses of each merged id are
        // counted here; smoothNormalsByCrease sizes its per-id reference lists from these counts.
        // Each step reads a whole primitive, so validVertexCount is expected to be a multiple of
        // verticesPerPrimitive.
        if (verticesPerPrimitive == 3) {
            for (i1 = 0; i1 < validVertexCount; i1 += 3) {
                m_indexRefCounts[m_indices[i1]]++;
                m_indexRefCounts[m_indices[i1 + 1]]++;
                m_indexRefCounts[m_indices[i1 + 2]]++;
            }
        } else {
            // Any value other than 3 steps by four here; computeFaceNormalsArray below throws for
            // values outside 3 and 4.
            for (i1 = 0; i1 < validVertexCount; i1 += 4) {
                m_indexRefCounts[m_indices[i1]]++;
                m_indexRefCounts[m_indices[i1 + 1]]++;
                m_indexRefCounts[m_indices[i1 + 2]]++;
                m_indexRefCounts[m_indices[i1 + 3]]++;
            }
        }

        // Compute normals...
        faceNormals = computeFaceNormalsArray(coordinates,
                                              validVertexCount,
                                              verticesPerPrimitive);

        // Face normals follow input order, one per primitive, and m_indices supplies the merged
        // ids. Clusters form around each merged vertex, and each normal is written at the input
        // vertex's own position. The output therefore holds validVertexCount normals even though
        // equal points were merged for the neighbour search.
        smoothNormalsByCrease(faceNormals,
                              m_indices,
                              validVertexCount,
                              creaseAngle,
                              isBufferBased,
                              isCoordinatesReadOnly,
                              verticesPerPrimitive,
                              m_indexRefCounts);
    }


    // Normals for triangle strips
    final void computeIndexedNormals(
        Object coordinates,     // vertex array object reference
        int[] stripCounts,      // strip count array
        double creaseAngle,     // crease angle for smoothing
        boolean smoothNormals)  // flag to smooth or accumulate normals
    {
        // Normals for triangle strips of consecutive vertices, with stripCounts holding the vertex
        // count of each strip. The strips are split into triangles, and per-corner normals come
        // either from averaging over equal vertices within a strip (smoothNormals true) or from
        // crease smoothing across the whole array (false). Then one normal per input vertex is
        // picked back out of the per-corner list.
        int c, i1 = 0;
        int totalCoords = 0;
        boolean isBufferBased = false;
        boolean isCoordinatesReadOnly = false;
        if ((coordinates instanceof FloatBuffer) ||
            (coordinates instanceof DoubleBuffer)) {
            isBufferBased = true;
            isCoordinatesReadOnly = ((Buffer) coordinates).isReadOnly();
            // Buffers count values up to their limit, arrays by length. An unsupported type leaves
            // 0 here, and indexUniqueVertices then throws.
            totalCoords = ((Buffer) coordinates).limit();
        } else if (coordinates instanceof float[]) {
            totalCoords = ((float[]) coordinates).length;
        } else if (coordinates instanceof double[]) {
            totalCoords = ((double[]) coordinates).length;
        }

        // Calculate the normals for each set of triangle strips
        int triCount = countTriangles(stripCounts);
        // Reference counters indexed by vertex number, filled by computeFaceNormalsIndexed and
        // then consumed by the following pass. They must start at zero for every run.
        int[] indexRefCounts = new int[triCount * 3];
        int[] stripIndices;

        // accumulate facet normals into vertex normals
        float[] m_normals = null;

        if (smoothNormals) {
            // Within each strip, vertices with equal coordinates take the number of the first one,
            // so a strip that revisits a point averages over all its triangles there.
            int[] indexingData = indexUniqueVertices(coordinates,
                                                     totalCoords / 3,
                                                     stripCounts);
            stripIndices = triangulateStrips(triCount, stripCounts, indexingData);
            faceNormals  = computeFaceNormalsIndexed(coordinates,
                                                     stripIndices,
                                                     3,
                                                     indexRefCounts);
            // m_normals holds 9 floats per triangle: the normal of corner c of triangle t sits at
            // (t * 3 + c) * 3.
            m_normals = accumulateFaceNormals(faceNormals, stripIndices, indexRefCounts);

        } else {
            // index all coordinates as one single strip
            int[] refs = new int[] {totalCoords / 3};
            // Passing the whole vertex count as a single strip lets equal coordinates merge across
            // strip boundaries too, so the crease pass can join triangles of different strips that
            // meet at a point.
            int[] indexingData = indexUniqueVertices(coordinates,
                                                     totalCoords / 3,
                                                     refs);
            stripIndices = triangulateStrips(triCount, stripCounts, indexingData);
            faceNormals  = computeFaceNormalsIndexed(coordinates,
                                                     stripIndices,
                                                     3,
                                                     indexRefCounts);
            // The flags false, false make the crease pass write normalArray whatever the input
            // type. The result has one normal per position of stripIndices, the same
            // 9-floats-per-triangle layout as the other branch.
            smoothNormalsByCrease(faceNormals,
                                  stripIndices,
                                  triCount * 3,
                                  creaseAngle,
                                  false,
                                  false,
                                  3,
                                  indexRefCounts);

            // normalArray is read here as the per-corner list. For array input it is replaced
            // below by the per-vertex result.
            m_normals = this.normalArray;
        }

        if (isBufferBased) {
            // One normal per input vertex, totalCoords floats in all, four bytes each.
            normalBuffer = ByteBuffer.allocateDirect(totalCoords<<2).
                           order(ByteOrder.nativeOrder()).asFloatBuffer();

            i1 = 0;
            // Per strip, the first three vertices are the three corners of its first triangle, 9
            // consecutive floats copied straight across.
            for (c = 0; c < stripCounts.length; c++) {
                // for the first three vertices
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                // add the rest
                boolean isTwisted = false;
                // Each later vertex is the newest corner of the next triangle. triangulateStrips
                // puts it in corner 1 of odd triangles and corner 2 of even ones. After triangle
                // 0, i1 is 9; adding 3 reaches corner 1 of triangle 1 (12), and the read leaves
                // 15. Adding 9 then reaches corner 2 of triangle 2 (24), and the pattern
                // alternates.
                for (int cnt = 3; cnt < stripCounts[c]; cnt++) {
                    if (isTwisted) {
                        i1 += 9;
                        isTwisted = false;
                    } else {
                        i1 += 3;
                        isTwisted = true;
                    }
                    normalBuffer.put(m_normals[i1++]);
                    normalBuffer.put(m_normals[i1++]);
                    normalBuffer.put(m_normals[i1++]);
                }
                // A strip ending on an odd triangle leaves i1 on that triangle's corner 2, 3
                // floats short of the next strip's first triangle. For example a 4-vertex strip
                // ends at 15 and is moved to 18.
                if (isTwisted) i1 += 3;
            }
            // Rewound so the caller reads from the first normal; the limit covers every vertex
            // written.
            normalBuffer.position(0);
            normalBuffer.limit(normalBuffer.capacity());
            if (isCoordinatesReadOnly) {
                normalBuffer = normalBuffer.asReadOnlyBuffer();
            }

        } else {
            // Create each strip separately
            normalArray = new float[totalCoords];
            // Same walk as the buffer branch: i2 reads the per-corner list, i1 writes the
            // per-vertex array.
            int i2 = 0;
            i1 = 0;
            for (c = 0; c < stripCounts.length; c++) {
                // for the first three vertices
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                // add the rest
                boolean isTwisted = false;
                for (int cnt = 3; cnt < stripCounts[c]; cnt++) {
                    if (isTwisted) {
                        i2 += 9;
                        isTwisted = false;
                    } else {
                        i2 += 3;
                        isTwisted = true;
                    }
                    normalArray[i1++] = m_normals[i2++];
                    normalArray[i1++] = m_normals[i2++];
                    normalArray[i1++] = m_normals[i2++];
                }
                if (isTwisted) i2 += 3;
            }
        }
    }


    // Normals for triangle fans
    final void computeIndexedNormalsUnwound(
        Object coordinates,     // vertex array object reference
        int[] stripCounts,      // strip count array
        double creaseAngle,     // crease angle for smoothing
        boolean smoothNormals)  // flag to smooth or accumulate normals
    {
        // Fan counterpart of computeIndexedNormals. It has the same two modes and the same
        // per-corner intermediate, but triangulateFans splits each fan into triangles that all
        // share the fan's first vertex.
        int c, i1 = 0;
        int totalCoords = 0;
        boolean isBufferBased = false;
        boolean isCoordinatesReadOnly = false;
        if ((coordinates instanceof FloatBuffer) ||
            (coordinates instanceof DoubleBuffer)) {
            isBufferBased = true;
            isCoordinatesReadOnly = ((Buffer) coordinates).isReadOnly();
            totalCoords = ((Buffer) coordinates).limit();
        } else if (coordinates instanceof float[]) {
            totalCoords = ((float[]) coordinates).length;
        } else if (coordinates instanceof double[]) {
            totalCoords = ((double[]) coordinates).length;
        }

        // Calculate the normals for each set of triangle fans
        int triCount = countTriangles(stripCounts);
        int[] indexRefCounts = new int[triCount * 3];
        int[] stripIndices;

        // accumulate facet normals into vertex normals
        float[] m_normals = null;

        if (smoothNormals) {
            int[] indexingData = indexUniqueVertices(coordinates,
                                                     totalCoords / 3,
                                                     stripCounts);
            // Each fan of n vertices becomes n - 2 triangles (center, k, k + 1).
            stripIndices = triangulateFans(triCount, stripCounts, indexingData);
            faceNormals  = computeFaceNormalsIndexed(coordinates,
                                                     stripIndices,
                                                     3,
                                                     indexRefCounts);
            m_normals = accumulateFaceNormals(faceNormals, stripIndices, indexRefCounts);

        } else {
            // index all coordinates as one single strip
            int[] refs = new int[] {totalCoords / 3};
            int[] indexingData = indexUniqueVertices(coordinates,
                                                     totalCoords / 3,
                                                     refs);
            stripIndices = triangulateFans(triCount, stripCounts, indexingData);
            faceNormals  = computeFaceNormalsIndexed(coordinates,
                                                     stripIndices,
                                                     3,
                                                     indexRefCounts);
            smoothNormalsByCrease(faceNormals,
                                  stripIndices,
                                  triCount * 3,
                                  creaseAngle,
                                  false,
                                  false,
                                  3,
                                  indexRefCounts);

            m_normals = this.normalArray;
        }

        if (isBufferBased) {
            normalBuffer = ByteBuffer.allocateDirect(totalCoords<<2).
                           order(ByteOrder.nativeOrder()).asFloatBuffer();

            i1 = 0;
            for (c = 0; c < stripCounts.length; c++) {
                // for the first three vertices
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                normalBuffer.put(m_normals[i1++]);
                // add the rest
                for (int cnt = 3; cnt < stripCounts[c]; cnt++) {
                    // In a fan every later vertex is corner 2 of its triangle. After triangle 0,
                    // i1 is 9; adding 6 reaches 15, corner 2 of triangle 1. The read leaves 18,
                    // the start of triangle 2, so no correction is needed at the end of a fan.
                    i1 += 6;
                    normalBuffer.put(m_normals[i1++]);
                    normalBuffer.put(m_normals[i1++]);
                    normalBuffer.put(m_normals[i1++]);
                }
            }
            normalBuffer.position(0);
            normalBuffer.limit(normalBuffer.capacity());
            if (isCoordinatesReadOnly) {
                normalBuffer = normalBuffer.asReadOnlyBuffer();
            }

        } else {
            // Create each strip separately
            normalArray = new float[totalCoords];
            int i2 = 0;
            i1 = 0;
            for (c = 0; c < stripCounts.length; c++) {
                // for the first three vertices
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                normalArray[i1++] = m_normals[i2++];
                // add the rest
                for (int cnt = 3; cnt < stripCounts[c]; cnt++) {
                    // Same corner-2 stepping as the buffer branch, applied to the array copy.
                    i2 += 6;
                    normalArray[i1++] = m_normals[i2++];
                    normalArray[i1++] = m_normals[i2++];
                    normalArray[i1++] = m_normals[i2++];
                }
            }
        }
    }


    // Normals for indexed geometry; optionally merges indices of
    // vertices with equal coordinates before smoothing
    final void computeSmoothedNormals(
        Object coordinates,      // vertex array object reference
        int coordCount,          // total count of valid vertices in vert array
        int[] coordinateIndices, // indices in vertex array
        double creaseAngle,      // crease angle for smoothing
        int verticesPerPrimitive,// three for triangle or four for quadrilateral
        boolean isExternalIndexing) { // controls the extracting of indexing
        // Normals for indexed triangles or quads. coordCount sizes the per-vertex counters, so
        // every index must be below it. With isExternalIndexing true the result holds one normal
        // per coordinate index, averaged for a negative crease angle and crease-smoothed
        // otherwise. With false, smoothNormalsIntoMap produces deduplicated normals plus indexMap.
        int m_indexRefCounts[];
        int c;

        boolean isBufferBased = false;
        boolean isCoordinatesReadOnly = false;
        if ((coordinates instanceof FloatBuffer) ||
            (coordinates instanceof DoubleBuffer)) {
            isBufferBased = true;
            isCoordinatesReadOnly = ((Buffer) coordinates).isReadOnly();
        }

        if (isExternalIndexing) {
            // negative crease angle: plain averaged normals
            if (creaseAngle < 0.0) {
                // A negative angle skips both merging and crease tests: each vertex gets the
                // normalized sum of the normals of all primitives that use it.
                m_indexRefCounts = new int[coordCount];

                faceNormals = computeFaceNormalsIndexed(coordinates,
                                                        coordinateIndices,
                                                        verticesPerPrimitive,
                                                        m_indexRefCounts);

                averageNormals(isBufferBased,
                               isCoordinatesReadOnly,
                               faceNormals,
                               coordinateIndices,
                               verticesPerPrimitive,
                               m_indexRefCounts);
                return;
            }

            // smoothedIndices mirrors coordinateIndices, with each index replaced by the first
            // index whose coordinates are equal. Primitives that meet at copies of one point then
            // become neighbours in the crease pass.
            int[] smoothedIndices = new int[coordinateIndices.length];
            int[] indexingData = null;
            FloatVector3 floatVector = null;
            DoubleVector3 doubleVector = null;

            if (coordinates instanceof float[]) {
                float[] floatCoords = (float[]) coordinates;
                int nx3 = floatCoords.length / 3;

                HashMap table = new HashMap(coordinateIndices.length);
                indexingData = new int[nx3];
                // -2 marks a coordinate index not seen yet; once seen, indexingData caches its
                // merged index, so its coordinates are hashed only on first use. For example
                // indices 0, 5, 0, where vertex 5 equals vertex 0, give smoothedIndices 0, 0, 0.
                Arrays.fill(indexingData, -2);

                for (c = 0; c < smoothedIndices.length; c++) {
                    int number = coordinateIndices[c];
                    int index = number * 3;
                    if (indexingData[number] == -2) {
                        floatVector = new FloatVector3(floatCoords[index],
                            floatCoords[index + 1], floatCoords[index + 2]);
                        Integer smoothedIndex = (Integer) table.get(floatVector);
                        if (smoothedIndex == null) {
                            // first vertex with these coordinates
                            table.put(floatVector, number);
                            indexingData[number] = number;
                            smoothedIndices[c] = number;
                        } else {
                            // reuse the index of the first vertex with equal coordinates
                            indexingData[number] = smoothedIndex.intValue();
                            smoothedIndices[c] = smoothedIndex.intValue();
                        }
                    } else {
                        smoothedIndices[c] = indexingData[number];
                    }
                }

            } else if (coordinates instanceof FloatBuffer) {
                FloatBuffer coordsBuffer = (FloatBuffer) coordinates;
                int nx3 = coordsBuffer.limit() / 3;

                HashMap table = new HashMap(coordinateIndices.length);
                indexingData = new int[nx3];
                Arrays.fill(indexingData, -2);

                for (c = 0; c < smoothedIndices.length; c++) {
                    int number = coordinateIndices[c];
                    int index = number * 3;
                    if (indexingData[number] == -2) {
                        // Positioning before each three relative reads means the reads start at
                        // the vertex, and the buffer position ends just after the last vertex
                        // looked up.
                        coordsBuffer.position(index);
                        floatVector = new FloatVector3(coordsBuffer.get(),
                            coordsBuffer.get(), coordsBuffer.get());
                        Integer smoothedIndex = (Integer) table.get(floatVector);
                        if (smoothedIndex == null) {
                            // first vertex with these coordinates
                            table.put(floatVector, number);
                            indexingData[number] = number;
                            smoothedIndices[c] = number;
                        } else {
                            // reuse the index of the first vertex with equal coordinates
                            indexingData[number] = smoothedIndex.intValue();
                            smoothedIndices[c] = smoothedIndex.intValue();
                        }
                    } else {
                        smoothedIndices[c] = indexingData[number];
                    }
                }

            } else if (coordinates instanceof double[]) {
                double[] doubleCoords = (double[]) coordinates;
                int nx3 = doubleCoords.length / 3;

                HashMap table = new HashMap(coordinateIndices.length);
                indexingData = new int[nx3];
                Arrays.fill(indexingData, -2);

                for (c = 0; c < smoothedIndices.length; c++) {
                    int number = coordinateIndices[c];
                    int index = number * 3;
                    if (indexingData[number] == -2) {
                        doubleVector = new DoubleVector3(doubleCoords[index],
                            doubleCoords[index + 1], doubleCoords[index + 2]);
                        Integer smoothedIndex = (Integer) table.get(doubleVector);
                        if (smoothedIndex == null) {
                            // first vertex with these coordinates
                            table.put(doubleVector, number);
                            indexingData[number] = number;
                            smoothedIndices[c] = number;
                        } else {
                            // reuse the index of the first vertex with equal coordinates
                            indexingData[number] = smoothedIndex.intValue();
                            smoothedIndices[c] = smoothedIndex.intValue();
                        }
                    } else {
                        smoothedIndices[c] = indexingData[number];
                    }
                }

            } else if (coordinates instanceof DoubleBuffer) {
                DoubleBuffer coordsDBuffer = (DoubleBuffer) coordinates;
                int nx3 = coordsDBuffer.limit() / 3;

                HashMap table = new HashMap(coordinateIndices.length);
                indexingData = new int[nx3];
                Arrays.fill(indexingData, -2);

                for (c = 0; c < smoothedIndices.length; c++) {
                    int number = coordinateIndices[c];
                    int index = number * 3;
                    if (indexingData[number] == -2) {
                        coordsDBuffer.position(index);
                        doubleVector = new DoubleVector3(coordsDBuffer.get(),
                            coordsDBuffer.get(), coordsDBuffer.get());
                        Integer smoothedIndex = (Integer) table.get(doubleVector);

                        if (smoothedIndex == null) {
                            // first vertex with these coordinates
                            table.put(doubleVector, number);
                            indexingData[number] = number;
                            smoothedIndices[c] = number;
                        } else {
                            // reuse the index of the first vertex with equal coordinates
                            indexingData[number] = smoothedIndex.intValue();
                            smoothedIndices[c] = smoothedIndex.intValue();
                        }
                    } else {
                        smoothedIndices[c] = indexingData[number];
                    }
                }
            }

            // Compute normals...
            m_indexRefCounts = new int[coordCount];

            // Face normals and reference counts follow the merged indices. A coordinate type not
            // handled above leaves smoothedIndices all zero, and computeFaceNormalsIndexed then
            // throws.
            faceNormals = computeFaceNormalsIndexed(coordinates,
                                                    smoothedIndices,
                                                    verticesPerPrimitive,
                                                    m_indexRefCounts);

            // smoothNormals groups primitives by the merged indices but writes each normal at the
            // original coordinate index, coordCount normals in all. A coordinate index that falls
            // into several clusters keeps the normal of the cluster written last.
            smoothNormals(isBufferBased,
                          isCoordinatesReadOnly,
                          faceNormals,
                          coordinateIndices,
                          smoothedIndices,
                          coordCount,
                          creaseAngle,
                          verticesPerPrimitive,
                          m_indexRefCounts);

        } else {
            // Without external indexing no coordinates are merged; equal normals are shared
            // instead, and indexMap links every index position to one of them.
            m_indexRefCounts = new int[coordCount];

            faceNormals = computeFaceNormalsIndexed(coordinates,
                                                    coordinateIndices,
                                                    verticesPerPrimitive,
                                                    m_indexRefCounts);

            smoothNormalsIntoMap(isBufferBased,
                                 isCoordinatesReadOnly,
                                 faceNormals,
                                 coordinateIndices,
                                 creaseAngle,
                                 verticesPerPrimitive,
                                 m_indexRefCounts);
        }
    }


    // Normals per index of indexed geometry, smoothed by crease angle
    final void computeAveragedNormals(
        Object coordinates, int coordCount, int[] coordinateIndices,
        double creaseAngle, int verticesPerPrimitive) {
        // Crease-smoothed normals for indexed primitives with one result per index position rather
        // than per vertex: normal k belongs to coordinateIndices[k]. The face normals go into a
        // local, which also becomes the faceNormals field because computeFaceNormalsIndexed sets
        // it.
        int m_indexRefCounts[] = new int[coordCount];
        float[] faceNormals = computeFaceNormalsIndexed(coordinates,
                                                        coordinateIndices,
                                                        verticesPerPrimitive,
                                                        m_indexRefCounts);

        boolean isBufferBased = false;
        boolean isCoordinatesReadOnly = false;
        if ((coordinates instanceof FloatBuffer) ||
            (coordinates instanceof DoubleBuffer)) {
            isBufferBased = true;
            isCoordinatesReadOnly = ((Buffer) coordinates).isReadOnly();
        }

        smoothNormalsByCrease(faceNormals,
                              coordinateIndices,
                              coordinateIndices.length,
                              creaseAngle,
                              isBufferBased,
                              isCoordinatesReadOnly,
                              verticesPerPrimitive,
                              m_indexRefCounts);
    }


    // Averaged vertex normals for indexed triangle fans
    final void computeNormalsFromIndices(
        Object coordinates,   // vertex array object reference
        int coordCount,       // total count of valid vertices in vertex array
        int[] coordinateIndices, // indices pointing into vertex coord array
        int[] stripCounts) {

        // triangulate the indices & determine the normals
        int nTriangles = countTriangles(stripCounts);
        // stripCounts gives the index count of each fan in coordinateIndices. After splitting the
        // fans into triangles, every vertex up to coordCount gets the average of the normals of
        // all triangles using it.
        int[] stripIndices = triangulateFans(nTriangles, stripCounts, coordinateIndices);

        // accumulate facet normals into shared vertex normals
        int m_indexRefCounts[] = new int[coordCount];
        float[] fNormals = computeFaceNormalsIndexed(coordinates,
                                                     stripIndices,
                                                     3,
                                                     m_indexRefCounts);

        boolean isBufferBased = false;
        boolean isCoordinatesReadOnly = false;
        if ((coordinates instanceof FloatBuffer) ||
            (coordinates instanceof DoubleBuffer)) {
            isBufferBased = true;
            isCoordinatesReadOnly = ((Buffer) coordinates).isReadOnly();
        }

        averageNormals(isBufferBased,
                       isCoordinatesReadOnly,
                       fNormals,
                       stripIndices,
                       3,
                       m_indexRefCounts);
    }


    // Same as computeNormalsFromIndices(), but the indices are triangulated
    // as strips, i.e. every second triangle has its winding swapped
    final void computeNormalsFromIndicesSwapped(
        Object coordinates,      // vertex array object reference
        int coordCount,          // total count of valid vertices in vertex array
        int[] coordinateIndices, // indices pointing into vertex coord array
        int[] stripCounts) {     // strip count array

        // triangulate the indices & determine the normals
        int nTriangles = countTriangles(stripCounts);
        // Strip triangulation flips every second triangle, so consecutive triangles of a strip
        // yield face normals on the same side before averaging.
        int[] stripIndices = triangulateStrips(nTriangles, stripCounts, coordinateIndices);

        // accumulate facet normals into shared vertex normals
        int m_indexRefCounts[] = new int[coordCount];
        float[] fNormals = computeFaceNormalsIndexed(coordinates,
                                                     stripIndices,
                                                     3,
                                                     m_indexRefCounts);

        boolean isBufferBased = false;
        boolean isCoordinatesReadOnly = false;
        if ((coordinates instanceof FloatBuffer) ||
            (coordinates instanceof DoubleBuffer)) {
            isBufferBased = true;
            isCoordinatesReadOnly = ((Buffer) coordinates).isReadOnly();
        }

        averageNormals(isBufferBased,
                       isCoordinatesReadOnly,
                       fNormals,
                       stripIndices,
                       3,
                       m_indexRefCounts);
    }


    // Internal method to compute average normals at each vertex
    private void averageNormals(boolean isBufferBased,
                                boolean isCoordinatesReadOnly,
                                float[] faceNormals,
                                int[] coordinateIndices,
                                int verticesPerPrimitive,
                                int m_indexRefCounts[]) {
        // Writes one normal per vertex number: the normalized sum of the face normals of every
        // primitive that references it. numRefs is the length of the count array, so each index
        // must be below it. Vertices with no references keep a zero normal, in the new float array
        // and in the zero-filled direct buffer alike.
        int numRefs = m_indexRefCounts.length;

        // Creating either a direct float buffer or a float array for normals
        if (isBufferBased) {
            normalBuffer = ByteBuffer.allocateDirect(3*numRefs<<2).
                           order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            normalArray = new float[3*numRefs];
        }

        float average0, average1, average2;
        average0 = average1 = average2 = 0.0f;

        // The loops below count m_indexRefCounts down to zero.
        int face, v0, v1, v2, v3, vN;
        int count = m_indexRefCounts.length;
        // Number of primitives, named maxRefs here: 12 indices with 3 per primitive give 4.
        int maxRefs = coordinateIndices.length / verticesPerPrimitive;
        // vRefs is built like groupIndicesByVertex but stores face numbers instead of positions.
        // The countdown leaves m_indexRefCounts all zero, so the counts cannot be used again after
        // this method.
        int[][] vRefs = new int[count][];

        // vRefs[x] holds the numbers of the faces that refer to vertex x
        for (int i = 0; i < count; i++) {
            vRefs[i] = new int[m_indexRefCounts[i]];
        }

        // NOTE: Here .. "i" is face number ..
        if (verticesPerPrimitive == 3) {
            // Face number i pairs with the normal at faceNormals[i * 3]: the triangle starting at
            // index position 6 is face 2, with its normal at 6 to 8.
            for (int i = 0; i < maxRefs; i++) {
                int base = i * 3;
                v0 = coordinateIndices[base];   // triangle vertex #1
                v1 = coordinateIndices[base+1]; // triangle vertex #2
                v2 = coordinateIndices[base+2]; // triangle vertex #3
                // Each slot is filled just below the remaining count, so the list of a vertex
                // fills from its end and the count reaches zero exactly when all its uses are
                // stored.
                vRefs[v0][--m_indexRefCounts[v0]] = i;
                vRefs[v1][--m_indexRefCounts[v1]] = i;
                vRefs[v2][--m_indexRefCounts[v2]] = i;
            }
        } else if (verticesPerPrimitive == 4) {
            // base = i * 4. A vertex listed twice by one quad appears twice in its list, so that
            // quad's normal counts twice in its average.
            for (int i = 0; i < maxRefs; i++) {
                int base = i << 2;
                v0 = coordinateIndices[base];   // quad vertex #1
                v1 = coordinateIndices[base+1]; // quad vertex #2
                v2 = coordinateIndices[base+2]; // quad vertex #3
                v3 = coordinateIndices[base+3]; // quad vertex #4
                vRefs[v0][--m_indexRefCounts[v0]] = i;
                vRefs[v1][--m_indexRefCounts[v1]] = i;
                vRefs[v2][--m_indexRefCounts[v2]] = i;
                vRefs[v3][--m_indexRefCounts[v3]] = i;
            }
        }

        // average the normals by iterating over all vertices
        for (vN = 0; vN < numRefs; vN++) {

            // get refs to the normals for the current vertex
            int[] normalRefs = vRefs[vN];

            // The normal is the average of the normals of the faces that refer to the vertex
            if (normalRefs != null) {
                int normalRefsLength = normalRefs.length;
                if (normalRefsLength > 0) {
                    // get face (or triangle) # where we want to begin
                    face = normalRefs[0];
                    if (face >= 0) {
                        // face normal indexing
                        int nIndex = face * 3;
                        average0 = faceNormals[nIndex];
                        average1 = faceNormals[nIndex+1];
                        average2 = faceNormals[nIndex+2];

                        // add the normals of the other faces sharing vertex vN
                        for (int j = 1; j < normalRefsLength; j++) {
                            face = normalRefs[j];
                            nIndex = face * 3;
                            average0 += faceNormals[nIndex];
                            average1 += faceNormals[nIndex+1];
                            average2 += faceNormals[nIndex+2];
                        }

                        // normalise the average normal
                        float avgLength = (float) Math.sqrt(average0*average0 + average1*average1 + average2*average2);
                        if (avgLength != 0.0f) {
                            float scale = 1.0f / avgLength;
                            average0 *= scale;
                            average1 *= scale;
                            average2 *= scale;
                        }

                        // store the average normal
                        if (isBufferBased) {
                            // Placed absolutely by vertex number, since vertices without
                            // references are skipped and sequential puts would shift later
                            // normals.
                            normalBuffer.position(vN * 3);
                            normalBuffer.put(average0);//stores normal x-comp.
                            normalBuffer.put(average1);//stores normal y-comp.
                            normalBuffer.put(average2);//stores normal z-comp.
                        } else {
                            int nvIndex = vN * 3;
                            normalArray[nvIndex] = average0;     //stores normal x-comp.
                            normalArray[nvIndex+1] = average1;   //stores normal y-comp.
                            normalArray[nvIndex+2] = average2;   //stores normal z-comp.
                        }
                    }
                }
            }
        }
        if (isBufferBased) {
            normalBuffer.position(0);
            normalBuffer.limit(normalBuffer.capacity());
            if (isCoordinatesReadOnly) {
                normalBuffer = normalBuffer.asReadOnlyBuffer();
            }
        }
    }


    // Internal method to compute smooth normals; the face normals of edge connected
    // primitives at a shared vertex are combined as long as they don't exceed the
    // crease angle. The normals are stored at the original coordinate indices.
    private void smoothNormals(boolean isBufferBased,
                               boolean isCoordinatesReadOnly,
                               float[] faceNormals,
                               int[] coordinateIndices,
                               int[] vertexIndexing,
                               int countCoordinates,
                               double creaseAngle,
                               int verticesPerPrimitive,
                               int m_indexRefCounts[]) {
        // Creating either a direct float buffer or a float array for normals
        if (isBufferBased) {
            // countCoordinates normals, one per original coordinate index, as written by the
            // cluster loop below.
            normalBuffer = ByteBuffer.allocateDirect(3*countCoordinates<<2).
                           order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            normalArray = new float[3*countCoordinates];
        }

        // Neighbouring faces are joined when the dot product of their unit normals exceeds this
        // value. For an angle of pi/4 it is about 0.707; at 0 it is 1, so no faces join; at pi it
        // is -1, so all but exactly opposite faces join.
        float cosValue = (float) Math.cos(creaseAngle);
        indexMap = new int[vertexIndexing.length];

        List storedIndices = new ArrayList();
        List cluster = new ArrayList(100);
        // Scratch arrays indexed by the j-th reference to the current vertex. They start at 50
        // entries and are reallocated when a vertex has more references, never shrunk, so only the
        // first vertexRefLength entries are read.
        int[] refPositions = new int[50];
        int[] primFaces = new int[50];
        int[] prevVertices = new int[50];
        int[] nextVertices = new int[50];
        int[] prevLinks = new int[50];
        int[] nextLinks = new int[50];

        // refs contains a list of positions in vertexIndexing array
        // indexed by the vertex index.
        int[][] refs = groupIndicesByVertex(vertexIndexing,
                                            m_indexRefCounts,
                                            verticesPerPrimitive);
        // groupIndicesByVertex consumed m_indexRefCounts, so from here on only its length, the
        // number of vertex numbers, is used.
        int count = m_indexRefCounts.length;

        for (int vRefIndex = 0; vRefIndex < count; vRefIndex++) {
            int[] vertexRef = refs[vRefIndex];
            int vertexRefLength;

            // Vertex numbers that no primitive references have empty lists and are skipped.
            if (vertexRef != null && (vertexRefLength = vertexRef.length) > 0) {
                if (refPositions.length < vertexRefLength) {
                    refPositions = new int[vertexRefLength];
                    primFaces = new int[vertexRefLength];
                    prevVertices = new int[vertexRefLength];
                    nextVertices = new int[vertexRefLength];
                    prevLinks = new int[vertexRefLength];
                    nextLinks = new int[vertexRefLength];
                }
                // -2 means no neighbour. Filling the whole array clears links left over from the
                // previous vertex.
                Arrays.fill(prevLinks, -2);
                Arrays.fill(nextLinks, -2);

                // face, previous and next vertex of each primitive at this vertex
                if (verticesPerPrimitive == 3) {
                    for (int j = 0; j < vertexRefLength; j++) {
                        int ref = vertexRef[j];
                        refPositions[j] = ref;
                        // ref is a position in the index list, so ref / 3 is the triangle and ref
                        // % 3 the corner. For example ref 7 is corner 1 of triangle 2, with the
                        // previous vertex at 6 and the next at 8. Corner 0 wraps to ref + 2 for
                        // its previous vertex, and corner 2 wraps to ref - 2 for its next.
                        primFaces[j] = ref / 3;
                        int corner = ref % 3;
                        if (corner == 0) {
                            prevVertices[j] = vertexIndexing[ref + 2];
                            nextVertices[j] = vertexIndexing[ref + 1];
                        } else if (corner == 1) {
                            prevVertices[j] = vertexIndexing[ref - 1];
                            nextVertices[j] = vertexIndexing[ref + 1];
                        } else if (corner == 2) {
                            prevVertices[j] = vertexIndexing[ref - 1];
                            nextVertices[j] = vertexIndexing[ref - 2];
                        }
                    }
                } else {
                    for (int j = 0; j < vertexRefLength; j++) {
                        int ref = vertexRef[j];
                        refPositions[j] = ref;
                        // Quads wrap the same way: corner 0's previous vertex is at ref + 3 and
                        // corner 3's next at ref - 3, so the four corners form a closed loop.
                        primFaces[j] = ref / 4;
                        int corner = ref % 4;
                        if (corner == 0) {
                            prevVertices[j] = vertexIndexing[ref + 3];
                            nextVertices[j] = vertexIndexing[ref + 1];
                        } else if (corner == 1) {
                            prevVertices[j] = vertexIndexing[ref - 1];
                            nextVertices[j] = vertexIndexing[ref + 1];
                        } else if (corner == 2) {
                            prevVertices[j] = vertexIndexing[ref - 1];
                            nextVertices[j] = vertexIndexing[ref + 1];
                        } else if (corner == 3) {
                            prevVertices[j] = vertexIndexing[ref - 1];
                            nextVertices[j] = vertexIndexing[ref - 3];
                        }
                    }
                }

                // link the primitives sharing an edge at this vertex
                for (int j = 0; j < vertexRefLength; j++) {
                    // Entry k follows j around the vertex when j's next vertex is k's previous
                    // vertex, meaning both contain the edge from this vertex to that neighbour in
                    // opposite directions, as consistently wound neighbours do. Only later entries
                    // are searched, the first match wins, and each match sets both directions, so
                    // the links form chains or rings around the vertex.
                    if (nextLinks[j] < 0) {
                        int target = nextVertices[j];
                        for (int k = j + 1; k < vertexRefLength; k++) {
                            if (target == prevVertices[k]) {
                                nextLinks[j] = k;
                                prevLinks[k] = j;
                                break;
                            }
                        }
                    }
                    if (prevLinks[j] < 0) {
                        int target = prevVertices[j];
                        for (int k = j + 1; k < vertexRefLength; k++) {
                            if (target == nextVertices[k]) {
                                prevLinks[j] = k;
                                nextLinks[k] = j;
                                break;
                            }
                        }
                    }
                }

                // build clusters of primitives along the links until a crease is met
                for (int j = 0; j < vertexRefLength; j++) {
                    // primFaces doubles as the visited mark, set to -2 once a primitive joins a
                    // cluster. Marking the seed before walking makes a closed ring stop when the
                    // walk comes back round to it.
                    if (primFaces[j] >= 0) {
                        int nIndex = primFaces[j] * 3;
                        primFaces[j] = -2;
                        float nx = faceNormals[nIndex];
                        float ny = faceNormals[nIndex + 1];
                        float nz = faceNormals[nIndex + 2];
                        FloatVector3 normal = new FloatVector3(nx, ny, nz);
                        cluster.clear();
                        cluster.add(Integer.valueOf(refPositions[j]));
                        // The walk runs from the seed first along nextLinks, then along prevLinks,
                        // so a cluster is a contiguous run of primitives around the vertex.
                        int[] starts = {nextLinks[j], prevLinks[j]};
                        int[][] chains = {nextLinks, prevLinks};
                        for (int dir = 0; dir < 2; dir++) {
                            int k = starts[dir];
                            if (k >= 0) {
                                int[] chain = chains[dir];
                                float lastX = nx;
                                float lastY = ny;
                                float lastZ = nz;
                                int face;
                                for (; k >= 0 && (face = primFaces[k]) >= 0; k = chain[k]) {
                                    int fIndex = face * 3;
                                    float fx = faceNormals[fIndex];
                                    float fy = faceNormals[fIndex + 1];
                                    float fz = faceNormals[fIndex + 2];
                                    // Each step compares with the last accepted face, not the
                                    // seed, so a gentle curve can keep growing a cluster beyond
                                    // the crease angle in total. Written as !(dot > cos), a NaN
                                    // dot product also ends the walk.
                                    if (!(fx * lastX + fy * lastY + fz * lastZ > cosValue)) {
                                        break;
                                    }
                                    primFaces[k] = -2;
                                    cluster.add(Integer.valueOf(refPositions[k]));
                                    normal.add(fx, fy, fz);
                                    lastX = fx;
                                    lastY = fy;
                                    lastZ = fz;
                                }
                            }
                        }
                        // The sum of the cluster's face normals, scaled to unit length: (0,0,1)
                        // plus (0,0.6,0.8) is (0,0.6,1.8), about (0,0.316,0.949).
                        normal.normalize();

                        // store the normal once per original coordinate index
                        storedIndices.clear();
                        // Several positions of one cluster can point to the same original
                        // coordinate index; storedIndices makes each be written only once per
                        // cluster. contains compares boxed Integers by value.
                        int size = cluster.size();
                        for (int c = 0; c < size; c++) {
                            int target = coordinateIndices[((Integer) cluster.get(c)).intValue()];
                            if (!storedIndices.contains(target)) {
                                storedIndices.add(Integer.valueOf(target));
                                if (isBufferBased) {
                                    // Absolute placement by coordinate index, three floats per
                                    // normal.
                                    normalBuffer.position(target * 3);
                                    normalBuffer.put(normal.xValue);
                                    normalBuffer.put(normal.yValue);
                                    normalBuffer.put(normal.zValue);
                                } else {
                                    int nvIndex = target * 3;
                                    normalArray[nvIndex] = normal.xValue;
                                    normalArray[nvIndex + 1] = normal.yValue;
                                    normalArray[nvIndex + 2] = normal.zValue;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (isBufferBased) {
            normalBuffer.position(0);
            normalBuffer.limit(normalBuffer.capacity());
            if (isCoordinatesReadOnly) {
                normalBuffer = normalBuffer.asReadOnlyBuffer();
            }
        }
    }


    // Internal method to add smooth normals into a HashMap; equal normals are
    // shared and indexMap gets the normal index of each coordinate index.
    private void smoothNormalsIntoMap(boolean isBufferBased,
                                      boolean isCoordinatesReadOnly,
                                      float[] faceNormals,  // [calc. by computeFaceNormalsIndexed()]
                                      int[] coordinateIndices,
                                      double creaseAngle,
                                      int verticesPerPrimitive,
                                      int m_indexRefCounts[]) {
        // One normal number per index position. All positions of a cluster receive the same number
        // as the clusters are formed below.
        indexMap = new int[coordinateIndices.length];

        // Use a HashMap for finding shared normals
        int ht_size = (int) (m_indexRefCounts.length * 1.5f);
        // Keys are unit normals and values dense normal numbers in order of first appearance, so
        // equal normals from different clusters or vertices share one number. Capacity is 1.5
        // times the vertex count, with load factor 1.
        HashMap table = new HashMap(ht_size, 1.0f);

        // Cosine threshold for joining neighbouring faces, with the same meaning as in
        // smoothNormals.
        float cosValue = (float) Math.cos(creaseAngle);

        // cluster stores temporarily all those references which share their normal
        List cluster = new ArrayList(100);
        // Scratch arrays of the same shape and growth rule as in smoothNormals.
        int[] refPositions = new int[50];
        int[] primFaces = new int[50];
        int[] prevVertices = new int[50];
        int[] nextVertices = new int[50];
        int[] prevLinks = new int[50];
        int[] nextLinks = new int[50];

        // refs contains a list of positions in coordinateIndices array
        // indexed by the vertex index.
        int[][] refs = groupIndicesByVertex(coordinateIndices,
                                            m_indexRefCounts,
                                            verticesPerPrimitive);
        int count = m_indexRefCounts.length;

        for (int vRefIndex = 0; vRefIndex < count; vRefIndex++) {
            int[] vertexRef = refs[vRefIndex];
            int vertexRefLength;

            if (vertexRef != null && (vertexRefLength = vertexRef.length) > 0) {
                if (refPositions.length < vertexRefLength) {
                    refPositions = new int[vertexRefLength];
                    primFaces = new int[vertexRefLength];
                    prevVertices = new int[vertexRefLength];
                    nextVertices = new int[vertexRefLength];
                    prevLinks = new int[vertexRefLength];
                    nextLinks = new int[vertexRefLength];
                }
                Arrays.fill(prevLinks, -2);
                Arrays.fill(nextLinks, -2);

                // face, previous and next vertex of each primitive at this vertex
                if (verticesPerPrimitive == 3) {
                    for (int j = 0; j < vertexRefLength; j++) {
                        int ref = vertexRef[j];
                        refPositions[j] = ref;
                        primFaces[j] = ref / 3;
                        int corner = ref % 3;
                        if (corner == 0) {
                            prevVertices[j] = coordinateIndices[ref + 2];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 1) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 2) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref - 2];
                        }
                    }
                } else {
                    for (int j = 0; j < vertexRefLength; j++) {
                        int ref = vertexRef[j];
                        refPositions[j] = ref;
                        primFaces[j] = ref / 4;
                        int corner = ref % 4;
                        if (corner == 0) {
                            prevVertices[j] = coordinateIndices[ref + 3];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 1) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 2) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 3) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref - 3];
                        }
                    }
                }

                // link the primitives sharing an edge at this vertex
                for (int j = 0; j < vertexRefLength; j++) {
                    // Same edge matching as in smoothNormals, here read from coordinateIndices
                    // directly, so only vertices with identical indices meet.
                    if (nextLinks[j] < 0) {
                        int target = nextVertices[j];
                        for (int k = j + 1; k < vertexRefLength; k++) {
                            if (target == prevVertices[k]) {
                                nextLinks[j] = k;
                                prevLinks[k] = j;
                                break;
                            }
                        }
                    }
                    if (prevLinks[j] < 0) {
                        int target = prevVertices[j];
                        for (int k = j + 1; k < vertexRefLength; k++) {
                            if (target == nextVertices[k]) {
                                prevLinks[j] = k;
                                nextLinks[k] = j;
                                break;
                            }
                        }
                    }
                }

                // build clusters of primitives along the links until a crease is met
                for (int j = 0; j < vertexRefLength; j++) {
                    // Same cluster walk as in smoothNormals; only the way the result is stored
                    // differs.
                    if (primFaces[j] >= 0) {
                        int nIndex = primFaces[j] * 3;
                        primFaces[j] = -2;
                        float nx = faceNormals[nIndex];
                        float ny = faceNormals[nIndex + 1];
                        float nz = faceNormals[nIndex + 2];
                        FloatVector3 normal = new FloatVector3(nx, ny, nz);
                        cluster.clear();
                        cluster.add(Integer.valueOf(refPositions[j]));
                        int[] starts = {nextLinks[j], prevLinks[j]};
                        int[][] chains = {nextLinks, prevLinks};
                        for (int dir = 0; dir < 2; dir++) {
                            int k = starts[dir];
                            if (k >= 0) {
                                int[] chain = chains[dir];
                                float lastX = nx;
                                float lastY = ny;
                                float lastZ = nz;
                                int face;
                                for (; k >= 0 && (face = primFaces[k]) >= 0; k = chain[k]) {
                                    int fIndex = face * 3;
                                    float fx = faceNormals[fIndex];
                                    float fy = faceNormals[fIndex + 1];
                                    float fz = faceNormals[fIndex + 2];
                                    if (!(fx * lastX + fy * lastY + fz * lastZ > cosValue)) {
                                        break;
                                    }
                                    primFaces[k] = -2;
                                    cluster.add(Integer.valueOf(refPositions[k]));
                                    normal.add(fx, fy, fz);
                                    lastX = fx;
                                    lastY = fy;
                                    lastZ = fz;
                                }
                            }
                        }
                        // The normal is normalized before the lookup and not changed after the
                        // put, so its hash stays valid as a key.
                        normal.normalize();

                        // look up or add the shared normal
                        Integer index = (Integer) table.get(normal);
                        if (index == null) {
                            // table.size() before the put is the next free number, so numbers stay
                            // dense: the first new normal gets 0, the second 1, and so on.
                            index = Integer.valueOf(table.size());
                            table.put(normal, index);
                        }
                        int val = index.intValue();
                        int size = cluster.size();
                        for (int c = 0; c < size; c++) {
                            // indexMap is indexed by index position, the values the cluster list
                            // holds.
                            indexMap[((Integer) cluster.get(c)).intValue()] = val;
                        }
                    }
                }
            }
        }

        // HashMap iteration order is arbitrary, so each normal is placed by its number, at offset
        // number * 3, rather than in iteration order.
        Set entries = table.entrySet();
        Iterator it = entries.iterator();
        Map.Entry entry;
        FloatVector3 key;

        if (isBufferBased) {
            // table.size() * 3 << 2 gives three floats per distinct normal, four bytes each.
            normalBuffer = ByteBuffer.allocateDirect(table.size()*3<<2).
                           order(ByteOrder.nativeOrder()).asFloatBuffer();

            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                key = (FloatVector3) entry.getKey();

                normalBuffer.position(((Integer) entry.getValue()).intValue() * 3);
                normalBuffer.put(key.xValue);   // normal x-component
                normalBuffer.put(key.yValue);   // normal y-component
                normalBuffer.put(key.zValue);   // normal z-component
            }
            normalBuffer.position(0);
            normalBuffer.limit(normalBuffer.capacity());
            if (isCoordinatesReadOnly) {
                normalBuffer = normalBuffer.asReadOnlyBuffer();
            }

        } else {
            // store the normal array in java float array
            normalArray = new float[table.size()*3];

            while (it.hasNext()) {
                entry = (Map.Entry) it.next();
                key = (FloatVector3) entry.getKey();
                int val = ((Integer) entry.getValue()).intValue() * 3;

                normalArray[val]   = key.xValue;   // normal x-component
                normalArray[val+1] = key.yValue;   // normal y-component
                normalArray[val+2] = key.zValue;   // normal z-component
            }
        }
    }


    // Internal method to compute smooth normals per index position,
    // combining face normals that don't exceed the crease angle
    private void smoothNormalsByCrease(float[] faceNormals,
                                       int[] coordinateIndices,
                                       int countCoordinates,
                                       double creaseAngle,
                                       boolean isBufferBased,
                                       boolean isCoordinatesReadOnly,
                                       int verticesPerPrimitive,
                                       int m_indexRefCounts[]) {
        // Creating either a direct float buffer or a float array for normals
        if (isBufferBased) {
            // One normal per index position: countCoordinates is the number of positions in
            // coordinateIndices, and the normal for position p goes to p * 3. Clusters follow the
            // same rules as in smoothNormals, but each position keeps its own copy instead of
            // sharing by coordinate index.
            normalBuffer = ByteBuffer.allocateDirect
                           (3*countCoordinates<<2).
                           order(ByteOrder.nativeOrder()).asFloatBuffer();
        } else {
            normalArray = new float[3*countCoordinates];
        }

        // Cosine threshold for joining neighbouring faces; see the dot product test inside the
        // walk.
        float normalDotProdRange = (float) Math.cos(creaseAngle);
        List primCluster = new ArrayList(20);

        // Scratch arrays start at 100 entries and grow to the largest reference count met; only
        // the first vertexRefLength entries are read.
        int[] refPositions = new int[100];
        int[] primFaces = new int[100];
        int[] prevVertices = new int[100];
        int[] nextVertices = new int[100];
        int[] prevLinks = new int[100];
        int[] nextLinks = new int[100];

        // refs contains a list of positions in coordinateIndices
        // array indexed by the vertex index.
        int[][] refs = groupIndicesByVertex(coordinateIndices,
                                            m_indexRefCounts,
                                            verticesPerPrimitive);
        int count = m_indexRefCounts.length;

        for (int vRefIndex = 0; vRefIndex < count; vRefIndex++) {
            int[] vertexRef = refs[vRefIndex];
            int vertexRefLength;

            if (vertexRef != null && (vertexRefLength = vertexRef.length) > 0) {
                if (refPositions.length < vertexRefLength) {
                    refPositions = new int[vertexRefLength];
                    primFaces = new int[vertexRefLength];
                    prevVertices = new int[vertexRefLength];
                    nextVertices = new int[vertexRefLength];
                    prevLinks = new int[vertexRefLength];
                    nextLinks = new int[vertexRefLength];
                }
                Arrays.fill(prevLinks, -2);
                Arrays.fill(nextLinks, -2);

                // face, previous and next vertex of each primitive at this vertex
                if (verticesPerPrimitive == 3) {
                    for (int j = 0; j < vertexRefLength; j++) {
                        int ref = vertexRef[j];
                        refPositions[j] = ref;
                        primFaces[j] = ref / 3;
                        int corner = ref % 3;
                        if (corner == 0) {
                            prevVertices[j] = coordinateIndices[ref + 2];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 1) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 2) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref - 2];
                        }
                    }
                } else {
                    for (int j = 0; j < vertexRefLength; j++) {
                        int ref = vertexRef[j];
                        refPositions[j] = ref;
                        primFaces[j] = ref / 4;
                        int corner = ref % 4;
                        if (corner == 0) {
                            prevVertices[j] = coordinateIndices[ref + 3];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 1) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 2) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref + 1];
                        } else if (corner == 3) {
                            prevVertices[j] = coordinateIndices[ref - 1];
                            nextVertices[j] = coordinateIndices[ref - 3];
                        }
                    }
                }

                // link the primitives sharing an edge at this vertex
                for (int j = 0; j < vertexRefLength; j++) {
                    if (nextLinks[j] < 0) {
                        int target = nextVertices[j];
                        for (int k = j + 1; k < vertexRefLength; k++) {
                            if (target == prevVertices[k]) {
                                nextLinks[j] = k;
                                prevLinks[k] = j;
                                break;
                            }
                        }
                    }
                    if (prevLinks[j] < 0) {
                        int target = prevVertices[j];
                        for (int k = j + 1; k < vertexRefLength; k++) {
                            if (target == nextVertices[k]) {
                                prevLinks[j] = k;
                                nextLinks[k] = j;
                                break;
                            }
                        }
                    }
                }

                // build clusters of primitives along the links until a crease is met
                for (int j = 0; j < vertexRefLength; j++) {
                    if (primFaces[j] >= 0) {
                        int nIndex = primFaces[j] * 3;
                        primFaces[j] = -2;
                        float nx = faceNormals[nIndex];
                        float ny = faceNormals[nIndex + 1];
                        float nz = faceNormals[nIndex + 2];
                        // The running sum starts with the seed face's normal, and every face the
                        // walk accepts is added to it.
                        float sumX = nx;
                        float sumY = ny;
                        float sumZ = nz;
                        primCluster.clear();
                        primCluster.add(Integer.valueOf(refPositions[j]));
                        int[] starts = {nextLinks[j], prevLinks[j]};
                        int[][] chains = {nextLinks, prevLinks};
                        for (int dir = 0; dir < 2; dir++) {
                            int k = starts[dir];
                            if (k >= 0) {
                                int[] chain = chains[dir];
                                float lastX = nx;
                                float lastY = ny;
                                float lastZ = nz;
                                int face;
                                for (; k >= 0 && (face = primFaces[k]) >= 0; k = chain[k]) {
                                    int fIndex = face * 3;
                                    float fx = faceNormals[fIndex];
                                    float fy = faceNormals[fIndex + 1];
                                    float fz = faceNormals[fIndex + 2];
                                    if (!(fx * lastX + fy * lastY + fz * lastZ > normalDotProdRange)) {
                                        break;
                                    }
                                    primFaces[k] = -2;
                                    primCluster.add(Integer.valueOf(refPositions[k]));
                                    sumX += fx;
                                    sumY += fy;
                                    sumZ += fz;
                                    lastX = fx;
                                    lastY = fy;
                                    lastZ = fz;
                                }
                            }
                        }

                        // normalise the summed normal
                        length = (float) Math.sqrt(sumX * sumX + sumY * sumY + sumZ * sumZ);
                        // The shared length field serves as scratch. A zero sum, such as two
                        // opposite faces, leaves the normal zero.
                        if (length != 0.0f) {
                            length = 1.0f / length;
                            sumX *= length;
                            sumY *= length;
                            sumZ *= length;
                        }

                        // store the normal at each index position of the cluster
                        if (isBufferBased) {
                            int size = primCluster.size();
                            for (int c = 0; c < size; c++) {
                                // Positions are written absolutely. Every position of the vertex
                                // belongs to exactly one cluster, so each slot is written once.
                                normalBuffer.position(((Integer) primCluster.get(c)).intValue() * 3);
                                normalBuffer.put(sumX);
                                normalBuffer.put(sumY);
                                normalBuffer.put(sumZ);
                            }
                        } else {
                            int size = primCluster.size();
                            for (int c = 0; c < size; c++) {
                                int nvIndex = ((Integer) primCluster.get(c)).intValue() * 3;
                                normalArray[nvIndex] = sumX;
                                normalArray[nvIndex + 1] = sumY;
                                normalArray[nvIndex + 2] = sumZ;
                            }
                        }
                    }
                }
            }
        }

        if (isBufferBased) {
            normalBuffer.position(0);
            normalBuffer.limit(normalBuffer.capacity());
            if (isCoordinatesReadOnly) {
                normalBuffer = normalBuffer.asReadOnlyBuffer();
            }
        }
    }

    // This method averages the facet normals of each vertex into
    // an average normal
    private float[] accumulateFaceNormals(float[] faceNormals,
                                          int[] triVertices,
                                          int[] indexRefCounts) {
        // faceNormals holds three floats per triangle and triVertices three indices per triangle. The
        // result holds three floats per triangle corner, so 9 per triangle.
        float[] facetNormals = new float[triVertices.length*3];
        // Every vertex number gets the normalized sum of the normals of all triangles that use it,
        // copied to each of its positions. A triangle using a vertex twice counts twice.
        float avgX = 0.0f,  avgY = 0.0f, avgZ = 0.0f;
        int face;

        // group the triangle index positions by vertex
        int[][] refs = groupIndicesByVertex(triVertices, indexRefCounts, 3);

        // indexRefCounts was consumed by groupIndicesByVertex above and is all zero here; only its
        // length, the vertex count, is used.
        for (int tt = 0; tt < indexRefCounts.length; tt++) {
            int[] ref = refs[tt];
            int refLength;
            if (ref != null) {
                refLength = ref.length;
                if (refLength > 0) {
                    face = ref[0];
                    // face normal of the triangle holding this index position
                    face = (face/3)*3;
                    avgX = faceNormals[face];              // ax
                    avgY = faceNormals[face+1];            // ay
                    avgZ = faceNormals[face+2];            // az

                    for (int j = 1; j < refLength; j++) {
                        face = ref[j];
                        face = (face/3)*3;
                        avgX += faceNormals[face];
                        avgY += faceNormals[face+1];
                        avgZ += faceNormals[face+2];
                    }

                    // calculate normalized normal
                    length = (float) Math.sqrt(avgX*avgX + avgY*avgY + avgZ*avgZ);
                    if (length != 0.0f) {
                        length = 1.0f / length;
                        avgX *= length;
                        avgY *= length;
                        avgZ *= length;
                    }

                    // store the same normal for all index positions of this vertex
                    for (int j = 0; j < refLength; j++) {
                        // facetNormals is indexed by position, three floats each, so every corner
                        // of the vertex receives the same normal.
                        face = ref[j] * 3;
                        facetNormals[face] = avgX;
                        facetNormals[face+1] = avgY;
                        facetNormals[face+2] = avgZ;
                    }
                }
            }
        }
        return facetNormals;
    }

    /**
     * Each strip or fan of n vertices yields n - 2 triangles, so the total is the sum minus 2 per
     * strip: counts {4, 5} give 9 - 4 = 5. Counts below 3 add zero or subtract.
     */
    private static int countTriangles(int[] stripLengths) {
        int n = 0;
        int length = stripLengths.length;
        for (int i = 0; i < length; i++)
            n += stripLengths[i];
        return n - 2 * length;
    }

    // This returns an array of positions into the index array.
    // refs[i] contains the positions in the index array
    // which refer to vertex i. The length of
    // refs[i] tells how many times vertex i is used.
    private static int[][] groupIndicesByVertex(int[] indices,
                                                int[] indexRefCounts,
                                                int verticesPerPrimitive) {
        // Two passes: the counts size each list, then each position is written just below its
        // vertex's remaining count. A list therefore fills from its end, holding positions in
        // descending order; vertex 4 at positions 1 and 5 gives refs[4] = {5, 1}. Indices must be
        // below indexRefCounts.length and counts must match the list, or an array access throws.
        int[][] refs;
        int vertexCount = indexRefCounts.length;
        int primitiveCount = indices.length / verticesPerPrimitive;

        refs = new int[vertexCount][];
        // The count array is consumed: each slot is counted down while filling, so it is all zero
        // on return. Callers must pass freshly computed counts and must not read them afterwards.
        for (int i = 0; i < vertexCount; i++) {
            refs[i] = new int[indexRefCounts[i]];
        }

        if (verticesPerPrimitive == 3) {
            for (int i = 0; i < primitiveCount; i++) {
                int t = i * 3;
                int n = indices[t];          // get index into vertex array
                refs[n][--indexRefCounts[n]] = t++;  // add to list
                n = indices[t];
                refs[n][--indexRefCounts[n]] = t++;  // add to list
                n = indices[t];
                refs[n][--indexRefCounts[n]] = t;    // add to list
            }
            return refs;
        }
        if (verticesPerPrimitive == 4) {
            for (int i = 0; i < primitiveCount; i++) {
                int t = i << 2;
                int n = indices[t];          // get index into vertex array
                refs[n][--indexRefCounts[n]] = t++;  // add to list
                n = indices[t];
                refs[n][--indexRefCounts[n]] = t++;  // add to list
                n = indices[t];
                refs[n][--indexRefCounts[n]] = t++;  // add to list
                n = indices[t];
                refs[n][--indexRefCounts[n]] = t;    // add to list
            }
            return refs;
        }
        // For any other verticesPerPrimitive the lists are returned unfilled.
        return refs;
    }


    /**
     * Face normal from the first point v1 and the edges to v2 and v3. All three are offsets of an
     * x component (vertex index * 3). offset is the index in faceNormals that receives
     * the normal; the raw components go to the fields this.nx to this.nz. The normal points to the
     * side from which v1, v2, v3 run counterclockwise: (0,0,0), (1,0,0), (0,1,0) give (0,0,1).
     */
    private void computeFaceNormal(int offset, int v1, int v2, int v3, float[] v) {
        e1x = v[v2] - v[v1];
        e1y = v[v2 + 1] - v[v1 + 1];
        e1z = v[v2 + 2] - v[v1 + 2];
        e2x = v[v3] - v[v1];
        e2y = v[v3 + 1] - v[v1 + 1];
        e2z = v[v3 + 2] - v[v1 + 2];
        //cross product for normal
        this.nx = (e1y * e2z) - (e1z * e2y);
        // ny is written as e2x*e1z - e2z*e1x, the same value as e1z*e2x - e1x*e2z, so the three
        // lines form n = e1 x e2.
        this.ny = (e2x * e1z) - (e2z * e1x);
        this.nz = (e1x * e2y) - (e1y * e2x);
        // normalise the cross product
        length = (float) Math.sqrt(this.nx*this.nx + this.ny*this.ny + this.nz*this.nz);
        // A degenerate triangle, for instance one with two equal points, gives length 0, and the
        // target slot is then left unchanged.
        if (length != 0.0f) {
            length = 1.0f / length;
            faceNormals[offset] = this.nx * length;
            faceNormals[offset+1] = this.ny * length;
            faceNormals[offset+2] = this.nz * length;
        }
    }


    /**
     * Same result as the float[] overload, but the edges, cross product and length are computed in
     * double, and only the final unit components are cast to float.
     */
    private void computeFaceNormal(int offset, int v1, int v2, int v3, double[] v) {
        de1x = v[v2] - v[v1];
        de1y = v[v2 + 1] - v[v1 + 1];
        de1z = v[v2 + 2] - v[v1 + 2];
        de2x = v[v3] - v[v1];
        de2y = v[v3 + 1] - v[v1 + 1];
        de2z = v[v3 + 2] - v[v1 + 2];
        //cross product for normal
        dNx = (de1y * de2z) - (de1z * de2y);
        dNy = (de2x * de1z) - (de2z * de1x);
        dNz = (de1x * de2y) - (de1y * de2x);
        // normalise the cross product
        dLength = Math.sqrt(dNx*dNx + dNy*dNy + dNz*dNz);
        if (dLength != 0.0) {
            dLength = 1.0 / dLength;
            faceNormals[offset] = (float) (dNx * dLength);
            faceNormals[offset+1] = (float) (dNy * dLength);
            faceNormals[offset+2] = (float) (dNz * dLength);
        }
    }


    /**
     * get(index) is absolute: offsets count from the buffer's index 0 regardless of its current
     * position, and neither position nor limit is changed.
     */
    private void computeFaceNormal(int offset, int v1, int v2, int v3, FloatBuffer v) {
        e1x = v.get(v2) - v.get(v1);
        e1y = v.get(v2 + 1) - v.get(v1 + 1);
        e1z = v.get(v2 + 2) - v.get(v1 + 2);
        e2x = v.get(v3) - v.get(v1);
        e2y = v.get(v3 + 1) - v.get(v1 + 1);
        e2z = v.get(v3 + 2) - v.get(v1 + 2);
        //cross product for normal
        this.nx = (e1y * e2z) - (e1z * e2y);
        this.ny = (e2x * e1z) - (e2z * e1x);
        this.nz = (e1x * e2y) - (e1y * e2x);
        // normalise the cross product
        length = (float) Math.sqrt(this.nx*this.nx + this.ny*this.ny + this.nz*this.nz);
        if (length != 0.0f) {
            length = 1.0f / length;
            faceNormals[offset] = this.nx * length;
            faceNormals[offset+1] = this.ny * length;
            faceNormals[offset+2] = this.nz * length;
        }
    }


    /**
     * DoubleBuffer version: absolute reads like the FloatBuffer overload, arithmetic in double
     * like the double[] overload.
     */
    private void computeFaceNormal(int offset, int v1, int v2, int v3, DoubleBuffer v) {
        de1x = v.get(v2) - v.get(v1);
        de1y = v.get(v2 + 1) - v.get(v1 + 1);
        de1z = v.get(v2 + 2) - v.get(v1 + 2);
        de2x = v.get(v3) - v.get(v1);
        de2y = v.get(v3 + 1) - v.get(v1 + 1);
        de2z = v.get(v3 + 2) - v.get(v1 + 2);
        //cross product for normal
        dNx = (de1y * de2z) - (de1z * de2y);
        dNy = (de2x * de1z) - (de2z * de1x);
        dNz = (de1x * de2y) - (de1y * de2x);
        // normalise the cross product
        dLength = Math.sqrt(dNx*dNx + dNy*dNy + dNz*dNz);
        if (dLength != 0.0) {
            dLength = 1.0 / dLength;
            faceNormals[offset] = (float) (dNx * dLength);
            faceNormals[offset+1] = (float) (dNy * dLength);
            faceNormals[offset+2] = (float) (dNz * dLength);
        }
    }


    // computes the face normals for the indice based data structures
    private float[] computeFaceNormalsIndexed(
            Object geometrySerial,
            int[] indexingList,    // holds the indices needed for making faceNormal
            int verticesPerPrimitive,
            int[] indexRefCounts) {    // counts the references to each vertex
        // Allocates faceNormals with three floats per primitive, fills it, counts every index into
        // indexRefCounts and returns the same array. indexingList holds verticesPerPrimitive
        // indices per primitive.
        int v0, v1, v2, v3;
        int indexCount = indexingList.length;
        // The check runs before the field is replaced, so a bad count leaves the previous
        // faceNormals in place.
        if (verticesPerPrimitive < 3 || verticesPerPrimitive > 4) {
            throw new XImportException("getTriaQuadPrimitiveNormalsIndexed: " + "dim < 3 || dim > 4 !!");
        }
        // three normal components (x,y,z) for each face
        faceNormals = new float[(indexCount / verticesPerPrimitive) * 3];

        if (geometrySerial instanceof float[]) {
            float[] floatCoords = (float[]) geometrySerial;
            if (verticesPerPrimitive == 3) {
                // i < indexCount - 2 keeps i + 2 inside the list. For triangles, i is also the
                // normal offset: position i starts triangle i / 3, whose normal lies at (i / 3) *
                // 3 = i.
                int counter = indexCount - 2;
                for (int i = 0; i < counter; i += 3) {
                    v0 = indexingList[i];
                    v1 = indexingList[i + 1];
                    v2 = indexingList[i + 2];
                    // Reference counts go into indexRefCounts, which must start at zero and
                    // be longer than the largest index. The smoothing passes size their per-vertex
                    // lists from these counts, so the counts must match the index list exactly.
                    indexRefCounts[v0]++;
                    indexRefCounts[v1]++;
                    indexRefCounts[v2]++;
                    computeFaceNormal(i, v0 * 3, v1 * 3, v2 * 3, floatCoords);
                }
            } else {
                int counter = indexCount - 2;
                // For quads the normal uses the first, second and fourth vertex and goes to offset
                // i / 4 * 3; i = 8 gives 6. The third vertex is only counted. With a multiple of 4
                // indices the last i is indexCount - 4, so i + 3 stays in range.
                for (int i = 0; i < counter; i += 4) {
                    v0 = indexingList[i];       // 1st Quad vertex
                    v1 = indexingList[i + 1];   // 2nd Quad vertex
                    v3 = indexingList[i + 3];   // 4th Quad vertex
                    indexRefCounts[v0]++;
                    indexRefCounts[v1]++;
                    indexRefCounts[indexingList[i + 2]]++;
                    indexRefCounts[v3]++;
                    computeFaceNormal(i / 4 * 3, v0 * 3, v1 * 3, v3 * 3, floatCoords);
                }
            }
        } else if (geometrySerial instanceof FloatBuffer) {
            FloatBuffer floatCoords = (FloatBuffer) geometrySerial;
            if (verticesPerPrimitive == 3) {
                int counter = indexCount - 2;
                for (int i = 0; i < counter; i += 3) {
                    v0 = indexingList[i];
                    v1 = indexingList[i + 1];
                    v2 = indexingList[i + 2];
                    indexRefCounts[v0]++;
                    indexRefCounts[v1]++;
                    indexRefCounts[v2]++;
                    computeFaceNormal(i, v0 * 3, v1 * 3, v2 * 3, floatCoords);
                }
            } else {
                int counter = indexCount - 2;
                for (int i = 0; i < counter; i += 4) {
                    v0 = indexingList[i];
                    v1 = indexingList[i + 1];
                    v3 = indexingList[i + 3];
                    indexRefCounts[v0]++;
                    indexRefCounts[v1]++;
                    indexRefCounts[indexingList[i + 2]]++;
                    indexRefCounts[v3]++;
                    computeFaceNormal(i / 4 * 3, v0 * 3, v1 * 3, v3 * 3, floatCoords);
                }
            }
        } else if (geometrySerial instanceof double[]) {
            double[] doubleCoords = (double[]) geometrySerial;
            if (verticesPerPrimitive == 3) {
                int counter = indexCount - 2;
                for (int i = 0; i < counter; i += 3) {
                    v0 = indexingList[i];
                    v1 = indexingList[i + 1];
                    v2 = indexingList[i + 2];
                    indexRefCounts[v0]++;
                    indexRefCounts[v1]++;
                    indexRefCounts[v2]++;
                    computeFaceNormal(i, v0 * 3, v1 * 3, v2 * 3, doubleCoords);
                }
            } else {
                int counter = indexCount - 2;
                for (int i = 0; i < counter; i += 4) {
                    v0 = indexingList[i];
                    v1 = indexingList[i + 1];
                    v3 = indexingList[i + 3];
                    indexRefCounts[v0]++;
                    indexRefCounts[v1]++;
                    indexRefCounts[indexingList[i + 2]]++;
                    indexRefCounts[v3]++;
                    computeFaceNormal(i / 4 * 3, v0 * 3, v1 * 3, v3 * 3, doubleCoords);
                }
            }
        } else if (geometrySerial instanceof DoubleBuffer) {
            DoubleBuffer doubleCoords = (DoubleBuffer) geometrySerial;
            if (verticesPerPrimitive == 3) {
                int counter = indexCount - 2;
                for (int i = 0; i < counter; i += 3) {
                    v0 = indexingList[i];
                    v1 = indexingList[i + 1];
                    v2 = indexingList[i + 2];
                    indexRefCounts[v0]++;
                    indexRefCounts[v1]++;
                    indexRefCounts[v2]++;
                    computeFaceNormal(i, v0 * 3, v1 * 3, v2 * 3, doubleCoords);
                }
            } else {
                int counter = indexCount - 2;
                for (int i = 0; i < counter; i += 4) {
                    v0 = indexingList[i];
                    v1 = indexingList[i + 1];
                    v3 = indexingList[i + 3];
                    indexRefCounts[v0]++;
                    indexRefCounts[v1]++;
                    indexRefCounts[indexingList[i + 2]]++;
                    indexRefCounts[v3]++;
                    computeFaceNormal(i / 4 * 3, v0 * 3, v1 * 3, v3 * 3, doubleCoords);
                }
            }
        } else {
            throw new XImportException("Object can't be casted as needed !!");
        }
        return faceNormals;
    }


    // computes the face normals for non-indexed primitives,
    // three normal components (x,y,z) for each face
    private float[] computeFaceNormalsArray(Object geometrySerial, int vertexCount, int verticesPerPrimitive) {
        // Non-indexed face normals: primitive p covers vertices p * verticesPerPrimitive onward,
        // and its normal goes to offset p * 3. Returns the faceNormals field it allocates.
        if (verticesPerPrimitive < 3 || verticesPerPrimitive > 4) {
            throw new XImportException("TriaQuadPrimitiveNormalsArray: " + "dim < 3 || dim > 4 !!");
        }
        // Primitives are consecutive groups of verticesPerPrimitive vertices.
        faceNormals = new float[(vertexCount / verticesPerPrimitive) * 3];

        if (geometrySerial instanceof float[]) {
            float[] floatCoords = (float[]) geometrySerial;

            for (int i = 0; i < vertexCount; i += verticesPerPrimitive) {
                int v0, v1, v2;
                // 1st, 2nd & last vertex of a primitive
                v0 = i * 3;
                v1 = v0 + 3;
                // For a quad starting at vertex i = 4: v0 = 12, v1 = 15, v2 = 21 (its fourth
                // vertex), and the normal goes to offset 3.
                v2 = v0 + (verticesPerPrimitive * 3) - 3;
                computeFaceNormal(i / verticesPerPrimitive * 3, v0, v1, v2, floatCoords);
            }

        } else if (geometrySerial instanceof FloatBuffer) {
            FloatBuffer floatCoords = (FloatBuffer) geometrySerial;
            // Absolute reads through computeFaceNormal leave the buffer position unchanged.
            for (int i = 0; i < vertexCount; i += verticesPerPrimitive) {
                int v0, v1, v2;
                v0 = i * 3;
                v1 = v0 + 3;
                v2 = v0 + (verticesPerPrimitive * 3) - 3;
                computeFaceNormal(i / verticesPerPrimitive * 3, v0, v1, v2, floatCoords);
            }

        } else if (geometrySerial instanceof double[]) {
            double[] doubleCoords = (double[]) geometrySerial;
            for (int i = 0; i < vertexCount; i += verticesPerPrimitive) {
                int v0, v1, v2;
                v0 = i * 3;
                v1 = v0 + 3;
                v2 = v0 + (verticesPerPrimitive * 3) - 3;
                computeFaceNormal(i / verticesPerPrimitive * 3, v0, v1, v2, doubleCoords);
            }

        } else if (geometrySerial instanceof DoubleBuffer) {
            DoubleBuffer doubleCoords = (DoubleBuffer) geometrySerial;
            for (int i = 0; i < vertexCount; i += verticesPerPrimitive) {
                int v0, v1, v2;
                v0 = i * 3;
                v1 = v0 + 3;
                v2 = v0 + (verticesPerPrimitive * 3) - 3;
                computeFaceNormal(i / verticesPerPrimitive * 3, v0, v1, v2, doubleCoords);
            }

        } else {
            throw new XImportException("Object can't be casted as needed !!");
        }
        return faceNormals;
    }


    // Splits triangle fans into an index array of single triangles
    private static int[] triangulateFans(int nTri, int[] stripCounts, int[] indices) {
        // stripCounts holds the vertex count of each fan, and indices the vertex indices of all fans
        // back to back. The output has three indices per triangle.
        int j, ni = 0, tr = 0, len = stripCounts.length;
        // Example: fan indices {a, b, c, d} with count 4 give (a, b, c) and (a, c, d). ni steps
        // once per triangle, and the final ni++ moves past the fan's last index to the next fan's
        // center.
        int[] trIndexArray = new int[nTri * 3];
        for (int i = 0; i < len; i++) {
            // center vertex of the fan
            j = indices[ni++];
            // A fan of n indices yields n - 2 triangles; nTri must equal their total over all
            // fans, as countTriangles computes it.
            int elem = stripCounts[i] - 2;
            for (int t = 0; t < elem; t++) {
                trIndexArray[tr++] = j;
                trIndexArray[tr++] = indices[ni];
                ni++;
                trIndexArray[tr++] = indices[ni];
            }
            ni++;
        }
        return trIndexArray;
    }


    // Splits triangle strips into an index array of single triangles,
    // every second triangle with swapped winding
    private static int[] triangulateStrips(int nTri, int[] stripCounts, int[] indices) {
        // Example: strip {a, b, c, d, e} gives (a, b, c), (b, d, c), (c, d, e). Odd triangles swap
        // their last two indices, so all triangles share the strip's winding.
        int t, ni = 0, tr = 0, len = stripCounts.length;
        int[] trIndexArray = new int[nTri * 3];

        for (int i = 0; i < len; i++) {
            int verticesInStrip = stripCounts[i];
            int t_count = verticesInStrip - 2;

            for (t = 0; t < t_count; t++) {
                if (t % 2 == 0) {
                    trIndexArray[tr++] = indices[ni];
                    trIndexArray[tr++] = indices[ni + 1];
                    trIndexArray[tr++] = indices[ni + 2];
                } else {
                    trIndexArray[tr++] = indices[ni];
                    trIndexArray[tr++] = indices[ni + 2];
                    trIndexArray[tr++] = indices[ni + 1];
                }
                ni++;
            }
            // ni advanced once per triangle; adding 2 skips the strip's last two indices to reach
            // the next strip's first.
            ni += 2;
        }
        return trIndexArray;
    }


    // Internal method, to index the vertices of each strip; vertices with equal
    // coordinates within a strip get the index of the first one
    private int[] indexUniqueVertices(Object geometrySerial, int nCoords, int[] trStripCounts) {
        // Returns one entry per vertex: its own number, or the number of the first earlier vertex
        // in the same strip with equal coordinates. Numbers are not compacted, so they stay valid
        // indices into the coordinates. The strip counts must add up to at most nCoords.
        int nPlines, index = 0;
        int[] nia = new int[nCoords];
        HashMap triMap;

        if (geometrySerial instanceof float[]) {
            float[] tmpFloat = (float[]) geometrySerial;

            for (int i : trStripCounts) {
                nPlines = i;
                // A new map per strip keeps matches inside one strip; nPlines / 2 is only the
                // initial capacity.
                triMap = new HashMap(nPlines / 2);
                for (int j = 0; j < nPlines; j++) {
                    int elem = index * 3;
                    FloatVector3 floatVector = new FloatVector3(tmpFloat[elem],
                                    tmpFloat[elem + 1], tmpFloat[elem + 2]);
                    Integer n = (Integer) triMap.get(floatVector);
                    if (n == null) {
                        nia[index] = index;
                        triMap.put(floatVector, index);
                    } else {
                        nia[index] = n.intValue();
                    }
                    index++;
                }
            }

        } else if (geometrySerial instanceof FloatBuffer) {
            FloatBuffer coordBuffer = (FloatBuffer) geometrySerial;
            // Relative reads from position 0 advance the caller's buffer, leaving its position
            // just after the last vertex read.
            coordBuffer.position(0);

            for (int i : trStripCounts) {
                nPlines = i;
                triMap = new HashMap(nPlines / 2);
                for (int j = 0; j < nPlines; j++) {
                    FloatVector3 floatVector = new FloatVector3(coordBuffer.get(),
                        coordBuffer.get(), coordBuffer.get());
                    Integer n = (Integer) triMap.get(floatVector);
                    if (n == null) {
                        nia[index] = index;
                        triMap.put(floatVector, index);
                    } else {
                        nia[index] = n.intValue();
                    }
                    index++;
                }
            }

        } else if (geometrySerial instanceof double[]) {
            double[] tmpDouble = (double[]) geometrySerial;

            for (int i : trStripCounts) {
                nPlines = i;
                triMap = new HashMap(nPlines / 2);
                for (int j = 0; j < nPlines; j++) {
                    int elem = index * 3;
                    DoubleVector3 doubleVector = new DoubleVector3(tmpDouble[elem],
                        tmpDouble[elem + 1], tmpDouble[elem + 2]);
                    Integer n = (Integer) triMap.get(doubleVector);
                    if (n == null) {
                        nia[index] = index;
                        triMap.put(doubleVector, index);
                    } else {
                        nia[index] = n.intValue();
                    }
                    index++;
                }
            }

        } else if (geometrySerial instanceof DoubleBuffer) {
            DoubleBuffer coordDBuffer = (DoubleBuffer) geometrySerial;
            coordDBuffer.position(0);

            for (int i : trStripCounts) {
                nPlines = i;
                triMap = new HashMap(nPlines / 2);
                for (int j = 0; j < nPlines; j++) {
                    DoubleVector3 doubleVector = new DoubleVector3(coordDBuffer.get(),
                        coordDBuffer.get(), coordDBuffer.get());
                    Integer n = (Integer) triMap.get(doubleVector);
                    if (n == null) {
                        nia[index] = index;
                        triMap.put(doubleVector, index);
                    } else {
                        nia[index] = n.intValue();
                    }
                    index++;
                }
            }

        } else {
            // Unsupported coordinate types throw before any result is returned.
            throw new XImportException("Normalizer.getIndexingForTuple3: Object can't be casted as needed !!");
        }
        return nia;
    }


}
