/*
 * Builds an X3D Box from a Java 3D utility Box primitive. The primitive's six faces are turned
 * into six new TriangleStripArrays, one per face, which are published as several named geometries
 * instead of one. create first reads the size attribute and the optional attrs metadata:
 * NormalsInward, TexCoordYup, VertexComponents and MultiTextureCoordinate. From these it derives
 * the vertex format, the Primitive generation flags and floatsPerVertex. Then, for each face in
 * FACES order, it copies the strip counts, coordinates, normals and texture coordinates into the
 * inherited fields and creates that face's geometry. The constructor sets creaseAngle before
 * handing the element to the inherited load.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Primitive;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.TriangleStripArray;

import org.w3c.dom.Element;

/**
 * A reader of the <tt>&lt;Box&gt;</tt> element.
 *
 * <p>Six geometries are created called <tt>Front</tt>, <tt>Back</tt>,
 * <tt>Right</tt>, <tt>Left</tt>, <tt>Top</tt> and <tt>Bottom</tt>.
 */

final class BoxGeometry extends GeometryElementReader {

    // Box faces and their geometry names, in output order
    private static final int[] FACES = {Box.FRONT, Box.BACK, Box.RIGHT,
                                        Box.LEFT, Box.TOP, Box.BOTTOM};
    /**
     * Index-aligned with FACES: face i gets the name FACE_NAMES[i], so both arrays must keep the
     * same order and length.
     */
    private static final String[] FACE_NAMES = {"Front", "Back", "Right",
                                                "Left", "Top", "Bottom"};

    BoxGeometry(Element geometryElement, HashMap elementMap,
                ElementNode attrs, int flags) {
        this.creaseAngle = 0f;
        load(geometryElement, elementMap, attrs, flags);
    }

