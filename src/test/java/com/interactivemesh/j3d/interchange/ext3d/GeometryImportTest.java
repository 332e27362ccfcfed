package com.interactivemesh.j3d.interchange.ext3d;

import static org.junit.Assert.*;

import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.*;

import javax.media.j3d.*;
import javax.vecmath.Vector4f;

import org.junit.Test;

import com.interactivemesh.j3d.OptionState;
import com.interactivemesh.j3d.VertexFormat;

public class GeometryImportTest {

	static final VertexFormat REF = VertexFormat.BY_REFERENCE, NIO = VertexFormat.USE_NIO_BUFFER;

	static Map load(ImportReaderBase reader, String file, OptionState nonIndexed, VertexFormat... format) {
		XImportOptions options = new XImportOptions();
		if (format.length > 0) options.setVertexFormat(EnumSet.copyOf(Arrays.asList(format)));
		options.setNonIndexedTypeState(nonIndexed);
		reader.setOptions(options);
		reader.read(GeometryImportTest.class.getResource("/geometry/" + file).getPath());
		return reader.getNamedSGOs();
	}

	static float[] floats(Object o) {
		if (o instanceof J3DBuffer) o = ((J3DBuffer) o).getBuffer();
		if (o instanceof float[]) return (float[]) o;
		int n = o instanceof double[] ? ((double[]) o).length : ((java.nio.Buffer) o).limit();
		float[] a = new float[n];
		for (int i = 0; i < n; i++)
			a[i] = (float) (o instanceof double[] ? ((double[]) o)[i] : o instanceof FloatBuffer ? ((FloatBuffer) o).get(i) : ((DoubleBuffer) o).get(i));
		return a;
	}

	/** Component c (0 coordinates, 1 normals, 2 colors, 3 vertex attribute 0, 4.. texture units) per index, in any format. */
	static List<Float> data(GeometryArray g, int c) {
		int f = g.getVertexFormat(), n = g.getVertexCount(), sets = g.getTexCoordSetCount();
		int[] map = new int[g.getTexCoordSetMapLength()];
		g.getTexCoordSetMap(map);
		int t = c < 4 || c - 4 >= map.length ? -1 : map[c - 4];
		int td = (f & 0x400) != 0 ? 4 : (f & 0x40) != 0 ? 3 : (f & 0x20) != 0 ? 2 : 0;
		int cd = (f & 0xC) == 0xC ? 4 : (f & 4) != 0 ? 3 : 0, nd = (f & 2) != 0 ? 3 : 0;
		int[] attrSize = new int[1];
		if (g.getVertexAttrCount() > 0) g.getVertexAttrSizes(attrSize);
		int dim = new int[] {3, nd, cd, attrSize[0], td}[Math.min(c, 4)];
		if (dim == 0 || c >= 4 && t < 0) return null;
		float[] raw = new float[n * dim];
		if ((f & GeometryArray.INTERLEAVED) != 0) {
			float[] all = floats((f & GeometryArray.USE_NIO_BUFFER) != 0 ? g.getInterleavedVertexBuffer() : g.getInterleavedVertices());
			int stride = sets * td + cd + nd + 3, off = t >= 0 ? t * td : sets * td + (c == 2 ? 0 : c == 1 ? cd : cd + nd);
			for (int v = 0; v < n; v++) System.arraycopy(all, v * stride + off, raw, v * dim, dim);
		} else if ((f & GeometryArray.USE_NIO_BUFFER) != 0) {
			raw = floats(c == 0 ? g.getCoordRefBuffer() : c == 1 ? g.getNormalRefBuffer() : c == 2 ? g.getColorRefBuffer() : c == 3 ? g.getVertexAttrRefBuffer(0) : g.getTexCoordRefBuffer(t));
		} else if ((f & GeometryArray.BY_REFERENCE) != 0) {
			raw = floats(c == 0 ? (g.getCoordRefFloat() != null ? g.getCoordRefFloat() : (Object) g.getCoordRefDouble()) : c == 1 ? g.getNormalRefFloat() : c == 2 ? g.getColorRefFloat() : c == 3 ? g.getVertexAttrRefFloat(0) : g.getTexCoordRefFloat(t));
		} else if (c == 0) g.getCoordinates(0, raw);
		else if (c == 1) g.getNormals(0, raw);
		else if (c == 2) g.getColors(0, raw);
		else if (c == 3) g.getVertexAttrs(0, 0, raw);
		else g.getTextureCoordinates(t, 0, raw);
		int[] idx = new int[n];
		for (int i = 0; i < n; i++) idx[i] = i;
		if (g instanceof IndexedGeometryArray) {
			IndexedGeometryArray ig = (IndexedGeometryArray) g;
			idx = new int[ig.getIndexCount()];
			if ((f & GeometryArray.BY_REFERENCE_INDICES) != 0) idx = ig.getCoordIndicesRef();
			else if (c == 0 || (f & GeometryArray.USE_COORD_INDEX_ONLY) != 0) ig.getCoordinateIndices(0, idx);
			else if (c == 1) ig.getNormalIndices(0, idx);
			else if (c == 2) ig.getColorIndices(0, idx);
			else if (c == 3) ig.getVertexAttrIndices(0, 0, idx);
			else ig.getTextureCoordinateIndices(t, 0, idx);
		}
		List<Float> out = new ArrayList<Float>();
		for (int i : idx) for (int k = 0; k < dim; k++) out.add(raw[i * dim + k]);
		return out;
	}

