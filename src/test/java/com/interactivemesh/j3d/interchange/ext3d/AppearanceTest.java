/*
 * Checks how XShapeReader turns X3D appearance nodes into Java 3D appearances. The cases cover
 * materials and the emissive colouring of unlit shapes, image, multi, composed cube and 3D
 * textures, line properties, default texture mapping, shader appearances built from metadata, and
 * error messages for faulty texture nodes. Each test reads a file from the /appearance resource
 * folder, or an inline X3D string, through appearances. That helper returns the appearance of each
 * imported Shape3D in import order, and the assertions index that array by shape position. Sharing
 * is checked with assertSame, both between shapes and against the DEF names that getNamedSGOs
 * returns.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeArray;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderAttributeValue;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SourceCodeShader;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Texture3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureCubeMap;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.junit.Test;

import com.interactivemesh.j3d.OptionState;

public class AppearanceTest {

	static String path(String name) {
		// getResource returns null for a missing resource, so an unknown name throws here.
		return AppearanceTest.class.getResource("/appearance/" + name).getPath();
	}

	/**
	 * source is either a resource name (a String) or an InputStream; anything else fails the cast.
	 * Entries follow getImport's order and are null for a shape without an appearance.
	 */
	static Appearance[] appearances(XShapeReader reader, Object source) {
		if (source instanceof String) {
			reader.read(path((String) source));
		} else {
			reader.read((InputStream) source);
		}
		Shape3D[] shapes = reader.getImport();
		Appearance[] apps = new Appearance[shapes.length];
		for (int i = 0; i < shapes.length; i++) {
			apps[i] = shapes[i].getAppearance();
		}
		return apps;
	}

	/**
	 * Reads with the resource path set to the test folder, and the Java 3D extensions on or off.
	 */
	static XShapeReader reader(OptionState extensions) {
		XShapeReader reader = new XShapeReader();
		XImportOptions options = new XImportOptions();
		options.setJ3DExtensionsState(extensions);
		// The folder holding red.png becomes the resource path. A document read from a stream has
		// no location of its own, so a relative url such as red.png resolves against this folder.
		options.setResourcePath(new File(path("red.png")).getParent());
		reader.setOptions(options);
		return reader;
	}

	/**
	 * which selects the colour: 0 is diffuse, 1 is emissive and any other value is specular.
	 */
	static Color3f color(Material mat, int which) {
		Color3f c = new Color3f();
		if (which == 0) {
			mat.getDiffuseColor(c);
		} else if (which == 1) {
			mat.getEmissiveColor(c);
		} else {
			mat.getSpecularColor(c);
		}
		return c;
	}

	static Color3f color(ColoringAttributes ca) {
		Color3f c = new Color3f();
		ca.getColor(c);
		return c;
	}

	/**
	 * Applies the texture transform to p in place and returns that same point.
	 */
	static Point3d moved(TextureAttributes ta, Point3d p) {
		Transform3D t = new Transform3D();
		ta.getTextureTransform(t);
		t.transform(p);
		return p;
	}

	/**
	 * Each plane must match within 1e-6 per component; the failure message shows the actual plane.
	 */
	static void assertPlanes(TexCoordGeneration gen, Vector4f s, Vector4f t) {
		Vector4f v = new Vector4f();
		gen.getPlaneS(v);
		assertTrue(v + " S", s.epsilonEquals(v, 1e-6f));
		gen.getPlaneT(v);
		assertTrue(v + " T", t.epsilonEquals(v, 1e-6f));
	}

	@Test
	public void materialAndEmissiveColoring() {
		// the file also has an Appearance DEF "Glow" and a Coordinate DEF "Glow": each has a cache
		// of its own
		XShapeReader reader = new XShapeReader();
		Appearance[] apps = appearances(reader, "material.x3d");
		Material mat = apps[0].getMaterial();
		assertEquals(new Color3f(1, 0, 0), color(mat, 0));
		assertEquals(new Color3f(0, 0, 1), color(mat, 1));
		assertEquals(new Color3f(0, 1, 0), color(mat, 2));
		// Shininess is compared within 1e-4.
		assertEquals(64.5f, mat.getShininess(), 1e-4f);
		TransparencyAttributes transparency = apps[0].getTransparencyAttributes();
		assertEquals(0.25f, transparency.getTransparency(), 0f);
		assertEquals(TransparencyAttributes.NICEST, transparency.getTransparencyMode());
		assertSame(mat, reader.getNamedSGOs().get("Paint"));
		// an uncoloured point or line set shows the emissive colour flat, for a USE'd Material too
		assertEquals(new Color3f(0, 0, 1), color(apps[1].getColoringAttributes()));
		assertNull(apps[1].getMaterial());
		// Shapes 2 and 3 share one ColoringAttributes object, not merely equal colours.
		assertSame(apps[2].getColoringAttributes(), apps[3].getColoringAttributes());
		assertEquals(new Color3f(1, 1, 0), color(apps[3].getColoringAttributes()));
		assertNull(apps[3].getMaterial());
	}

	@Test
	public void imageTextureFromFileFolderOrResourcePath() throws Exception {
		XShapeReader reader = new XShapeReader();
		checkTextures(appearances(reader, "texture.x3d"), reader);
		// The second pass reads the same file from a stream with extensions off. Relative urls
		// then resolve through the resource path that reader sets.
		reader = reader(OptionState.OFF);
		checkTextures(appearances(reader, new FileInputStream(path("texture.x3d"))), reader);
	}

	/**
	 * The same expectations apply to both read paths.
	 */
	static void checkTextures(Appearance[] apps, XShapeReader reader) {
		// the first url, the X3D file itself, is no image: the next one is read
		Texture2D tex = (Texture2D) apps[0].getTexture();
		assertEquals(4, tex.getWidth());
		assertEquals(Texture.RGB, tex.getFormat());
		assertEquals(Texture.CLAMP, tex.getBoundaryModeS());
		assertEquals(Texture.WRAP, tex.getBoundaryModeT());
		assertEquals(TextureAttributes.MODULATE, apps[0].getTextureAttributes().getTextureMode());
		// With a texture applied, the diffuse colour reads back as white.
		assertEquals(new Color3f(1, 1, 1), color(apps[0].getMaterial(), 0));
		// the untextured appearance that shares the Material keeps its colour
		assertEquals(new Color3f(0, 0, 1), color(apps[3].getMaterial(), 0));
		assertSame(tex, apps[1].getTexture());
		assertSame(tex, reader.getNamedSGOs().get("Brick"));
		assertEquals("Brick", tex.getName());
		Texture props = apps[2].getTexture();
		assertEquals(Texture.CLAMP_TO_EDGE, props.getBoundaryModeS());
		assertEquals(Texture.BASE_LEVEL_LINEAR, props.getMagFilter());
	}

	@Test
	public void multiTextureSharedAndPerGeometry() {
		Appearance[] apps = appearances(new XShapeReader(), "multitexture.x3d");
		TextureUnitState[] units = apps[0].getTextureUnitState();
		assertEquals(2, units.length);
		TextureAttributes ta0 = units[0].getTextureAttributes();
		TextureAttributes ta1 = units[1].getTextureAttributes();
		assertEquals(TextureAttributes.COMBINE_MODULATE, ta0.getCombineRgbMode());
		assertEquals(2, ta0.getCombineRgbScale());
		assertEquals(TextureAttributes.COMBINE_ADD, ta1.getCombineAlphaMode());
		assertEquals(TextureAttributes.COMBINE_OBJECT_COLOR, ta1.getCombineRgbSource(1));
		assertEquals(TextureAttributes.COMBINE_ONE_MINUS_SRC_COLOR, ta1.getCombineRgbFunction(0));
		assertEquals(Texture.CLAMP, units[1].getTexture().getBoundaryModeT());
		// ta0 turns (1, 0, 0) into (0, 1, 0), a quarter turn about z. The result is compared with
		// a tolerance because the rotation rounds.
		assertTrue(new Point3d(0, 1, 0).epsilonEquals(moved(ta0, new Point3d(1, 0, 0)), 1e-6));
		// ta1 moves the origin to (0, 0, 3).
		assertEquals(new Point3d(0, 0, 3), moved(ta1, new Point3d()));
		// MultiTextureCoordinate: set 0 has coordinates, set 1 a generator
		assertNull(units[0].getTexCoordGeneration());
		assertEquals(TexCoordGeneration.SPHERE_MAP, units[1].getTexCoordGeneration().getGenMode());
		// other generators get units of their own; the same ones share that appearance
		assertNotSame(apps[0], apps[1]);
		// Shapes 1 and 2, with the same generators, get one Appearance object.
		assertSame(apps[1], apps[2]);
		TexCoordGeneration perGeometry = apps[1].getTextureUnitState(0).getTexCoordGeneration();
		assertEquals(TexCoordGeneration.OBJECT_LINEAR, perGeometry.getGenMode());
		assertSame(units[1].getTexture(), apps[1].getTextureUnitState(1).getTexture());
		// MultiTexture USE
		assertEquals(2, apps[3].getTextureUnitCount());
		assertSame(units[0].getTexture(), apps[3].getTextureUnitState(0).getTexture());
		// The USE'd MultiTexture shares the TextureAttributes object itself.
		assertSame(ta1, apps[3].getTextureUnitState(1).getTextureAttributes());
		Point3d point = moved(apps[4].getTextureAttributes(), new Point3d(1, 1, 0));
		assertEquals(new Point3d(2, 2, 0), point);
	}

	@Test
	public void composedCubeMapAndTexture3D() {
		Appearance[] apps = appearances(new XShapeReader(), "composed.x3d");
		TextureCubeMap cube = (TextureCubeMap) apps[0].getTexture();
		assertEquals(4, cube.getWidth());
		assertNotNull(cube.getImage(0, TextureCubeMap.NEGATIVE_Y));
		assertEquals(Texture.CLAMP, cube.getBoundaryModeS());
		// four 4x4 slices with a border of 1
		Texture3D tex = (Texture3D) apps[1].getTexture();
		// Slices of 4 pixels with a border of 1 on each side leave 4 - 2 * 1 = 2 for width and
		// depth.
		assertEquals(2, tex.getWidth());
		assertEquals(2, tex.getDepth());
		assertEquals(1, tex.getBoundaryWidth());
		assertEquals(Texture.WRAP, tex.getBoundaryModeR());
	}

	@Test
	public void cubeMapFaceWithMipMapLevels() throws Exception {
		// one face entry carrying the levels 1 and 2 of the 4x4 face
		File dir = Files.createTempDirectory("mipmap").toFile();
		String levels = "";
		for (int level = 1; level <= 2; level++) {
			File file = new File(dir, level + ".png");
			int size = 4 >> level;
			ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", file);
			// Each level points at its file by an absolute file URI, so no resource path is needed
			// for it.
			levels += "<MetadataSet name='MipMapImage2D'><MetadataInteger name='Level' value='"
				+ level + "'/><MetadataSet name='ImageComponent2D'><MetadataString name='ImageUrl'"
				+ " value='\"" + file.toURI() + "\"'/></MetadataSet></MetadataSet>";
		}
		String x3d = "<X3D><Scene><Shape><Appearance><ComposedCubeMapTexture>"
			+ "<MetadataSet name='SceneGraphObject'><MetadataSet name='MipMapImageFace'>"
			+ "<MetadataString name='Face' value='\"POSITIVE_X\"'/>" + levels
			+ "</MetadataSet></MetadataSet><ImageTexture containerField='right' url='\"red.png\"'/>"
			+ "</ComposedCubeMapTexture></Appearance></Shape></Scene></X3D>";
		InputStream in = new ByteArrayInputStream(x3d.getBytes());
		Appearance app = appearances(reader(OptionState.ON), in)[0];
		TextureCubeMap cube = (TextureCubeMap) app.getTexture();
		// Level 2 of the POSITIVE_X face is the 1-pixel image written above.
		assertEquals(1, cube.getImage(2, TextureCubeMap.POSITIVE_X).getWidth());
	}

	@Test
	public void linePropertiesPatternAndWidth() {
		XShapeReader reader = new XShapeReader();
		// Shape 3 of material.x3d carries the dashed LineProperties.
		LineAttributes line = appearances(reader, "material.x3d")[3].getLineAttributes();
		assertEquals(LineAttributes.PATTERN_DASH, line.getLinePattern());
		assertEquals(3f, line.getLineWidth(), 0f);
		assertSame(line, reader.getNamedSGOs().get("Dash"));
	}

	@Test
	public void defaultMappingFollowsEachGeometrysBounds() {
		Appearance[] apps = appearances(new XShapeReader(), "mapping.x3d");
		// z 3 > x 2 > y 1: S along z, T along x
		Vector4f alongZ = new Vector4f(0, 0, 1 / 3f, 0);
		Vector4f alongX = new Vector4f(1 / 3f, 0, 0, 0);
		assertPlanes(apps[0].getTexCoordGeneration(), alongZ, alongX);
		// the shared appearance on a geometry of y 4 > z 2 > x 1
		Vector4f s = new Vector4f(0, 0.25f, 0, 0);
		Vector4f t = new Vector4f(0, 0, 0.25f, 0);
		assertPlanes(apps[1].getTexCoordGeneration(), s, t);
		assertSame(apps[0].getTexture(), apps[1].getTexture());
		// a generator of the appearance itself serves both geometries
		assertEquals(TexCoordGeneration.SPHERE_MAP, apps[2].getTexCoordGeneration().getGenMode());
		assertSame(apps[2], apps[3]);
		// double coordinates map alike
		assertPlanes(apps[4].getTexCoordGeneration(), alongZ, alongX);
	}

	@Test
	public void shaderAppearanceFromMetadata() {
		XShapeReader reader = new XShapeReader();
		ShaderAppearance app = (ShaderAppearance) appearances(reader, "shader.x3d")[0];
		GLSLShaderProgram prog = (GLSLShaderProgram) app.getShaderProgram();
		assertSame(prog, reader.getNamedSGOs().get("Prog"));
		SourceCodeShader shader = (SourceCodeShader) prog.getShaders()[0];
		assertEquals(SourceCodeShader.SHADER_TYPE_VERTEX, shader.getShaderType());
		assertTrue(shader.getShaderSource().toString().contains("ftransform"));
		ShaderAttributeSet set = app.getShaderAttributeSet();
		// The uniform value reads back as a boxed Float.
		assertEquals(2f, ((ShaderAttributeValue) set.get("scale")).getValue());
		Object[] offsets = (Object[]) ((ShaderAttributeArray) set.get("offsets")).getValue();
		assertEquals(new Vector3f(4, 5, 6), offsets[1]);
		offsets = (Object[]) ((ShaderAttributeArray) set.get("cells")).getValue();
		// The same component values read back as Point3i for cells, whereas offsets gives
		// Vector3f.
		assertEquals(new Point3i(4, 5, 6), offsets[1]);
		assertEquals(PolygonAttributes.CULL_FRONT, app.getPolygonAttributes().getCullFace());
		assertEquals(RenderingAttributes.LESS, app.getRenderingAttributes().getDepthTestFunction());
		TransparencyAttributes transparency = app.getTransparencyAttributes();
		assertEquals(TransparencyAttributes.BLENDED, transparency.getTransparencyMode());
		assertEquals(0.5f, transparency.getTransparency(), 0f);
		assertEquals(ColoringAttributes.SHADE_FLAT, app.getColoringAttributes().getShadeModel());
		assertEquals(TexCoordGeneration.EYE_LINEAR, app.getTexCoordGeneration().getGenMode());
	}

	@Test
	public void faultyTextureNodesAreReported() {
		// Each case pairs a faulty Appearance body with text that the error message must contain.
		String[][] cases = {
			{ "<TextureTransform rotation='half'/>", "float" },
			{ "<ComposedCubeMapTexture><ImageTexture url='\"red.png\"'/></ComposedCubeMapTexture>",
				"containerField" } };
		for (String[] c : cases) {
			String x3d = "<X3D><Scene><Shape><Appearance>" + c[0]
				+ "</Appearance></Shape></Scene></X3D>";
			try {
				// A fresh reader is used per case; fail is reached only if read returns without
				// throwing.
				reader(OptionState.ON).read(new ByteArrayInputStream(x3d.getBytes()));
				fail(c[0]);
			} catch (XImportException e) {
				assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
			}
		}
	}
}