    /**
     * Returns nothing; the result is left in geometries, attributeNames and multipleGeometries,
     * and the single geometry field ends up holding the last face built (Bottom).
     */
    @Override
    final void create() {
        // Default size 2 2 2
        float[] size = {2.0f, 2.0f, 2.0f};
        boolean normalsInward = false;
        boolean texCoordYup = false;

        // By default there is one texture set, mapped to texture unit 0, since a new int[1] holds
        // 0.
        this.texCoordSetCount = 1;
        this.texCoordIndexMap = new int[1];

        // Default vertex format: coordinates, normals and 2D texture coordinates
        this.vertexFormat = GeometryArray.COORDINATES | GeometryArray.NORMALS |
                            GeometryArray.TEXTURE_COORDINATE_2;

        // DOM getAttribute returns an empty string for an absent attribute, so both a missing and
        // an empty size keep the default of 2 2 2.
        String sizeString = geometryElement.getAttribute("size");
        if (sizeString != null && sizeString.length() > 0) {
            size = ParseUtil.parseFloatArray(sizeString);
            // Fewer than three numbers, or text that does not parse, is an import error; any
            // numbers after the third are ignored.
            if (size == null || size.length < 3) {
                throw new XImportException("Box size = " + sizeString + " !!");
            }
        }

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
                // VertexComponents replaces the default format entirely. If it leaves out 2D
                // texture coordinates, the set count drops to 0 and the map is emptied, so no
                // texture data is generated or copied later.
                vertexFormat = ParseUtil.vertexFormatComponentBits
                    ((String[]) _av.getValue());

                if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) == 0) {
                    texCoordSetCount = 0;
                    texCoordIndexMap = new int[0];
                }
            }

            // MultiTextureCoordinate is only read while 2D texture coordinates are in the format.
            // Once it is present, both TexCoordSetCount (at least 1) and TexCoordSetMap are
            // required, or the import fails.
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
                            throw new XImportException("Box MultiTextureCoordinate " +
                                                       "TexCoordSetCount = " +
                                                       texCoordSetCount + " !!");
                        }
                    } else {
                        throw new XImportException("Box MultiTextureCoordinate: " +
                                                   "no TexCoordSetCount !!");
                    }
                    // List of output texture unit index
                    if ((_av = 
                         multiTexCoordElmtNode.getAttribute("TexCoordSetMap")) != null) {
                        texCoordIndexMap = (int[])_av.getValue();
                    } else {
                        throw new XImportException("Box MultiTextureCoordinate: " +
                                                   "no TexCoordSetMap !!");
                    }
                }
            }
        }

        // Adjust for default vertex format
        floatsPerVertex += 3;    // sizeof(Point3f)

        // This local holds the Primitive generation bits and shadows the inherited this.flags,
        // which carries the reader's vertex-format options used further down.
        int flags = 0;

        // add Normals
        if ((vertexFormat & GeometryArray.NORMALS) != 0) {
            if (normalsInward)
                // Normal inward
                flags = Primitive.GENERATE_NORMALS | Primitive.GENERATE_NORMALS_INWARD;
            else
                flags = Primitive.GENERATE_NORMALS;
            // floatsPerVertex counts 3 for coordinates, 3 for normals and 2 per texture set, added
            // to whatever it already held; the default format with one set adds 3 + 3 + 2 = 8.
            floatsPerVertex += 3;   // sizeof(Vector3f)
        }

        // add Tex2f
        if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
            texCoordSetCount > 0) {
            if (texCoordYup)
                flags |= Primitive.GENERATE_TEXTURE_COORDS | Primitive.GENERATE_TEXTURE_COORDS_Y_UP;
            else
                flags |= Primitive.GENERATE_TEXTURE_COORDS;
            texCoordDim = 2;
            // With two texture sets this adds 2 * 2 = 4, giving 3 + 3 + 4 = 10 for the default
            // format.
            floatsPerVertex += (texCoordSetCount * texCoordDim);
        }

        // The reader's own format options, such as BY_REFERENCE, USE_NIO_BUFFER or INTERLEAVED,
        // are merged into vertexFormat. The index flags are then cleared because every face is a
        // non-indexed TriangleStripArray.
        if (this.flags > 0) {
            // Use GeometryReader common flags
            this.vertexFormat |= this.flags;

            // Index related flags don't apply here
            this.vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
            this.vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
        }

        // Box node with six shapes; X3D size is the full extent
        Box box = new Box(size[0] / 2, size[1] / 2, size[2] / 2, flags, null);

        // One slot per face, filled in FACES order.
        GeometryArray[] faceGeometries = new GeometryArray[FACES.length];

        // Each pass overwrites the inherited per-geometry fields (primitiveCount, vertexCount,
        // coords, normals and the buffers), so at any time they describe only the face being
        // built.
        for (int face = 0; face < FACES.length; face++) {
            // Each face is a TriangleStripArray
            TriangleStripArray ga = 
                (TriangleStripArray) box.getShape(FACES[face]).getGeometry();

            // Get number of strips and vertices count
            this.primitiveCount = ga.getVertexCount();
            // For a strip array the total vertex count serves as both primitiveCount and
            // vertexCount; the per-strip lengths in stripCounts must add up to it.
            this.vertexCount = this.primitiveCount;
            int[] stripCounts = new int[ ga.getNumStrips() ];
            ga.getStripVertexCounts(stripCounts);

            // Get coord array
            float[] verts = new float[this.primitiveCount * 3];
            // Copies 3 floats per vertex, starting at vertex 0, which is why verts is sized
            // primitiveCount * 3.
            ga.getCoordinates(0, verts);

            // Get normal array
            float[] normals = null;
            // normals stays null when the format has no normals, and nothing is stored for them
            // further down.
            if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                normals = new float[this.primitiveCount * 3];
                ga.getNormals(0, normals);
            }

            // Get texture coordinates
            float[] coord2s = null;
            // Only texture set 0 of the primitive is read; those same coordinates are then reused
            // for every requested set.
            if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                texCoordSetCount > 0) {
                coord2s = new float[this.primitiveCount * 2];
                ga.getTextureCoordinates(0, 0, coord2s);
            }

            // Store geometry data in direct NIO buffers
            if ((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && 
                (this.flags & GeometryArray.INTERLEAVED) == 0) {
                // Direct buffers are sized in bytes, 4 per float: a face of 4 vertices has 12
                // coordinate floats, so 48 bytes.
                int vertsSize = verts.length;

                coordsBuffer = ByteBuffer.allocateDirect(vertsSize * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
                coordsBuffer.put(verts);
                // flip sets the limit to the written length and the position back to 0, so readers
                // start at the first float.
                coordsBuffer.flip();

                if ((this.vertexFormat & GeometryArray.NORMALS) != 0) {
                    // Normals reuse vertsSize because they also take 3 floats per vertex.
                    normalsBuffer = ByteBuffer.allocateDirect(vertsSize * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                    normalsBuffer.put(normals);
                    normalsBuffer.flip();
                }

                if ((this.vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0 && 
                    texCoordSetCount > 0) {
                    int coord2sSize = coord2s.length;

                    // Each texture set gets its own direct buffer holding a copy of the same
                    // coordinates.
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
                    // By reference and not interleaved, each set gets an array of its own (a clone
                    // after the first), so no two sets share storage. In every other case all sets
                    // refer to the same coord2s array.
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

            // Any failure while building or filling the face geometry is rethrown as an
            // XImportException.
            try {
                geometry = new TriangleStripArray(primitiveCount,
                                                  vertexFormat,
                                                  texCoordSetCount,
                                                  texCoordIndexMap,
                                                  vertexAttrCount,
                                                  vertexAttrSizes,
                                                  stripCounts);
                // Must run after geometry is assigned for this face, and before the next pass
                // overwrites the fields it uses.
                applyDataToGeometry(); // Apply data to this geometry
            } catch(Exception e) {
                throw new XImportException(e);
            }

            // The face is stored here because geometry is reassigned on the next pass.
            faceGeometries[face] = geometry;
        }

        // Publishes six geometries instead of one, named index by index from FACE_NAMES.
        this.multipleGeometries = true;
        this.geometries = faceGeometries;
        this.attributeNames = FACE_NAMES;
    }
}