	/** Checks class, vertex count, index count (-1 for none) and component c of index position pos. */
	static void check(Map m, String name, Class type, int vertices, int indices, int c, int pos, float... value) {
		GeometryArray g = (GeometryArray) m.get(name);
		assertEquals(name, type, g.getClass());
		assertEquals(name, vertices, g.getVertexCount());
		assertEquals(name, indices, g instanceof IndexedGeometryArray ? ((IndexedGeometryArray) g).getIndexCount() : -1);
		List<Float> d = data(g, c);
		for (int k = 0; k < value.length; k++) assertEquals(name + " " + k, value[k], d.get(pos * value.length + k), 1e-5f);
	}

	@Test
	public void importsEveryGeometryNode() {
		Map m = load(new XGeometryReader(), "all.x3d", OptionState.IGNORE);
		check(m, "FaceTri", IndexedTriangleArray.class, 4, 6, 2, 2, 0, 1, 0);
		check(m, "FaceQuad", IndexedQuadArray.class, 4, 4, 1, 0, 0, 0.6f, 0.8f);
		check(m, "FaceQuad", IndexedQuadArray.class, 4, 4, 4, 0, 0, 1);
		check(m, "FaceMix", IndexedTriangleArray.class, 5, 9, 6, 6, 2, 0);
		check(m, "FaceMix", IndexedTriangleArray.class, 5, 9, 7, 6, 1, 0);
		check(m, "FaceSmooth", IndexedTriangleArray.class, 4, 6, 1, 0, 0.3250576f, -0.3250576f, 0.8880739f);
		check(m, "Lines", IndexedLineStripArray.class, 4, 5, 2, 4, 0, 1, 0);
		check(m, "LineSt", LineStripArray.class, 5, -1, 0, 4, 2, 2, 0);
		check(m, "Points", PointArray.class, 4, -1, 2, 2, 0, 0, 1);
		check(m, "IdxPoints", IndexedPointArray.class, 4, 3, 0, 0, 0, 2, 0);
		check(m, "TriIdx", IndexedTriangleArray.class, 4, 6, 0, 1, 2, 0, 0);
		check(m, "StripIdx", IndexedTriangleStripArray.class, 4, 4, 1, 3, 0.70710677f, 0, 0.70710677f);
		check(m, "FanIdx", IndexedTriangleFanArray.class, 4, 4, 1, 3, 0.57735026f, -0.57735026f, 0.57735026f);
		check(m, "QuadIdx", IndexedQuadArray.class, 4, 4, 6, 2, 3, 3);
		check(m, "Tris", TriangleArray.class, 3, -1, 4, 2, 0, 1, 0.5f);
		check(m, "Strips", TriangleStripArray.class, 4, -1, 1, 3, 0, 0, 1);
		check(m, "Fans", TriangleFanArray.class, 4, -1, 4, 3, 0, 1, 0, 0.5f);
		check(m, "Quads", QuadArray.class, 4, -1, 6, 2, 3, 3);
		check(m, "Quads", QuadArray.class, 4, -1, 1, 3, 0, 0.6f, 0.8f);
		check(m, "Boxy_Front", TriangleStripArray.class, 4, -1, 0, 0, 1, -2, 3);
		for (String face : new String[] {"Back", "Right", "Left", "Top", "Bottom"})
			assertTrue(m.get("Boxy_" + face) instanceof TriangleStripArray);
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
		VertexFormat[][] formats = {{}, {REF}, {REF, NIO}, {REF, VertexFormat.INTERLEAVED}, {REF, VertexFormat.INTERLEAVED, NIO}, {REF, VertexFormat.BY_REFERENCE_INDICES}};
		for (VertexFormat[] format : formats) for (OptionState nonIndexed : new OptionState[] {OptionState.IGNORE, OptionState.ON}) {
			Map m = load(new XGeometryReader(), "all.x3d", nonIndexed, format);
			for (Object name : base.keySet())
				for (int c = 0; c < 8 && base.get(name) instanceof GeometryArray; c++)
					assertEquals(Arrays.toString(format) + nonIndexed + name + c, data((GeometryArray) base.get(name), c), data((GeometryArray) m.get(name), c));
		}
	}

	@Test
	public void floatVertexAttributeIsAppliedAndShared() {
		for (VertexFormat[] format : new VertexFormat[][] {{}, {REF}, {REF, NIO}}) for (OptionState nonIndexed : new OptionState[] {OptionState.IGNORE, OptionState.ON}) {
			Map m = load(new XGeometryReader(), "attrs.x3d", nonIndexed, format);
			assertEquals(Arrays.asList(5f, 6f), data((GeometryArray) m.get("Weighted"), 3).subList(4, 6));
			assertEquals(Arrays.asList(5f, 6f), data((GeometryArray) m.get("WeightedFaces"), 3).subList(0, 2));
			// without numComponents a vertex takes X3D's default of 4 values
			assertEquals(Arrays.asList(5f, 6f, 7f, 8f), data((GeometryArray) m.get("Plain"), 3).subList(4, 8));
		}
	}

	@Test
	public void defaultTextureMappingReadsNioCoordinates() {
		Map m = load(new XModelReader(), "textured.x3d", OptionState.IGNORE, REF, NIO);
		for (String name : new String[] {"Textured", "TexturedDouble"}) {
			Vector4f s = new Vector4f(), t = new Vector4f();
			((Shape3D) m.get(name)).getAppearance().getTexCoordGeneration().getPlaneS(s);
			((Shape3D) m.get(name)).getAppearance().getTexCoordGeneration().getPlaneT(t);
			assertEquals(new Vector4f(0.5f, 0, 0, 0), s);
			assertEquals(new Vector4f(0, 0.5f, 0, 0), t);
		}
	}
}
