/*
 * Reads the attributes of a Cylinder element and its optional extension attributes, then builds a
 * Java3D utility Cylinder with matching generation flags and copies each enabled part out of it.
 * The bottom and top discs are copied into new TriangleFanArrays and the side into a
 * TriangleStripArray. Each copy goes through inherited reader fields, namely coords or the direct
 * buffers, normals and the texture coordinate lists. Every part overwrites those fields, so each
 * one is applied with applyDataToGeometry before the next part starts. Parts are collected in the
 * order Bottom, Top, Body. A single enabled part stays in geometry, while two or three fill
 * geometries and attributeNames.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.Primitive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;

import org.w3c.dom.Element;

/**
 * A reader of the <tt>&lt;Cylinder&gt;</tt> element.
 *
 * <p>A geometry is created for each of the enabled parts of the cylinder,
 * called <tt>Bottom</tt>, <tt>Top</tt> and <tt>Body</tt>.
 */

final class CylinderGeometry extends GeometryElementReader {

    /**
     * The crease angle is set to zero before the element, element map, extension attributes and
     * common reader flags are handed to the inherited load.
     */
    CylinderGeometry(Element geometryElement, HashMap elementMap,
                     ElementNode attrs, int flags) {
        this.creaseAngle = 0f;
        load(geometryElement, elementMap, attrs, flags);
    }

    /**
     * Resolves settings from defaults, then element attributes, then extension attributes. It
     * derives Primitive flags and the per-vertex float count, builds one Cylinder, and copies up
     * to three of its shapes into new geometry arrays.
     */
    @Override
    final void create() {
        // Used when the element leaves an attribute out: height 2, radius 1, with bottom, side and
        // top all on.
        float height = 2.0f;
        float radius = 1.0f;
        boolean bottom = true;
        boolean side   = true;
        boolean top    = true;
        // 15 segments around the axis and 1 along the height, unless XDivisions or YDivisions
        // override them; both go straight to the Cylinder constructor.
        int xDivisions = 15;
        int yDivisions = 1;
        boolean normalsInward  = false;
        boolean texCoordYup = false;

        // One texture coordinate set by default; new int[1] holds a single 0, so that set maps to
        // texture unit 0.
        this.texCoordSetCount = 1;
        this.texCoordIndexMap = new int[1];

        // Default vertex format: coordinates, normals and 2D texture coordinates
        this.vertexFormat = GeometryArray.COORDINATES | GeometryArray.NORMALS |
                            GeometryArray.TEXTURE_COORDINATE_2;

        // A missing or empty attribute keeps the default; non-numeric text makes Float.parseFloat
        // throw NumberFormatException, which is not caught here.
        String heightString = geometryElement.getAttribute("height");
        if (heightString != null && heightString.length() > 0)
            height = Float.parseFloat(heightString);

        String radiusString = geometryElement.getAttribute("radius");
        if (radiusString != null && radiusString.length() > 0)
            radius = Float.parseFloat(radiusString);

        // new Boolean(String) is true only for "true" in any letter case, so other non-empty text
        // such as "yes" disables that part; the same holds for side and top.
        String bottomString = geometryElement.getAttribute("bottom");
        if (bottomString != null && bottomString.length() > 0)
            bottom = (new Boolean(bottomString)).booleanValue();

        String sideString = geometryElement.getAttribute("side");
        if (sideString != null && sideString.length() > 0)
            side = (new Boolean(sideString)).booleanValue();

        String topString = geometryElement.getAttribute("top");
        if (topString != null && topString.length() > 0)
            top = (new Boolean(topString)).booleanValue();

        // With no extension attributes, only the defaults and the element's own attributes apply.
        if (attrs != null) {
            AttributeValue _av;

            // Flip the direction of normals
            if ((_av = attrs.getAttribute("NormalsInward")) != null)
                normalsInward = _av.getBoolean();
            // Whether texture coordinates are generated with Y up
            if ((_av = attrs.getAttribute("TexCoordYup")) != null)
                texCoordYup = _av.getBoolean();
            // Vertex data mask
            if ((_av = attrs.getAttribute("VertexComponents")) != null) {
                // Replaces the whole default format, so normals and texture coordinates remain
                // only if they are listed among the components.
                vertexFormat = ParseUtil.vertexFormatComponentBits
                    ((String[]) _av.getValue());

                // Dropping 2D texture coordinates zeroes the set count and empties the map; every
                // later texture step tests texCoordSetCount > 0 and is skipped.
                if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) == 0) {
                    texCoordSetCount = 0;
                    texCoordIndexMap = new int[0];
                }
            }

