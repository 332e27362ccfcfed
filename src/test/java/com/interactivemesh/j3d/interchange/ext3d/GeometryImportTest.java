/*
 * Checks that XGeometryReader imports each X3D geometry node into the expected Java 3D
 * GeometryArray class with the expected data. It also checks that the data stays the same under
 * every vertex format option, with the non-indexed option both ignored and on. The helpers read
 * any component back in one form that does not depend on the format. values pulls one component's
 * raw floats out of copied arrays, references, NIO buffers or interleaved data, and indices gives
 * the vertex used at each index position. data joins the two into a flat float list per index
 * position. Because check and the format comparison both go through data, an indexed geometry and
 * a flat one compare equal when they describe the same vertices.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.nio.Buffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.IndexedTriangleFanArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.J3DBuffer;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Vector4f;

import org.junit.Test;

import com.interactivemesh.j3d.OptionState;
import com.interactivemesh.j3d.VertexFormat;

public class GeometryImportTest {

	static final VertexFormat REF = VertexFormat.BY_REFERENCE;
	static final VertexFormat NIO = VertexFormat.USE_NIO_BUFFER;
	/**
	 * Every format test is run with both of these non-indexed option states.
	 */
	static final OptionState[] NON_INDEXED = {OptionState.IGNORE, OptionState.ON};

	static Map load(ImportReaderBase reader, String file, OptionState nonIndexed,
			VertexFormat... format) {
		XImportOptions options = new XImportOptions();
		// An empty list keeps the default vertex format. The check is needed because
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet.
		if (format.length > 0) {
			options.setVertexFormat(EnumSet.copyOf(Arrays.asList(format)));
		}
		options.setNonIndexedTypeState(nonIndexed);
		reader.setOptions(options);
		reader.read(GeometryImportTest.class.getResource("/geometry/" + file).getPath());
		return reader.getNamedSGOs();
	}

	/** The named objects of a scene read with the default options. */
	static Map read(String scene) {
		XGeometryReader reader = new XGeometryReader();
		reader.setOptions(new XImportOptions());
		// The scene text is wrapped in an X3D and Scene root before parsing.
		reader.read(new StringReader("<X3D><Scene>" + scene + "</Scene></X3D>"));
		return reader.getNamedSGOs();
	}

	/** The values of a float or double array or buffer, as floats. */
	static float[] floats(Object o) {
		// A J3DBuffer is first unwrapped to its NIO buffer.
		if (o instanceof J3DBuffer) {
			o = ((J3DBuffer) o).getBuffer();
		}
		if (o instanceof float[]) {
			return (float[]) o;
		}
		if (o instanceof double[]) {
			double[] values = (double[]) o;
			float[] a = new float[values.length];
			for (int i = 0; i < a.length; i++) {
				a[i] = (float) values[i];
			}
			return a;
		}
		// Anything else must be a FloatBuffer or a DoubleBuffer. Reading by absolute index up to
		// the limit leaves the buffer's position untouched.
		Buffer buffer = (Buffer) o;
		float[] a = new float[buffer.limit()];
		for (int i = 0; i < a.length; i++) {
			if (buffer instanceof FloatBuffer) {
				a[i] = ((FloatBuffer) buffer).get(i);
			} else {
				a[i] = (float) ((DoubleBuffer) buffer).get(i);
			}
		}
		return a;
	}

	/**
	 * Floats per vertex of the coordinates, normals, colors, vertex attribute 0 and each texture
	 * unit; 0 for a component the geometry lacks.
	 */
	static int[] dimensions(GeometryArray g) {
		int format = g.getVertexFormat();
		// Coordinates are always counted as 3 floats.
		int[] dims = {3, 0, 0, 0, 0};
		if ((format & GeometryArray.NORMALS) != 0) {
			dims[1] = 3;
		}
		// COLOR_4 contains the COLOR_3 bit, so it is tested first and against its full mask.
		if ((format & GeometryArray.COLOR_4) == GeometryArray.COLOR_4) {
			dims[2] = 4;
		} else if ((format & GeometryArray.COLOR_3) != 0) {
			dims[2] = 3;
		}
		// Only the size of vertex attribute 0 is recorded.
		if (g.getVertexAttrCount() > 0) {
			int[] sizes = new int[1];
			g.getVertexAttrSizes(sizes);
			dims[3] = sizes[0];
		}
		if ((format & GeometryArray.TEXTURE_COORDINATE_4) != 0) {
			dims[4] = 4;
		} else if ((format & GeometryArray.TEXTURE_COORDINATE_3) != 0) {
			dims[4] = 3;
		} else if ((format & GeometryArray.TEXTURE_COORDINATE_2) != 0) {
			dims[4] = 2;
		}
		return dims;
	}

	/**
	 * Component c (0 coordinates, 1 normals, 2 colors, 3 vertex attribute 0, 4.. texture units)
	 * per index, in any format.
	 */
	static List<Float> data(GeometryArray g, int c) {
		// c is 4 plus a texture unit, and the set map turns that unit into the coordinate set to
		// read. For example, c = 5 reads the set that map[1] names; a unit beyond the map, or an
		// entry of -1, gives null.
		int[] map = new int[g.getTexCoordSetMapLength()];
		g.getTexCoordSetMap(map);
		int unit = -1;
		if (c >= 4 && c - 4 < map.length) {
			unit = map[c - 4];
		}
		int[] dims = dimensions(g);
		// All texture units share dims[4], hence the Math.min.
		int dim = dims[Math.min(c, 4)];
		// An absent component gives null, so two geometries that both lack it compare equal in
		// assertEquals.
		if (dim == 0 || c >= 4 && unit < 0) {
			return null;
		}
		float[] raw = values(g, c, unit, dims);
		List<Float> out = new ArrayList<Float>();
		// A vertex used twice is listed twice: coordinate indices 0 1 2 0 2 3 give 6 * 3 floats.
		for (int i : indices(g, c, unit)) {
			for (int k = 0; k < dim; k++) {
				out.add(raw[i * dim + k]);
			}
		}
		return out;
	}

	/** The floats of component c, vertex after vertex, read in the geometry's own format. */
	static float[] values(GeometryArray g, int c, int unit, int[] dims) {
		int format = g.getVertexFormat();
		int n = g.getVertexCount();
		int dim = dims[Math.min(c, 4)];
		float[] raw = new float[n * dim];
		if ((format & GeometryArray.INTERLEAVED) != 0) {
			float[] all;
			if ((format & GeometryArray.USE_NIO_BUFFER) != 0) {
				all = floats(g.getInterleavedVertexBuffer());
			} else {
				all = g.getInterleavedVertices();
			}
			// A vertex holds its texture units, colors, normals and coordinates, in that order.
			int texFloats = g.getTexCoordSetCount() * dims[4];
			int stride = texFloats + dims[2] + dims[1] + 3;
			int offset;
			if (unit >= 0) {
				offset = unit * dims[4];
			} else if (c == 2) {
				offset = texFloats;
			} else if (c == 1) {
				offset = texFloats + dims[2];
			} else {
				offset = texFloats + dims[2] + dims[1];
			}
			for (int v = 0; v < n; v++) {
				System.arraycopy(all, v * stride + offset, raw, v * dim, dim);
			}
		} else if ((format & GeometryArray.USE_NIO_BUFFER) != 0) {
			// A reference buffer holds only this component, packed vertex after vertex.
			if (c == 0) {
				raw = floats(g.getCoordRefBuffer());
			} else if (c == 1) {
				raw = floats(g.getNormalRefBuffer());
			} else if (c == 2) {
				raw = floats(g.getColorRefBuffer());
			} else if (c == 3) {
				raw = floats(g.getVertexAttrRefBuffer(0));
			} else {
				raw = floats(g.getTexCoordRefBuffer(unit));
			}
		} else if ((format & GeometryArray.BY_REFERENCE) != 0) {
			// Coordinates by reference are held as either floats or doubles; a null float
			// reference means the doubles are used.
			if (c == 0 && g.getCoordRefFloat() != null) {
				raw = g.getCoordRefFloat();
			} else if (c == 0) {
				raw = floats(g.getCoordRefDouble());
			} else if (c == 1) {
				raw = g.getNormalRefFloat();
			} else if (c == 2) {
				raw = g.getColorRefFloat();
			} else if (c == 3) {
				raw = g.getVertexAttrRefFloat(0);
			} else {
				raw = g.getTexCoordRefFloat(unit);
			}
		} else if (c == 0) {
			g.getCoordinates(0, raw);
		} else if (c == 1) {
			g.getNormals(0, raw);
		} else if (c == 2) {
			g.getColors(0, raw);
		} else if (c == 3) {
			g.getVertexAttrs(0, 0, raw);
		} else {
			g.getTextureCoordinates(unit, 0, raw);
		}
		return raw;
	}

	/** The vertex of each index position of component c: every vertex in turn if not indexed. */
	static int[] indices(GeometryArray g, int c, int unit) {
		int format = g.getVertexFormat();
		if (!(g instanceof IndexedGeometryArray)) {
			int[] idx = new int[g.getVertexCount()];
			for (int i = 0; i < idx.length; i++) {
				idx[i] = i;
			}
			return idx;
		}
		IndexedGeometryArray ig = (IndexedGeometryArray) g;
		// Java 3D uses coordinate indices only when indices are held by reference, so those
		// indices serve every component.
		if ((format & GeometryArray.BY_REFERENCE_INDICES) != 0) {
			return ig.getCoordIndicesRef();
		}
		int[] idx = new int[ig.getIndexCount()];
		// With USE_COORD_INDEX_ONLY, the coordinate indices also apply to normals, colours,
		// attributes and texture sets.
		if (c == 0 || (format & GeometryArray.USE_COORD_INDEX_ONLY) != 0) {
			ig.getCoordinateIndices(0, idx);
		} else if (c == 1) {
			ig.getNormalIndices(0, idx);
		} else if (c == 2) {
			ig.getColorIndices(0, idx);
		} else if (c == 3) {
			ig.getVertexAttrIndices(0, 0, idx);
		} else {
			ig.getTextureCoordinateIndices(unit, 0, idx);
		}
		return idx;
	}

	/**
	 * Checks class, vertex count, index count (-1 for none) and component c of index position
	 * pos.
	 */
	static void check(Map m, String name, Class type, int vertices, int indices, int c, int pos,
			float... value) {
		GeometryArray g = (GeometryArray) m.get(name);
		assertEquals(name, type, g.getClass());
		assertEquals(name, vertices, g.getVertexCount());
		int indexCount = -1;
		if (g instanceof IndexedGeometryArray) {
			indexCount = ((IndexedGeometryArray) g).getIndexCount();
		}
		assertEquals(name, indices, indexCount);
		List<Float> d = data(g, c);
		// value holds the floats of one index position, so pos selects a slice of the list: pos 2
		// with 3 values reads entries 6 to 8.
		for (int k = 0; k < value.length; k++) {
			assertEquals(name + " " + k, value[k], d.get(pos * value.length + k), 1e-5f);
		}
	}

	@Test
	public void importsEveryGeometryNode() {
		Map m = load(new XGeometryReader(), "all.x3d", OptionState.IGNORE);
		// The arguments are name, class, vertex count, index count, component and index position,
		// followed by the expected floats; here the colour at position 2 is (0, 1, 0).
		check(m, "FaceTri", IndexedTriangleArray.class, 4, 6, 2, 2, 0, 1, 0);
		check(m, "FaceQuad", IndexedQuadArray.class, 4, 4, 1, 0, 0, 0.6f, 0.8f);
		check(m, "FaceQuad", IndexedQuadArray.class, 4, 4, 4, 0, 0, 1);
		// Components 6 and 7 are texture units 2 and 3.
		check(m, "FaceMix", IndexedTriangleArray.class, 5, 9, 6, 6, 2, 0);
		check(m, "FaceMix", IndexedTriangleArray.class, 5, 9, 7, 6, 1, 0);
		check(m, "FaceSmooth", IndexedTriangleArray.class, 4, 6, 1, 0,
				0.3250576f, -0.3250576f, 0.8880739f);
		check(m, "Lines", IndexedLineStripArray.class, 4, 5, 2, 4, 0, 1, 0);
		check(m, "LineSt", LineStripArray.class, 5, -1, 0, 4, 2, 2, 0);
		check(m, "Points", PointArray.class, 4, -1, 2, 2, 0, 0, 1);
		check(m, "IdxPoints", IndexedPointArray.class, 4, 3, 0, 0, 0, 2, 0);
		check(m, "TriIdx", IndexedTriangleArray.class, 4, 6, 0, 1, 2, 0, 0);
		check(m, "StripIdx", IndexedTriangleStripArray.class, 4, 4, 1, 3,
				0.70710677f, 0, 0.70710677f);
		check(m, "FanIdx", IndexedTriangleFanArray.class, 4, 4, 1, 3,
				0.57735026f, -0.57735026f, 0.57735026f);
		check(m, "QuadIdx", IndexedQuadArray.class, 4, 4, 6, 2, 3, 3);
		check(m, "Tris", TriangleArray.class, 3, -1, 4, 2, 0, 1, 0.5f);
		check(m, "Strips", TriangleStripArray.class, 4, -1, 1, 3, 0, 0, 1);
		check(m, "Fans", TriangleFanArray.class, 4, -1, 4, 3, 0, 1, 0, 0.5f);
		check(m, "Quads", QuadArray.class, 4, -1, 6, 2, 3, 3);
		check(m, "Quads", QuadArray.class, 4, -1, 1, 3, 0, 0.6f, 0.8f);
		// The front face's first coordinate is (1, -2, 3).
		check(m, "Boxy_Front", TriangleStripArray.class, 4, -1, 0, 0, 1, -2, 3);
		for (String face : new String[] {"Back", "Right", "Left", "Top", "Bottom"}) {
			assertTrue(m.get("Boxy_" + face) instanceof TriangleStripArray);
		}
		// NormalsInward and TexCoordYup metadata on every primitive
		check(m, "Cone1_Cap", TriangleFanArray.class, 17, -1, 1, 0, 0, 1, 0);
		check(m, "Cone1_Body", TriangleFanArray.class, 17, -1, 4, 0, 0.5f, 0);
		check(m, "Cyl_Bottom", TriangleFanArray.class, 17, -1, 1, 0, 0, 1, 0);
		check(m, "Cyl_Top", TriangleFanArray.class, 17, -1, 1, 0, 0, -1, 0);
		check(m, "Cyl_Body", TriangleStripArray.class, 32, -1, 4, 1, 0, 1);
		check(m, "Ball", TriangleStripArray.class, 192, -1, 1, 1, 0, -1, 0);
		// a Cone without parts and a TriangleFanSet without fanCount are dropped, not the import
		assertFalse(m.containsKey("NoCone") || m.containsKey("NoFan"));
	}

	@Test
	public void everyVertexFormatGivesTheSameData() {
		Map base = load(new XGeometryReader(), "all.x3d", OptionState.IGNORE);
		// Each format is compared against the default read, component by component for c from 0 to
		// 7. These are coordinates, normals, colours, attribute 0 and texture units 0 to 3.
		VertexFormat[][] formats = {{}, {REF}, {REF, NIO}, {REF, VertexFormat.INTERLEAVED},
				{REF, VertexFormat.INTERLEAVED, NIO}, {REF, VertexFormat.BY_REFERENCE_INDICES}};
		for (VertexFormat[] format : formats) {
			for (OptionState nonIndexed : NON_INDEXED) {
				Map m = load(new XGeometryReader(), "all.x3d", nonIndexed, format);
				for (Object name : base.keySet()) {
					// Named objects that are not geometries are skipped.
					if (!(base.get(name) instanceof GeometryArray)) {
						continue;
					}
					GeometryArray expected = (GeometryArray) base.get(name);
					GeometryArray actual = (GeometryArray) m.get(name);
					for (int c = 0; c < 8; c++) {
						String message = Arrays.toString(format) + nonIndexed + name + c;
						assertEquals(message, data(expected, c), data(actual, c));
					}
				}
			}
		}
	}

	@Test
	public void faceNeitherTriangleNorQuadFailsAfterMixedFaces() {
		String coords = "<Coordinate point='0 0 0 1 0 0 1 1 0 0 1 0 2 0 0'/>";
		// Each list starts with a triangle and a quad, so the faulty face comes after mixed faces.
		// It is a pentagon in the first list and a trailing two-vertex face in the second.
		for (String index : new String[] {"0 1 2 -1 0 1 2 3 -1 0 1 2 3 4 -1",
				"0 1 2 -1 0 1 2 3 -1 0 1"}) {
			try {
				read("<Shape><IndexedFaceSet coordIndex='" + index + "'>" + coords
						+ "</IndexedFaceSet></Shape>");
				fail(index);
			} catch (XImportException e) {
				// a pentagon or a face of two fails here as it does alone
			}
		}
	}

	@Test
	public void sharedNioCoordinatesConvertForEveryArrayUse() {
		// only the first set's metadata asks for buffers, so the two others convert to arrays
		String nio = "<MetadataSet name='SceneGraphObject'><MetadataString name='VertexFormat' "
				+ "value='\"BY_REFERENCE\" \"USE_NIO_BUFFER\"'/></MetadataSet>";
		for (String c : new String[] {"Coordinate", "CoordinateDouble"}) {
			// use closes its TriangleSet and Shape, so the scene holds three shapes: the DEF
			// carrying the NIO metadata, then two USEs, the last one named Second.
			String use = "<" + c + " USE='C'/></TriangleSet></Shape>";
			Map m = read("<Shape><TriangleSet>" + nio + "<" + c
					+ " DEF='C' point='0 0 0 1 0 0 0 1 0'/></TriangleSet></Shape>"
					+ "<Shape><TriangleSet>" + use + "<Shape><TriangleSet DEF='Second'>" + use);
			// At index position 1, Second reads 1 0 0, the second point of C.
			check(m, "Second", TriangleArray.class, 3, -1, 0, 1, 1, 0, 0);
		}
	}

	@Test
	public void floatVertexAttributeIsAppliedAndShared() {
		VertexFormat[][] formats = {{}, {REF}, {REF, NIO}};
		for (VertexFormat[] format : formats) {
			for (OptionState nonIndexed : NON_INDEXED) {
				Map m = load(new XGeometryReader(), "attrs.x3d", nonIndexed, format);
				List<Float> weighted = data((GeometryArray) m.get("Weighted"), 3);
				// Weighted has 2 components per vertex, so list entries 4 and 5 belong to index
				// position 2.
				assertEquals(Arrays.asList(5f, 6f), weighted.subList(4, 6));
				List<Float> faces = data((GeometryArray) m.get("WeightedFaces"), 3);
				assertEquals(Arrays.asList(5f, 6f), faces.subList(0, 2));
				// without numComponents a vertex takes X3D's default of 4 values
				List<Float> plain = data((GeometryArray) m.get("Plain"), 3);
				// With 4 components per vertex, entries 4 to 7 are index position 1.
				assertEquals(Arrays.asList(5f, 6f, 7f, 8f), plain.subList(4, 8));
			}
		}
	}

	@Test
	public void defaultTextureMappingReadsNioCoordinates() {
		// XModelReader is used so that shapes and appearances are imported. With references and
		// NIO buffers, the default mapping has to read its bounds from buffered coordinates, for
		// float and double coordinates alike.
		Map m = load(new XModelReader(), "textured.x3d", OptionState.IGNORE, REF, NIO);
		for (String name : new String[] {"Textured", "TexturedDouble"}) {
			Vector4f s = new Vector4f();
			Vector4f t = new Vector4f();
			Shape3D shape = (Shape3D) m.get(name);
			shape.getAppearance().getTexCoordGeneration().getPlaneS(s);
			shape.getAppearance().getTexCoordGeneration().getPlaneT(t);
			assertEquals(new Vector4f(0.5f, 0, 0, 0), s);
			assertEquals(new Vector4f(0, 0.5f, 0, 0), t);
		}
	}
}
