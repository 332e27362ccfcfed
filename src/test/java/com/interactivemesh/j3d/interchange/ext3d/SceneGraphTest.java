package com.interactivemesh.j3d.interchange.ext3d;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.util.Map;

import javax.media.j3d.Billboard;
import javax.media.j3d.DistanceLOD;
import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3d;

import org.junit.Test;

public class SceneGraphTest {

	/**
	 * Returns a fresh reader with the classpath resource already read.
	 */
	static XModelReader read(String name) {
		XModelReader reader = new XModelReader();
		reader.read(XModelLoaderTest.resource(name));
		return reader;
	}

	@Test
	public void buildsTransformsGroupsSwitchLodBillboardSharedAndInlines() {
		XModelReader reader = read("core/scene.x3d"); // its DOCTYPE names a DTD that must not be fetched
		Map named = reader.getNamedSGOs();
		Map shared = reader.getSharedGroups();
		// T * C * R * SR * S * -SR * -C takes (2 0 0) to (2 6 3)
		Transform3D t = new Transform3D();
		((TransformGroup) named.get("Tr")).getTransform(t);
		Point3d p = new Point3d(2, 0, 0);
		t.transform(p);
		assertTrue(p.toString(), p.epsilonEquals(new Point3d(2, 6, 3), 1e-6));
		SharedGroup ball = (SharedGroup) shared.get("Ball");
		// A DEF'd node that is USE'd ends up as the SharedGroup's child, and the DEF name maps to
		// that same node.
		assertSame(named.get("Ball"), ball.getChild(0));
		// A USE point becomes a Link to the shared group.
		assertSame(ball, ((Link) ((Group) named.get("Gr")).getChild(0)).getSharedGroup());
		assertSame(named.get("Co"), ((Group) named.get("Sg")).getChild(0));
		assertEquals(1, ((Switch) named.get("Sw")).getWhichChild());
		// The LOD's target Switch is registered under the LOD's DEF name plus _TargetSwitch.
		assertSame(named.get("Lo_TargetSwitch"), ((DistanceLOD) named.get("Lo")).getSwitch(0));
		// The Billboard's target TransformGroup is registered under its DEF name plus _TargetTG.
		assertSame(named.get("Bb_TargetTG"), ((Billboard) named.get("Bb")).getTarget());
		// Inline: its second url loads, it inlines a file of its own, load="false" adds nothing
		assertSame(named.get("Outer"), ((SharedGroup) shared.get("In")).getChild(0));
		assertSame(named.get("Leaf"), ((Group) named.get("Outer")).getChild(0));
		assertEquals(10, reader.getImport().length);
	}

	@Test
	public void multipleGeometryGroupMergesLoadedInlinesOfOneClass() {
		// first Inline 6 + 1, Shape 6, second Inline 6 + 1; the line sets and load="false" are left out
		assertEquals(20, ((Shape3D) read("core/multi.x3d").getImport()[0]).numGeometries());
		// the same group inside an inlined file
		assertEquals(20, ((Shape3D) read("core/nested.x3d").getImport()[0]).numGeometries());
	}

	@Test
	public void singleCharacterDefIsSharedByItsUse() {
		String inline = new File(XModelLoaderTest.resource("core/inline.x3d")).toURI().toString();
		XModelReader reader = new XModelReader();
		// The Inline url is an MFString, so the file URI sits inside double quotes.
		reader.read(new StringReader("<X3D><Scene><Shape DEF='A'><Box/></Shape><Shape USE='A'/>"
			+ "<Inline DEF='I' url='\"" + inline + "\"'/><Inline USE='I'/></Scene></X3D>"));
		Map shared = reader.getSharedGroups();
		assertNotNull(shared.get("A"));
		assertNotNull(shared.get("I"));
	}
}
