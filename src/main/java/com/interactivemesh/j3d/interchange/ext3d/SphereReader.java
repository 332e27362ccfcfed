/*
 * Builds a Java 3D TriangleStripArray for a sphere element by creating a utility Sphere primitive
 * and copying its body geometry out. The radius comes from the element, and the other settings
 * (normal direction, texture orientation, vertex components, texture coordinate sets, divisions)
 * come from the optional attribute node. The copied data goes into either direct NIO buffers or
 * plain arrays, depending on the extra flags. applyDataToGeometry then loads that data into the
 * new array. No normalizer is offered, because the primitive generates any normals itself.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import com.interactivemesh.j3d.VertexFormat;
import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleStripArray;

import org.w3c.dom.Element;

final class SphereReader extends GeometryElementReader {  //note: methods/fields use package access

	/**
	 * The crease angle is fixed at 0 before load runs.
	 */
	SphereReader(Element sphere, HashMap elementMap, ElementNode attrs, int flags) {
		creaseAngle = 0f;
		load(sphere, elementMap, attrs, flags);
	}
	
	@Override
	final void create() {
		// The defaults are an outward-facing unit sphere with 15 divisions, one 2D texture
		// coordinate set and a format of coordinates, normals and 2D texture coordinates.
		boolean normalsInward = false;
		boolean texCoordYup = false;
		float r = 1f;
		int divisions = 15;
		//default single texture coordinate set:
		texCoordSetCount = 1;
		texCoordIndexMap = new int[1];
		//set default format for Sphere:
		vertexFormat = VertexFormat.COORDINATES.getGeometryArrayBit()
			| VertexFormat.NORMALS.getGeometryArrayBit()
			| VertexFormat.TEXTURE_COORDINATE_2.getGeometryArrayBit();
		//get Sphere-specific attributes:
		String str = geometryElement.getAttribute("radius");
		// An absent or empty radius attribute keeps r at 1. Text that is not a number makes
		// parseFloat throw NumberFormatException.
		if (str != null && str.length() > 0) {
			r = Float.parseFloat(str); }
		if (attrs != null) {
			AttributeValue val = attrs.getAttribute("NormalsInward");
			if (val != null) normalsInward = val.getBoolean();
			val = attrs.getAttribute("TexCoordYup");
			if (val != null) texCoordYup = val.getBoolean();
			val = attrs.getAttribute("VertexComponents");
			// An explicit VertexComponents list replaces the default format entirely. Without
			// TEXTURE_COORDINATE_2 it also drops the texture set count and map to zero.
			if (val != null) {
				vertexFormat = ParseUtil.vertexFormatComponentBits((String[]) val.getValue());
				if ((vertexFormat & VertexFormat.TEXTURE_COORDINATE_2.getGeometryArrayBit()) == 0) {
					texCoordSetCount = 0;
					texCoordIndexMap = new int[0];
				}
			}
			// Multi-texture settings are read only when 2D texture coordinates remain in the
			// format. Both TexCoordSetCount (which must be positive) and TexCoordSetMap are then
			// required.
			if ((vertexFormat & VertexFormat.TEXTURE_COORDINATE_2.getGeometryArrayBit()) != 0) {
				//get multiple texture coordinate sets:
				ElementNode mtNode = attrs.getChild("MultiTextureCoordinate");
				if (mtNode != null) {
					AttributeValue mtVal = mtNode.getAttribute("TexCoordSetCount");
					if (mtVal != null) {
						texCoordSetCount = mtVal.getInt();
						if (texCoordSetCount <= 0)
							throw new XImportException("Sphere MultiTextureCoordinate TexCoordSetCount = "+texCoordSetCount+" !!");
					} else {
						throw new XImportException("Sphere MultiTextureCoordinate: no TexCoordSetCount !!");
					}
					mtVal = mtNode.getAttribute("TexCoordSetMap");
					if (mtVal != null) {
						texCoordIndexMap = (int[])mtVal.getValue();
					} else
						throw new XImportException("Sphere MultiTextureCoordinate: no TexCoordSetMap !!");
				}
			}
			val = attrs.getAttribute("Divisions");
			if (val != null) {
				divisions = val.getInt(); }
		}
		// Adds to any existing value instead of resetting it. For example, the default format with
		// one set adds 3 for coordinates, 3 for normals and 2 for texture coordinates, so 8 in
		// all.
		floatsPerVertex += 3;
		int flags = 0;
		if ((vertexFormat & VertexFormat.NORMALS.getGeometryArrayBit()) != 0) {
			if (normalsInward)
				flags = Primitive.GENERATE_NORMALS | Primitive.GENERATE_NORMALS_INWARD;
			else
				flags = Primitive.GENERATE_NORMALS;
			floatsPerVertex += 3;
		}
		if ((vertexFormat & VertexFormat.TEXTURE_COORDINATE_2.getGeometryArrayBit()) != 0
				&& texCoordSetCount > 0) {
			if (texCoordYup)
				flags |= Primitive.GENERATE_TEXTURE_COORDS | Primitive.GENERATE_TEXTURE_COORDS_Y_UP;
			else
				flags |= Primitive.GENERATE_TEXTURE_COORDS;
			//always just two coords for each texture set:
			texCoordDim = 2;
			floatsPerVertex += texCoordSetCount * texCoordDim;
		}
		//add any extra flags:
		if (this.flags > 0) {
			vertexFormat |= this.flags;
			vertexFormat &= ~GeometryArray.BY_REFERENCE_INDICES;
			vertexFormat &= ~GeometryArray.USE_COORD_INDEX_ONLY;
		}
		// The local flags ask the primitive to generate only the normals and texture coordinates
		// that the format needs. This keeps the later get calls consistent with what the primitive
		// built.
		Sphere sphere = new Sphere(r, flags, divisions);
		// Part 0 is the body of the sphere. Its geometry is cast to TriangleStripArray, which is
		// the type the primitive uses for it.
		Shape3D sphereShape = sphere.getShape(0);
		TriangleStripArray geo = (TriangleStripArray) sphereShape.getGeometry();
		// For a non-indexed strip array, the number of primitives is the number of vertices, so
		// the strip counts read next describe how those vertices are split into strips.
		primitiveCount = geo.getVertexCount();
		vertexCount = primitiveCount;
		int stripCount = geo.getNumStrips();
		int[] stripCounts = new int[stripCount];
		geo.getStripVertexCounts(stripCounts);
		float[] coordinates = new float[primitiveCount*3];
		float[] normals = null;
		float[] texcoords = null;
		geo.getCoordinates(0, coordinates);
		if ((vertexFormat & GeometryArray.NORMALS) != 0) {
			normals = new float[primitiveCount*3];
			geo.getNormals(0, normals);
		}
		// The primitive supplies only one texture set, so only set 0 is read. Extra sets are
		// filled from this copy below.
		if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0
				&& texCoordSetCount > 0) {
			//just one texture coordinate set for Sphere:
			texcoords = new float[primitiveCount*2];
			geo.getTextureCoordinates(0, 0, texcoords);
		}
		// Direct buffers in native byte order are built only for NIO output that is not
		// interleaved. Every other case stores plain float arrays.
		if ((this.flags & GeometryArray.USE_NIO_BUFFER) != 0
				&& (this.flags & GeometryArray.INTERLEAVED) == 0) {
			//create NIO buffers from returned arrays:
			int floats = coordinates.length;
			coordsBuffer = ByteBuffer.allocateDirect(floats*4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
			coordsBuffer.put(coordinates);
			coordsBuffer.flip();
			if ((vertexFormat & GeometryArray.NORMALS) != 0) {
				// Normals have 3 floats per vertex, like coordinates, so the coordinate float
				// count also sizes this buffer.
				normalsBuffer = ByteBuffer.allocateDirect(floats*4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
				normalsBuffer.put(normals);
				normalsBuffer.flip();
			}
			if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0
					&& texCoordSetCount > 0) {
				//same single texture coordinate set for each buffer:
				floats = texcoords.length;
				// Each texture coordinate set gets its own buffer, filled with the same single set
				// of data.
				texCoordBuffers = new ArrayList(texCoordSetCount);
				for (int i = 0; i < texCoordSetCount; i++) {
					FloatBuffer texbuf = ByteBuffer.allocateDirect(floats*4)
						.order(ByteOrder.nativeOrder())
						.asFloatBuffer();
					texbuf.put(texcoords);
					texCoordBuffers.add(texbuf);
				}
			}
		} else {  //normal arrays
			this.coords = coordinates;
			if ((vertexFormat & GeometryArray.NORMALS) != 0)
				this.normals = normals;
			if ((vertexFormat & GeometryArray.TEXTURE_COORDINATE_2) != 0
					&& texCoordSetCount > 0) {
				texCoordFloats = new ArrayList(texCoordSetCount);
				// For non-interleaved by-reference data, every set after the first gets its own
				// clone. This way, changing one referenced array does not change another set.
				// Otherwise the list repeats the same array object.
				if ((this.flags & GeometryArray.BY_REFERENCE) != 0
						&& (this.flags & GeometryArray.INTERLEAVED) == 0) {
					//copy only the single set to list:
					texCoordFloats.add(texcoords);
					//keep any identical copies for remaining texture coordinate sets:
					for (int i = 1; i < texCoordSetCount; i++) {
						texCoordFloats.add(texcoords.clone());
					}
				} else {  //repeat the single set
					for (int i = 0; i < texCoordSetCount; i++) {
						texCoordFloats.add(texcoords);
					}
				}
			}
		}
		// Any failure in building the array or applying the data is rethrown as XImportException,
		// with the original exception as its cause.
		try {
			geometry = new TriangleStripArray(primitiveCount, vertexFormat,
				texCoordSetCount, texCoordIndexMap,
				vertexAttrCount, vertexAttrSizes,
				stripCounts);
			applyDataToGeometry();
		} catch (Exception e) {
			throw new XImportException(e);
		}
	}
	
	/**
	 * Returning null means this reader offers no normal computation.
	 */
	@Override
	final GeometryOutput createNormalizer() {
		return null;
	}
	
} // end class SphereReader
