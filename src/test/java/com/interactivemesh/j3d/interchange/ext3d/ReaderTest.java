/*
 * Exercises XModelReader across every kind of input source and through its clear and close steps.
 * It also covers the shape, appearance and geometry readers and the viewpoint and meta-tag import
 * options. assertBasic is the shared check after each basic.x3d read. The first test reuses one
 * reader throughout, so each read replaces the previous result and close has to come last.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.media.j3d.Appearance;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.junit.Test;

import com.interactivemesh.j3d.OptionState;

public class ReaderTest {

	/**
	 * basic.x3d gives exactly one root, with a named object "Mover".
	 */
	static void assertBasic(XModelReader reader) {
		assertEquals(1, reader.getImport().length);
		assertNotNull(reader.getNamedSGOs().get("Mover"));
	}

	@Test
	public void readsEverySourceThenClearsAndCloses() throws Exception {
		File file = new File(XModelLoaderTest.resource("basic.x3d"));
		// A gzip-compressed copy of basic.x3d, deleted at JVM exit, checks that a compressed File
		// yields the same import as the plain one.
		File gz = File.createTempFile("basic", ".x3d.gz");
		gz.deleteOnExit();
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			Files.copy(file.toPath(), out);
		}
		XModelReader reader = new XModelReader();
		reader.read(gz);
		assertBasic(reader);
		reader.read(file.toURI().toURL());
		assertBasic(reader);
		reader.read(new FileInputStream(file));
		assertBasic(reader);
		reader.read(new FileReader(file));
		assertBasic(reader);
		// A further read on the same reader replaces the result; scene.x3d holds two shared
		// groups.
		reader.read(XModelLoaderTest.resource("core/scene.x3d"));
		assertEquals(2, reader.getSharedGroups().size());
		// clear drops the results, so the getters return null rather than the scene.
		reader.clear();
		assertNull(reader.getImport());
		assertNull(reader.getNamedSGOs());
		reader.close();
		// Once closed, the reader must refuse to read; the empty catch is the expected outcome,
		// and fail runs only if read returns.
		try {
			reader.read(file);
			fail();
		} catch (XImportException e) {
		}
	}

	@Test
	public void shapeAppearanceAndGeometryReadersTakeTheSceneShapes() {
		String file = XModelLoaderTest.resource("core/shapes.x3d");
		XShapeReader shapes = new XShapeReader();
		shapes.read(file);
		assertEquals(2, shapes.getImport().length);
		XAppearanceReader appearances = new XAppearanceReader();
		appearances.read(file);
		Appearance[] apps = appearances.getImport();
		Color3f color = new Color3f();
		// The second appearance must carry a blue diffuse colour.
		apps[1].getMaterial().getDiffuseColor(color);
		assertEquals(new Color3f(0, 0, 1), color);
		XGeometryReader geometries = new XGeometryReader();
		geometries.read(file);
		assertEquals(7, geometries.getImport().length);
	}

	@Test
	public void optionsImportViewpointsAndMetaTags() {
		XImportOptions options = new XImportOptions();
		// Both imports are switched on here so that getViewpoints and getMetaTags return the
		// scene's data.
		options.setViewpointImportState(OptionState.ON);
		options.setMetaTagImportState(OptionState.ON);
		XModelReader reader = new XModelReader();
		reader.setOptions(options);
		reader.read(XModelLoaderTest.resource("core/scene.x3d"));
		XViewpoint[] viewpoints = reader.getViewpoints();
		assertEquals(1, viewpoints.length);
		Point3d position = new Point3d();
		viewpoints[0].getPosition(position);
		assertEquals(new Point3d(0, 1, 5), position);
		AxisAngle4d orientation = new AxisAngle4d();
		viewpoints[0].getOrientation(orientation);
		// The orientation is the Y axis with an angle of 0.5 radians.
		assertEquals(new AxisAngle4d(0, 1, 0, 0.5), orientation);
		assertEquals("wt3", reader.getMetaTags().get("author"));
	}
}