            // If a MultiTextureCoordinate child exists, it must give a positive TexCoordSetCount
            // and a TexCoordSetMap, or XImportException is thrown. Without the child, the single
            // default set stays.
            if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0) {
                // Multi texture coordinate 
                ElementNode multiTexCoordElmtNode = 
                    attrs.getChild("MultiTextureCoordinate");
                if (multiTexCoordElmtNode != null) {

                    // Number of pairs of the below lists
                    if ((_av = 
                         multiTexCoordElmtNode.getAttribute("TexCoordSetCount")) != null) {
                        // Must be at least 1
                        texCoordSetCount = _av.getInt();
                        if (texCoordSetCount <= 0) {
                            throw new XImportException("Cylinder MultiTextureCoordinate " +
                                                       "TexCoordSetCount = " +
                                                       texCoordSetCount + " !!");
                        }
                    } else {
                        throw new XImportException("Cylinder MultiTextureCoordinate: " +
                                                   "no TexCoordSetCount !!");
                    }
                    // List of output texture unit index
                    if ((_av = 
                         multiTexCoordElmtNode.getAttribute("TexCoordSetMap")) != null) {
                        // The map is used as given; its length is not compared with
                        // texCoordSetCount here.
                        texCoordIndexMap = (int[])_av.getValue();
                    } else {
                        throw new XImportException("Cylinder MultiTextureCoordinate: " +
                                                   "no TexCoordSetMap !!");
                    }
                }
            }

            // Number of divisions around circle of the side of the cylinder
            if ((_av = attrs.getAttribute("XDivisions")) != null)
                xDivisions = _av.getInt();
            // Number of divisions along the height of the cylinder
            if ((_av = attrs.getAttribute("YDivisions")) != null)
                yDivisions = _av.getInt();
        }

        // Adjust for default vertex format
        floatsPerVertex += 3;    // sizeof(Point3f)

        // Local Primitive generation flags for the Cylinder utility; they shadow this.flags, the
        // reader's common GeometryArray flags tested further down.
        int flags = 0;

        // add Normals
        if ((vertexFormat & GeometryArray.NORMALS) != 0) {
            // NormalsInward matters only when normals are in the vertex format.
            if (normalsInward)
                // Normal inward
                flags = Primitive.GENERATE_NORMALS | Primitive.GENERATE_NORMALS_INWARD;
            else
                flags = Primitive.GENERATE_NORMALS;
            // With the default format and one set, the additions come to 3 + 3 + 1*2 = 8 floats
            // per vertex; without normals the 3 here is left out.
            floatsPerVertex += 3;   // sizeof(Vector3f)
        }

        // add Tex2f
        if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
            texCoordSetCount > 0) {
            if (texCoordYup)
                flags |= Primitive.GENERATE_TEXTURE_COORDS | Primitive.GENERATE_TEXTURE_COORDS_Y_UP;
            else
                flags |= Primitive.GENERATE_TEXTURE_COORDS;
            // Each set adds two floats per vertex, e.g. TexCoordSetCount 2 adds 2*2 = 4.
            texCoordDim = 2;
            floatsPerVertex += (texCoordSetCount * texCoordDim);
        }

        // Common reader flags such as BY_REFERENCE or USE_NIO_BUFFER are ORed into the format. The
        // index flags are then removed because the fan and strip arrays built below are not
        // indexed.
        if (this.flags > 0) {
            // Use GeometryReader common flags
            this.vertexFormat |= this.flags;

            // Index related flags don't apply here
            this.vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
            this.vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
        }

        // Cylinder node with shapes
        Cylinder cylinder =
            new Cylinder(radius, height, flags,
                         xDivisions, yDivisions, null);

        // Lists of GeometryArray
        ArrayList geometryList = new ArrayList(3); // Max 3 shape nodes
        // Parallel to geometryList: entry i names the part whose geometry is stored at index i, up
        // to three entries.
        ArrayList attributeList = new ArrayList(3);

        // A shape node
        Shape3D sh; 
        // GeometryArray of this shape node
        GeometryArray ga;

        // Scratch arrays shared by all parts; each part reallocates them to its own vertex count
        // before copying.
        float[] verts   = null;
        float[] normals = null;
        float[] coord2s = null;

        // TriangleFanArray and TriangleStripArray data
        int gaStrips;
        // Holds the per-strip vertex counts of the current part, read from the generated shape and
        // passed unchanged to the new array, so the strip layout is kept.
        int[] stripCounts;

        // The bottom disc is cast to TriangleFanArray to read its strips; a different geometry
        // type would throw ClassCastException.
        if (bottom) {
            sh = cylinder.getShape(Cylinder.BOTTOM);
            ga = (GeometryArray) sh.getGeometry();

            // Get number of strips and vertices count
            // for TriangleFanArray
            gaStrips = ((TriangleFanArray) ga).getNumStrips();
            // Both counts take the part's total vertex count, which sizes the new array below.
            this.primitiveCount = ga.getVertexCount();
            this.vertexCount = this.primitiveCount;
            stripCounts = new int[ gaStrips ];
            // Get stripCounts array
            ((TriangleFanArray) ga).getStripVertexCounts(stripCounts);

            // Get coord array
            verts = new float[this.primitiveCount * 3];
            // Copies every vertex from index 0 as packed x,y,z triples, e.g. 16 vertices fill 48
            // floats.
            ga.getCoordinates(0, verts);

            // Get normal array
            if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                normals = new float[this.primitiveCount * 3];
                ga.getNormals(0, normals);
            }

            // Get texture coordinate
            if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                texCoordSetCount > 0) {
                coord2s = new float[this.primitiveCount * 2];
                // Only texture set 0 is read from the generated cylinder; those values feed every
                // output set.
                ga.getTextureCoordinates(0, 0, coord2s);
            }

            // Store geometry data in direct NIO buffers
            if ((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && 
                (this.flags & GeometryArray.INTERLEAVED) == 0) {
                // Get FloatBuffer of Java3D geometry
                int vertsSize = verts.length;

                // Four bytes per float in native order; flip sets the limit to the floats written
                // and the position to 0, so reading starts at the first coordinate.
                coordsBuffer = ByteBuffer.allocateDirect(vertsSize * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
                coordsBuffer.put(verts);
                coordsBuffer.flip();

                if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                    // Normals have three floats per vertex like coordinates, so vertsSize also
                    // sizes this buffer.
                    normalsBuffer = ByteBuffer.allocateDirect(vertsSize * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();

                    normalsBuffer.put(normals);
                    normalsBuffer.flip();
                }
                if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                    texCoordSetCount > 0) {
                    int coord2sSize = coord2s.length;

                    // One direct buffer per texture set, each holding its own copy of the set 0
                    // values.
                    texCoordBuffers = new ArrayList(texCoordSetCount);

                    // Create texture coordinates by texture unit number
                    for (int unit = 0; unit < texCoordSetCount; unit++) {
                        FloatBuffer tcb;
                        tcb = ByteBuffer.allocateDirect(coord2sSize * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                        tcb.put(coord2s);
                        texCoordBuffers.add(tcb);
                    }
                }
            } else {
                // Store float arrays to a member variable
                coords = verts;

                if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                    this.normals = normals;
                }

                if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                    texCoordSetCount > 0) {
                    texCoordFloats = new ArrayList(texCoordSetCount);
                    // By reference without interleaving, each set gets a distinct array: the
                    // original plus clones, e.g. 3 sets give coord2s and two clones. Otherwise one
                    // array is listed once per set.
                    if ((this.flags & GeometryArray.BY_REFERENCE) != 0 &&
                        (this.flags & GeometryArray.INTERLEAVED) == 0) {
                        // Separate float arrays for each texture coordinate
                        texCoordFloats.add(coord2s);

                        for (int unit = 1; unit < texCoordSetCount; unit++) {
                            texCoordFloats.add(coord2s.clone());
                        }
                    } else {
                        // Same 2 float arrays for each texture coordinate
                        for (int unit = 0; unit < texCoordSetCount; unit++) {
                            texCoordFloats.add(coord2s);
                        }
                    }
                }
            }

            try {
                // Builds the fan from the disc's vertex and strip counts plus the reader's format,
                // texture set and vertex attribute fields. applyDataToGeometry then fills it from
                // the fields set above, and any exception is rethrown as XImportException.
                geometry = new TriangleFanArray(primitiveCount,
                                                vertexFormat,
                                                texCoordSetCount,
                                                texCoordIndexMap,
                                                vertexAttrCount,
                                                vertexAttrSizes,
                                                stripCounts);
                applyDataToGeometry(); // Apply data to this geometry
            } catch(Exception e) {
                throw new XImportException(e);
            }

            // The geometry field is reused by the next part, so this result is listed before it is
            // replaced.
            geometryList.add(geometry); // Add geometry
            attributeList.add("Bottom");   // Bottom
        }

        // Same steps as the bottom, run on the top disc; it replaces coords, normals and buffers
        // left by the bottom.
        if (top) {
            sh = cylinder.getShape(Cylinder.TOP);
            ga = (GeometryArray) sh.getGeometry();

            // Get number of strips and vertices counts
            // for TriangleFanArray
            gaStrips = ((TriangleFanArray) ga).getNumStrips();
            // The top's own counts replace the bottom's; the fan below is sized by them.
            this.primitiveCount = ga.getVertexCount();
            this.vertexCount = this.primitiveCount;
            stripCounts = new int[ gaStrips ];
            // Get stripCounts array
            ((TriangleFanArray) ga).getStripVertexCounts(stripCounts);

            // Get coord array
            verts = new float[this.primitiveCount * 3];
            // Fresh arrays for the top; the bottom's arrays are no longer referenced through these
            // locals.
            ga.getCoordinates(0, verts);

            // Get normal array
            if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                normals = new float[this.primitiveCount * 3];
                ga.getNormals(0, normals);
            }

            // Get texture coordinates
            if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                texCoordSetCount > 0) {
                coord2s = new float[this.primitiveCount * 2];
                ga.getTextureCoordinates(0, 0, coord2s);
            }

            // Store geometry data in direct NIO buffers
            if ((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && 
                (this.flags & GeometryArray.INTERLEAVED) == 0) {
                // Get FloatBuffer of Java3D geometry
                int vertsSize = verts.length;
                
                // Allocates a new direct buffer rather than reusing the bottom's, whose data has
                // already been applied to the bottom geometry.
                coordsBuffer = ByteBuffer.allocateDirect(vertsSize * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
                coordsBuffer.put(verts);
                coordsBuffer.flip();
                
                if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                    normalsBuffer = ByteBuffer.allocateDirect(vertsSize * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();

                    normalsBuffer.put(normals);
                    normalsBuffer.flip();
                }

                if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                    texCoordSetCount > 0) {
                    int coord2sSize = coord2s.length;

                    texCoordBuffers = new ArrayList(texCoordSetCount);

                    // Create texture coordinates by texture unit number
                    for (int unit = 0; unit < texCoordSetCount; unit++) {
                        FloatBuffer tcb;
                        tcb = ByteBuffer.allocateDirect(coord2sSize * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                        tcb.put(coord2s);
                        texCoordBuffers.add(tcb);
                    }
                }
            } else {
                // Store float arrays to a member variable but not DirectBuffer
                coords = verts;

                if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                    this.normals = normals;
                }

                if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                    texCoordSetCount > 0) {
                    // A new list is built for the top, so the list applied to the bottom is not
                    // changed.
                    texCoordFloats = new ArrayList(texCoordSetCount);
                    if ((this.flags & GeometryArray.BY_REFERENCE) != 0 &&
                        (this.flags & GeometryArray.INTERLEAVED) == 0) {
                        // Separate float arrays for each texture coordinate
                        texCoordFloats.add(coord2s);

                        for (int unit = 1; unit < texCoordSetCount; unit++) {
                            texCoordFloats.add(coord2s.clone());
                        }
                    } else {
                        // Same 2 float arrays for each texture coordinate
                        for (int unit = 0; unit < texCoordSetCount; unit++) {
                            texCoordFloats.add(coord2s);
                        }
                    }
                }
            }

            try {
                // A fan like the bottom's, with the top's strip counts, and the same format and
                // texture set layout.
                geometry = new TriangleFanArray(primitiveCount,
                                                vertexFormat,
                                                texCoordSetCount,
                                                texCoordIndexMap,
                                                vertexAttrCount,
                                                vertexAttrSizes,
                                                stripCounts);
                applyDataToGeometry(); // Apply all geometry data
            } catch(Exception e) {
                throw new XImportException(e);
            }

            // Added after Bottom when both are enabled, so it takes index 1 in geometries; with
            // the bottom off it is at index 0.
            geometryList.add(geometry); // Add geometry
            attributeList.add("Top");  // Top
        }

        // The side is cast to TriangleStripArray instead, since the body is read as strips rather
        // than fans; a different type would throw ClassCastException.
        if (side) {
            sh = cylinder.getShape(Cylinder.BODY);
            ga = (GeometryArray) sh.getGeometry();

            // Get number of strips and vertices counts
            // for TriangleStripArray
            gaStrips = ((TriangleStripArray) ga).getNumStrips();
            this.primitiveCount = ga.getVertexCount();
            this.vertexCount = this.primitiveCount;
            stripCounts = new int[ gaStrips ];
            // Get stripCounts array
            ((TriangleStripArray) ga).getStripVertexCounts(stripCounts);

            // Get coord array
            verts = new float[this.primitiveCount * 3];
            // Packed x,y,z triples for the whole body, covering every strip one after another.
            ga.getCoordinates(0, verts);

            // Get normal array
            if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                normals = new float[this.primitiveCount * 3];
                ga.getNormals(0, normals);
            }

            // Get texture coordinates
            if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                texCoordSetCount > 0) {
                coord2s = new float[this.primitiveCount * 2];
                // Set 0 only, as for the discs, so every output set of the body repeats these
                // values.
                ga.getTextureCoordinates(0, 0, coord2s);
            }

            // Store geometry data in direct NIO buffers
            if ((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && 
                (this.flags & GeometryArray.INTERLEAVED) == 0) {
                // Get FloatBuffer of Java3D geometry
                int vertsSize = verts.length;
                
                // Same direct buffer layout as the discs: four bytes per float, native order,
                // flipped to read from the start.
                coordsBuffer = ByteBuffer.allocateDirect(vertsSize * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
                coordsBuffer.put(verts);
                coordsBuffer.flip();
                
                if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                    normalsBuffer = ByteBuffer.allocateDirect(vertsSize * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();

                    normalsBuffer.put(normals);
                    normalsBuffer.flip();
                }

                if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                    texCoordSetCount > 0) {
                    int coord2sSize = coord2s.length;

                    texCoordBuffers = new ArrayList(texCoordSetCount);

                    // Create texture coordinates by texture unit number
                    for (int unit = 0; unit < texCoordSetCount; unit++) {
                        FloatBuffer tcb;
                        tcb = ByteBuffer.allocateDirect(coord2sSize * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                        tcb.put(coord2s);
                        texCoordBuffers.add(tcb);
                    }
                }
            } else {
                // Store float arrays to a member variable but not DirectBuffer
                coords = verts;

                if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                    this.normals = normals;
                }

                if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                    texCoordSetCount > 0) {
                    texCoordFloats = new ArrayList(texCoordSetCount);
                    // The same per-set rule as the discs: clones by reference without
                    // interleaving, one shared array otherwise.
                    if ((this.flags & GeometryArray.BY_REFERENCE) != 0 &&
                        (this.flags & GeometryArray.INTERLEAVED) == 0) {
                        // Separate float array for each texture coord.
                        texCoordFloats.add(coord2s);

                        for (int unit = 1; unit < texCoordSetCount; unit++) {
                            texCoordFloats.add(coord2s.clone());
                        }
                    } else {
                        // Same 2 float arrays for each texture coordinate
                        for (int unit = 0; unit < texCoordSetCount; unit++) {
                            texCoordFloats.add(coord2s);
                        }
                    }
                }
            }

            try {
                // The body becomes a TriangleStripArray with its strip counts, unlike the fan
                // arrays of the two discs.
                geometry = new TriangleStripArray(primitiveCount,
                                                  vertexFormat,
                                                  texCoordSetCount,
                                                  texCoordIndexMap,
                                                  vertexAttrCount,
                                                  vertexAttrSizes,
                                                  stripCounts);
                applyDataToGeometry(); // Apply all geometry data
            } catch(Exception e) {
                throw new XImportException(e);
            }

            // Body is always the last entry, so with all three parts on the arrays read Bottom,
            // Top, Body.
            geometryList.add(geometry); // Add geometry
            attributeList.add("Body");  // Body
        }

        int count; // Number of geometry

        // Two or three parts set multipleGeometries and copy the lists into the arrays in
        // collection order. One part leaves the arrays untouched. No part (all three false) nulls
        // geometry and geometries.
        if (!geometryList.isEmpty()) {
            // A single geometry stays in 'geometry'
            if ((count = geometryList.size()) > 1) {
                this.multipleGeometries = true;

                this.geometries = new GeometryArray[count];
                this.attributeNames = new String[count];

                for (int i = 0; i < count; i++) {
                    geometries[i] = (GeometryArray)geometryList.get(i);
                    attributeNames[i] = (String)attributeList.get(i);
                }
                return;
            }
        } else {
            geometry = null;
            geometries = null;
        }
    }

    /**
     * No GeometryOutput normalizer is supplied for this reader; null is returned.
     */
    @Override
    final GeometryOutput createNormalizer() {
        return null;
    }
}
