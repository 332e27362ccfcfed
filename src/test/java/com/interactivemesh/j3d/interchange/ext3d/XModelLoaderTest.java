/*
 * Tests XModelLoader through the Java 3D loader interface in three ways: building basic.x3d into a
 * BranchGroup scene, mapping load failures to the loader exception types, and finding relative
 * textures through a base path or base URL. resource is shared with the other test classes. It
 * turns a classpath name into a file-system path.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Hashtable;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleStripArray;

import org.junit.Test;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;

public class XModelLoaderTest {

	/**
	 * The leading "/" makes the lookup start at the classpath root instead of this class's
	 * package.
	 */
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
		// The box becomes six geometries, each a four-vertex triangle strip, with a material on
		// its appearance.
		assertEquals(6, box.numGeometries());
		assertTrue(box.getGeometry(0) instanceof TriangleStripArray);
		assertEquals(4, ((GeometryArray) box.getGeometry(0)).getVertexCount());
		assertNotNull(box.getAppearance().getMaterial());

		Shape3D quad = (Shape3D) tg.getChild(1);
		assertTrue(quad.getGeometry() instanceof IndexedQuadArray);
		assertEquals(4, ((GeometryArray) quad.getGeometry()).getVertexCount());

		// The named-object table maps the file's names to the same scene-graph objects that were
		// reached by walking the group.
		Hashtable named = scene.getNamedObjects();
		assertSame(tg, named.get("Mover"));
		assertSame(box, named.get("BoxShape"));
		assertSame(quad, named.get("Quad"));
	}

	@Test
	public void loadErrorsMapToLoaderExceptions() throws Exception {
		XModelLoader loader = new XModelLoader();
		String dir = resource("core") + "/";
		// Each case pairs a file with the expected exception: a missing file, a PNG image, non-X3D
		// XML, and an X3D file without a Scene.
		Object[][] cases = { { "none.x3d", FileNotFoundException.class },
			{ "img/red.png", IncorrectFormatException.class }, { "notx3d.xml", IncorrectFormatException.class },
			{ "noscene.x3d", ParsingErrorException.class } };
		for (Object[] c : cases) {
			// Each case is loaded once by path string and once by file URL, so both entry points
			// must map errors alike.
			for (int viaUrl = 0; viaUrl < 2; viaUrl++) {
				try {
					if (viaUrl == 0)
						loader.load(dir + c[0]);
					else
						loader.load(new File(dir + c[0]).toURI().toURL());
					// fail throws an AssertionError, which catch (Exception) does not catch, so a
					// load that succeeds still fails the test.
					fail((String) c[0]);
				} catch (Exception e) {
					// The file name is the assertion message, identifying which case produced the
					// wrong exception type.
					assertEquals((String) c[0], c[1], e.getClass());
				}
			}
		}
		// A Reader source needs no base location for basic.x3d and still gives one root.
		assertEquals(1, loader.load(new FileReader(resource("basic.x3d"))).getSceneGroup().numChildren());
	}

	@Test
	public void basePathAndBaseUrlLocateRelativeTextures() throws Exception {
		XModelLoader loader = new XModelLoader();
		// With the base path set to the image directory, tex.x3d's relative texture is resolved
		// there, so shape "Tx" gets a texture.
		loader.setBasePath(resource("core/img"));
		assertNotNull(((Shape3D) loader.load(resource("core/tex.x3d")).getNamedObjects().get("Tx")).getAppearance().getTexture());
		loader.setBaseUrl(new File(resource("core/img")).toURI().toURL());
		assertNotNull(((Shape3D) loader.load(resource("core/tex.x3d")).getNamedObjects().get("Tx")).getAppearance().getTexture());
		// "" is no base path: textures are found beside the file
		loader.setBasePath("");
		assertNotNull(loader.load(resource("appearance/texture.x3d")).getNamedObjects().get("Brick"));
	}
}
