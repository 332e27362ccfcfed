/*
 * Checks that the metadata sets in core/meta.x3d are applied to the imported root nodes as name,
 * capability bits, pickability, bounds and an XMetadataSet user-data object, and that this is
 * skipped when the J3D extensions option is off. The first test reads through SceneGraphTest.read.
 * The second builds its own reader and sets the options before reading.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import static org.junit.Assert.*;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;

import org.junit.Test;

import com.interactivemesh.j3d.OptionState;

public class MetadataTest {

	@Test
	public void sceneGraphObjectSetAppliesNameCapsBoundsPickingAndUserData() {
		Node[] roots = SceneGraphTest.read("core/meta.x3d").getImport();
		for (int i = 0; i < 2; i++) { // the second Transform USEs the first one's set
			Node tg = roots[i];
			assertEquals("Named", tg.getName());
			assertTrue(tg.getCapability(TransformGroup.ALLOW_TRANSFORM_WRITE));
			assertFalse(tg.getCapability(Group.ALLOW_CHILDREN_READ));
			assertFalse(tg.getPickable());
			// The bounds must be a sphere centred at (1, 2, 3) with radius 5.
			assertEquals(new BoundingSphere(new Point3d(1, 2, 3), 5), tg.getBounds());
			XMetadataSet userData = (XMetadataSet) tg.getUserData();
			// getValues sees both "Count" entries, while getValue returns a single one, whose int
			// is 7.
			assertEquals(2, userData.getValues("Count").length);
			assertEquals(7, userData.getValue("Count").getInt());
			assertEquals(2, userData.getSets("Sub").length);
			assertEquals(1.5f, userData.getSet("Sub").getValue("Fl").getFloat(), 0f);
		}
		// a SceneGraphObject set nested in another set, with a USE'd value
		assertEquals("Nested", roots[2].getName());
		assertFalse(roots[2].getPickable());
	}

	@Test
	public void extensionsOffIgnoresMetadata() {
		XImportOptions options = new XImportOptions();
		// The options are attached to the reader before read, so they govern this parse.
		options.setJ3DExtensionsState(OptionState.OFF);
		XModelReader reader = new XModelReader();
		reader.setOptions(options);
		reader.read(XModelLoaderTest.resource("core/meta.x3d"));
		Node tg = reader.getImport()[0];
		// With extensions off the node keeps the name "Tm" instead of "Named", stays pickable and
		// gets no user data.
		assertEquals("Tm", tg.getName());
		assertTrue(tg.getPickable());
		assertNull(tg.getUserData());
	}
}
