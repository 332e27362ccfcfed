package com.interactivemesh.j3d.interchange.ext3d;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleStripArray;

import org.junit.Test;

public class XModelLoaderTest {

	static String resource(String name) {
		return XModelLoaderTest.class.getResource("/" + name).getPath();
	}

	@Test
	public void loadsTransformWithBoxAndFaceSet() {
		XLoaderScene scene = new XModelLoader().load(resource("basic.x3d"));
		BranchGroup group = scene.getSceneGroup();
		assertEquals(1, group.numChildren());
		TransformGroup tg = (TransformGroup) group.getChild(0);

		Shape3D box = (Shape3D) tg.getChild(0);
		assertEquals(6, box.numGeometries());
		assertTrue(box.getGeometry(0) instanceof TriangleStripArray);
		assertEquals(4, ((GeometryArray) box.getGeometry(0)).getVertexCount());
		assertNotNull(box.getAppearance().getMaterial());

		Shape3D quad = (Shape3D) tg.getChild(1);
		assertTrue(quad.getGeometry() instanceof IndexedQuadArray);
		assertEquals(4, ((GeometryArray) quad.getGeometry()).getVertexCount());

		Hashtable named = scene.getNamedObjects();
		assertSame(tg, named.get("Mover"));
		assertSame(box, named.get("BoxShape"));
		assertSame(quad, named.get("Quad"));
	}
}
