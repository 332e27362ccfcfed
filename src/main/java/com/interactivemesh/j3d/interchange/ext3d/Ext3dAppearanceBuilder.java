/*
 * Turns the child elements of one scene appearance node, plus optional extension metadata, into a
 * Java 3D Appearance or ShaderAppearance, and then hands out variants of it for each geometry. The
 * constructor parses in a fixed order: material, then either multi-texture units or a single
 * texture with its transform, then line properties, the metadata-only attribute components, and
 * last the shader attributes and program. Components that carry a DEF or ID go into the caller's
 * ImportCaches, and named ones go into namedNodes, so later USE references resolve to the same
 * object. resolveAppearance is called per geometry: its first call completes the base appearance,
 * and later calls return that appearance, a stored clone, or a new clone.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import com.interactivemesh.j3d.OptionState;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;
import javax.media.j3d.Appearance;
import javax.media.j3d.CgShaderProgram;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GLSLShaderProgram;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.NioImageBuffer;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shader;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeArray;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderAttributeValue;
import javax.media.j3d.ShaderProgram;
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
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Color3f;
import javax.vecmath.Color4f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One instance serves one appearance node. The caches and the name map it writes into belong to
 * the caller and outlive the builder, so objects stored there can be reused by other builders.
 */
final class Ext3dAppearanceBuilder
{
    /**
     * Supplies the option states, the value parser, metadata lookup, setupNodeComponent and URL
     * resolution that every parsing step relies on.
     */
    private ImportContext importer = null;
    private ParseUtil parser = null;
    /**
     * Maps a component name to the node component created for it. Every named Material, attribute,
     * texture, image and shader object built here is put in, and a later component with the same
     * name replaces the earlier entry.
     */
    private Map namedNodes = null;
    /**
     * DEF- or ID-keyed caches shared across builders. A USE lookup that finds no entry under its
     * key throws XImportException instead of building a fresh object.
     */
    private ImportCaches shared = null;

    /**
     * The base appearance built by the constructor. It is a ShaderAppearance only when the shader
     * decision at the start of the constructor chose one, and the shader steps at the end cast to
     * that class.
     */
    private Appearance appearance = null;
    /**
     * Clones made by resolveAppearance for single-texture geometry. Each differs from the base
     * only in its TexCoordGeneration, and a later geometry with the same generator gets the stored
     * clone back instead of a new one.
     */
    private ArrayList clonedAppearances = new ArrayList();
    /**
     * Clones made by resolveAppearance for multi-texture geometry. Each carries its own copies of
     * the TextureUnitStates holding the geometry's generators, and they are searched before
     * another clone is made.
     */
    private ArrayList refAppearances = new ArrayList();
    /**
     * Suffix for clone names, shared by both clone lists. It starts at 1, so the first clone of an
     * appearance named "Wall" is named "Wall_Clone1" and the next "Wall_Clone2".
     */
    private int cloneCounter = 1;
    /**
     * False until the first resolveAppearance call has finished the base appearance. After that,
     * calls compare a geometry's generators against the base and derive clones.
     */
    private boolean resolved = false;
    /**
     * Generator read from the appearance's own TexCoordGeneration metadata. When set,
     * single-texture resolution uses it for every geometry and ignores the geometry's own
     * generators and the bounds-based mapping.
     */
    private TexCoordGeneration appTexGen = null;
    
    /**
     * Set by createTextureAttributes when metadata configured the TextureAttributes. The
     * single-texture step then leaves the texture mode, the material copy and the transparency
     * alone, since the metadata is taken as authoritative.
     */
    private boolean hasTextureAttributeOverride = false;
    
    /**
     * Read from the MultiTexture metadata. When true, unit states come from metadata and may be
     * USEd, and MultiTextureTransform children become whole TextureAttributes. When false, combine
     * attributes are built from the MultiTexture fields and the transforms are set onto them.
     */
    private boolean textureUnitView = false;
    /**
     * One state per texture unit, indexed like unitTextures. A slot can be replaced by a cached
     * state when the metadata USEs one.
     */
    private TextureUnitState[] textureUnitStates = null;
    /**
     * True at each unit whose state came from the cache by USE. Those states may belong to other
     * appearances, so resolveAppearance and MultiTexCoordGeneration do not change them.
     */
    private boolean[] sharedUnit = null;
    /**
     * Number of texture units actually created after non-texture children are skipped. All
     * per-unit arrays and lists are sized by it.
     */
    private int unitCount = 0;
    private boolean multiTexture = false;
    /**
     * Set when one of the three texture tags is applied directly to the appearance. It and
     * multiTexture are never both true, and resolveAppearance branches on them in that order.
     */
    private boolean singleTexture = false;
    /**
     * Texture per unit. After a USE, or after a DEF stores it, this is the same list instance held
     * in multiTextureCache, so other builders see the same Texture objects.
     */
    private ArrayList unitTextures = null;
    private ArrayList pendingList = null;
    /**
     * TextureAttributes per unit. It is shared through multiTextureAttributesCache the same way
     * unitTextures is. It stays null in TextureUnitView mode until a MultiTextureTransform
     * supplies it.
     */
    private ArrayList unitAttributes = null;
    
    /**
     * True when the geometry reader reports a strip. The emissive color is then applied as a
     * ColoringAttributes color instead of setting the Material.
     */
    private boolean emissiveAsColor = false;
    /**
     * Taken from the reader's solid flag. When false, the appearance starts with PolygonAttributes
     * that draw both faces.
     */
    private boolean cullBackFaces = true;
    
    
    
    /**
     * Does all parsing. appNodes maps a child tag name to its DOM element, and appNode is the
     * extension node whose children hold metadata-only components. reader describes the geometry
     * this appearance is for and may be null. Failures surface as XImportException from inside the
     * parsing steps.
     */
    Ext3dAppearanceBuilder(ImportContext importer, Map appNodes, ElementNode appNode,
                           GeometryElementReader reader,
                           ImportCaches shared, Map namedNodes)
    {
        this.importer = importer;
        // The parser is fetched once and used for float arrays and quoted string lists throughout
        // the builder.
        this.parser = this.importer.valueParser;
        this.shared = shared;
        this.namedNodes = namedNodes;
        
        
        // Without a reader the defaults stay: the material is applied as a Material, and back
        // faces are culled.
        if (reader != null)
        {
            emissiveAsColor = reader.isStrip();
            cullBackFaces = reader.isSolid();
        }

        
        // IGNORE lets the file decide through the AppearanceType metadata attribute, while ON and
        // OFF force the choice. For example, with IGNORE and AppearanceType "ShaderAppearance" a
        // ShaderAppearance is built. With OFF, a plain Appearance is built whatever the file says.
        boolean isShader = false;
        if (this.importer.shaderAppearance == OptionState.IGNORE)
        {
            if (appNode != null)
            {
                AttributeValue appAttr = appNode.getAttribute("AppearanceType");
                if (appAttr != null)
                    isShader = appAttr.getString().equals("ShaderAppearance") ? true : false;
            }
        }
        else
        {
            if (this.importer.shaderAppearance == OptionState.ON)
                isShader = true;
            else if (this.importer.shaderAppearance == OptionState.OFF)
                isShader = false;
        }

        
        // The class is fixed here and cannot change later. Every later step writes into this one
        // object, and the shader section only runs when isShader is true.
        if (isShader)
            this.appearance = new ShaderAppearance();
        else
            this.appearance = new Appearance();

        
        // Non-solid geometry shows its back faces, so culling is turned off and back-face normals
        // are flipped so that those faces are lit from their visible side. A PolygonAttributes
        // from the metadata further down replaces this object completely.
        if (cullBackFaces == false)
        {
            PolygonAttributes polyAttr = new PolygonAttributes();
            polyAttr.setCullFace(PolygonAttributes.CULL_NONE);
            polyAttr.setBackFaceNormalFlip(true);
            this.appearance.setPolygonAttributes(polyAttr);
        }

        
        // With no scene children the method ends here. The metadata-only components and shader
        // parts are then skipped as well, even if appNode has them.
        if (appNodes == null || appNodes.isEmpty())
            return;

        

        Element appSub = null;
        String appUse = null;
        
        // Material block. It produces up to three components, Material, TransparencyAttributes and
        // ColoringAttributes, which travel together through the material cache.
        appSub = (Element)appNodes.get("Material");
        if (appSub != null)
        {
            Material mat = null;
            TransparencyAttributes tranAttr = null;
            ColoringAttributes catAttr = null;

            appUse = appSub.getAttribute("USE");
            // USE takes all three components from the entry stored under the DEF. The same objects
            // are therefore shared with the appearance that defined them, including any
            // TransparencyAttributes.
            if (appUse != null && appUse.length() > 0)
            {
                MaterialEntry matSet = (MaterialEntry)this.shared.materialCache.get(appUse);
                if (matSet == null)
                    throw new XImportException(
                        "Shared Material not found: USE = " +appUse+ " !");
                        
                mat = matSet.getMaterial();
                tranAttr = matSet.getTransparencyAttributes();
                catAttr = matSet.getColoringAttributes();
            }
            else
            {
                ElementNode matNode = null;
                // Metadata is consulted only when the importer has its extensions enabled.
                // Otherwise only the scene fields below configure the material.
                if (this.importer.j3dExtensions)
                    matNode = this.importer.findMetadataSet(appSub.getChildNodes());

                mat = new Material();
                String defName = appSub.getAttribute("DEF");
                if (defName == null || defName.length() <= 0)
                    defName = "";
                
                // setupNodeComponent runs before the name check, so a name from metadata takes
                // precedence and the DEF name is used only when the metadata gave none.
                if (matNode != null)
                    this.importer.setupNodeComponent(mat, matNode);
                
                String name = mat.getName();
                if (name == null  && defName.length() > 0)
                {
                    name = defName;
                    mat.setName(name);
                }
                
                // A missing diffuseColor falls back to 0.8 gray. Any value that does not parse to
                // exactly three floats throws.
                appUse = appSub.getAttribute("diffuseColor");
                if (appUse != null && appUse.length() > 0)
                {
                    float[] color = this.parser.parseFloatArray(appUse);
                    if (color == null || color.length != 3)
                        throw new XImportException(
                            "Material: Can't read diffuseColor! DEF/Name = " + name + " !");
                    mat.setDiffuseColor(color[0], color[1], color[2]);
                }
                else
                    mat.setDiffuseColor(0.8f, 0.8f, 0.8f);

                // The ambient color is the diffuse color scaled by ambientIntensity, so it must be
                // computed after the diffuse color is set. With the default diffuse 0.8 and
                // intensity 0.2, each channel becomes 0.16. A value that does not parse as a float
                // yields NaN and throws.
                appUse = appSub.getAttribute("ambientIntensity");
                if (appUse == null || appUse.length() <= 0)
                    appUse = new String("0.2");
                float ambIntens = ParseUtil.parseFloatOrNaN(appUse);
                if (Float.isNaN(ambIntens))
                    throw new XImportException(
                        "Material: Can't read ambientIntensity! DEF/Name = " + name + " !");
                Color3f ambCol = new Color3f();
                mat.getDiffuseColor(ambCol);
                ambCol.scale(ambIntens);
                mat.setAmbientColor(ambCol);

                appUse = appSub.getAttribute("emissiveColor");
                if (appUse != null && appUse.length() > 0)
                {
                    float[] color = this.parser.parseFloatArray(appUse);
                    if (color == null || color.length != 3)
                        throw new XImportException(
                            "Material: Can't read emissiveColor! DEF/Name = " + name + " !");
                    mat.setEmissiveColor(color[0], color[1], color[2]);
                }
                else
                    mat.setEmissiveColor(0.0f, 0.0f, 0.0f);

                appUse = appSub.getAttribute("specularColor");
                if (appUse != null && appUse.length() > 0)
                {
                    float[] color = this.parser.parseFloatArray(appUse);
                    if (color == null || color.length != 3)
                        throw new XImportException(
                            "Material: Can't read specularColor! DEF/Name = " + name + " !");
                    mat.setSpecularColor(color[0], color[1], color[2]);
                }
                else
                    mat.setSpecularColor(0.0f, 0.0f, 0.0f);
    
                // Shininess in the range 0 to 1 maps onto 1 + 127 * s. The default 0.2 gives 26.4,
                // a value of 1 gives 128, and 0 sets 1.0 directly.
                appUse = appSub.getAttribute("shininess");
                if (appUse == null || appUse.length() <= 0)
                    appUse = new String("0.2");
                float shini = ParseUtil.parseFloatOrNaN(appUse);
                if (Float.isNaN(shini))
                    throw new XImportException(
                        "Material: Can't read shininess! DEF/Name = " + name + " !");
                if (shini == 0.0f)
                    mat.setShininess(1.0f);
                else
                    mat.setShininess(1.0f + (127.0f * shini));

                // Only a positive transparency creates TransparencyAttributes, clamped to at most
                // 1. For example, 1.5 becomes 1.0, while 0 or a negative value leaves the
                // appearance opaque with no TransparencyAttributes.
                appUse = appSub.getAttribute("transparency");
                if (appUse != null && appUse.length() > 0)
                {
                    float trans = ParseUtil.parseFloatOrNaN(appUse);
                    if (Float.isNaN(trans))
                        throw new XImportException(
                            "Material: Can't read transparency! DEF/Name = " + name + " !");
                            
                    if (trans > 0.0f)
                    {
                        float alpha = Math.max(0.0f, Math.min(1.0f, trans));
                        tranAttr = new TransparencyAttributes();
                        tranAttr.setTransparencyMode(TransparencyAttributes.NICEST);
                        tranAttr.setTransparency(alpha);
                    }
                }

                // A ColoringAttributes carrying the emissive color is built for strip geometry. It
                // is also built whenever the material has a DEF, independent of the strip flag, so
                // the cache entry holds one for any later user.
                if (this.emissiveAsColor || defName.length() > 0)
                {
                    Color3f color = new Color3f(0.0f, 0.0f, 0.0f);
                    mat.getEmissiveColor(color);
                    catAttr = new ColoringAttributes();
                    catAttr.setColor(color);
                }
                
                
                // The material is registered under its name. The coloring and transparency
                // components get the same name with "_CA" and "_TA" suffixes, and the coloring one
                // is registered only for strips.
                if (name != null)
                {
                    namedNodes.put(name, mat);
                    if (this.emissiveAsColor && catAttr != null)
                    {
                        catAttr.setName(name+ "_CA");
                        namedNodes.put(catAttr.getName(), catAttr);
                    }
                    if (tranAttr != null)
                    {
                        tranAttr.setName(name+ "_TA");
                        namedNodes.put(tranAttr.getName(), tranAttr);
                    }
                }

                if (defName.length() > 0)
                {
                    // A later USE of this DEF reads the coloring attributes back from the entry.
                    MaterialEntry matSet = new MaterialEntry(mat, tranAttr, catAttr);
                    this.shared.materialCache.put(defName, matSet);
                }
                    
                // Metadata fields are applied after the scene fields, so AmbientColor here
                // replaces the ambient color derived from diffuse and intensity. The cached entry
                // already points to this same Material, so it sees these changes.
                if (matNode != null)
                {
                    AttributeValue attr = matNode.getAttribute("LightingEnable");
                    if (attr != null)
                        mat.setLightingEnable(attr.getBoolean());

                    attr = matNode.getAttribute("AmbientColor");
                    if (attr != null)
                    {
                        float[] color = (float[])attr.getValue();
                        if (color == null || color.length != 3)
                            throw new XImportException(
                                "Material: Can't read AmbientColor! DEF/Name = " + name + " !");
                        mat.setAmbientColor(color[0], color[1], color[2]);
                    }
                    
                    // ColorTarget must match one of five Material constant names exactly. Any
                    // other string throws.
                    attr = matNode.getAttribute("ColorTarget");
                    if (attr != null)
                    {
                        String target = attr.getString();
                        if (target.equals("EMISSIVE"))
                            mat.setColorTarget(Material.EMISSIVE);
                        else if (target.equals("SPECULAR"))
                            mat.setColorTarget(Material.SPECULAR);
                        else if (target.equals("AMBIENT_AND_DIFFUSE"))
                            mat.setColorTarget(Material.AMBIENT_AND_DIFFUSE);
                        else if (target.equals("AMBIENT"))
                            mat.setColorTarget(Material.AMBIENT);
                        else if (target.equals("DIFFUSE"))
                            mat.setColorTarget(Material.DIFFUSE);
                        else
                            throw new XImportException(
                                "Material: Illegal argument for ColorTarget = + "
                                    +target+ " ! DEF/Name = " + name + " !");
                    }
                }
            } 

            // Strips get only the ColoringAttributes and no Material, so they are drawn with the
            // flat emissive color. Everything else gets the Material. Transparency is applied in
            // both cases.
            if (this.emissiveAsColor && catAttr != null)
                this.appearance.setColoringAttributes(catAttr);
            else
                this.appearance.setMaterial(mat);

            if (tranAttr != null)
                this.appearance.setTransparencyAttributes(tranAttr);
        }


        // MultiTexture block. It fills the per-unit textures, states and attributes that
        // resolveAppearance later puts together into TextureUnitStates.
        appSub = (Element)appNodes.get("MultiTexture");
        if (appSub != null)
        {
            this.multiTexture = true;
            this.singleTexture = false;
            
            // USE shares the Texture and TextureAttributes lists stored under the DEF. Each unit
            // still gets a fresh TextureUnitState, and no unit is marked shared.
            appUse = appSub.getAttribute("USE");
            if (appUse != null && appUse.length() > 0)
            {
                if (this.textureUnitView)
                    throw new XImportException(
                        "Shared MultiTexture not supported if TextureUnitView ! USE = " +appUse+ " !");

                // Both lists must exist under the USE key. The transform cache is separate and is
                // read only by the MultiTextureTransform step.
                this.unitTextures = (ArrayList)this.shared.multiTextureCache.get(appUse);
                if (this.unitTextures == null)
                    throw new XImportException(
                        "Shared MultiTexture not found: USE = " +appUse+ " !");

                this.unitAttributes = (ArrayList)this.shared.multiTextureAttributesCache.get(appUse);
                if (this.unitAttributes == null)
                    throw new XImportException(
                        "Shared MultiTextureTransform not found: USE = " +appUse+ " !");

                this.unitCount = this.unitTextures.size();
                this.textureUnitStates = new TextureUnitState[this.unitCount];
                for (int i = 0; i < this.unitCount; i++)
                    this.textureUnitStates[i] = new TextureUnitState();
                this.sharedUnit = new boolean[this.unitCount];
            }
            else
            {
                String texDef = appSub.getAttribute("DEF");

                NodeList texList = appSub.getChildNodes();
                this.unitCount = 0;
                // unitCount first holds the raw child count and is used as the list capacity, then
                // is reset to the number of textures created. For example, five child nodes made
                // of whitespace text, a metadata set and two ImageTextures give a count of 2.
                if (texList != null && (this.unitCount = texList.getLength()) > 0)
                {
                    this.unitTextures = new ArrayList(this.unitCount);
                    for (int i = 0; i < this.unitCount; i++)
                    {
                        if ((texList.item(i) instanceof Element) == false)
                            continue;
                        if (isTextureElement((Element)texList.item(i)) == false)
                            continue;
                        // createTexture handles DEF and USE of the individual texture, so one
                        // Texture object can appear in several multi-texture lists.
                        Texture tex = createTexture((Element)texList.item(i));
                        this.unitTextures.add(tex);
                    }
                    
                    this.unitCount = this.unitTextures.size();
                }
                
                // The states are allocated even for zero units, so resolveAppearance can check the
                // array length against unitCount.
                this.textureUnitStates = new TextureUnitState[this.unitCount];
                for (int i = 0; i < this.unitCount; i++)
                    this.textureUnitStates[i] = new TextureUnitState();
                this.sharedUnit = new boolean[this.unitCount];
                
                ElementNode exteNode = null;
                if (this.importer.j3dExtensions)
                    exteNode = this.importer.findMetadataSet(appSub.getChildNodes());
                // Unit metadata is read only when there is at least one unit. Each TextureUnit
                // element addresses a unit through its UnitIndex.
                if (exteNode != null && this.unitCount > 0)
                {
                    AttributeValue attr = exteNode.getAttribute("TextureUnitView");
                    if (attr != null)
                        this.textureUnitView = attr.getBoolean();
                    
                    ArrayList unitNodes = exteNode.getChildren("TextureUnit");
                    if (unitNodes != null && unitNodes.size() > 0)
                    {
                        Iterator unitIter = unitNodes.iterator();
                        while (unitIter.hasNext())
                        {
                            ElementNode texUnit = (ElementNode)unitIter.next();

                            attr = texUnit.getAttribute("UnitIndex");
                            if (attr == null)
                                throw new XImportException(
                                    "MultiTexture : No UnitIndex !");
                            Object node = null;
                            int index = attr.getInt();
                            // UnitIndex must lie between 0 and unitCount - 1. For example, with 2
                            // units an index of 2 throws.
                            if (index < 0 || index >= this.unitCount)
                                throw new XImportException(
                                    "MultiTexture : UnitIndex < 0 | UnitIndex >= texUnitCount");
                                
                            TextureUnitState tuState = this.textureUnitStates[index];

                            ElementNode stateNode = texUnit.getChild("TextureUnitState");
                            if (stateNode == null)
                                throw new XImportException(
                                    "MultiTexture : No TextureUnitState !");
                            // In TextureUnitView the state element may be USEd. The cached state
                            // then replaces the fresh one in the slot and the unit is marked
                            // shared, so nothing later changes an object that another appearance
                            // owns.
                            if (this.textureUnitView)
                            {
                                String nodeRef = stateNode.getId();
                                boolean hasName = (nodeRef != null && nodeRef.length() > 0) ? true : false;
                                if (stateNode.isUse())
                                {
                                    node = this.shared.textureUnitStateCache.get(nodeRef);
                                    if (node == null)
                                        throw new XImportException(
                                            "MultiTexture : Shared TextureUnitState not found: USE = " +nodeRef+ " !");
                                            
                                    this.textureUnitStates[index] = (TextureUnitState)node;
                                    this.sharedUnit[index] = true;
                                    continue;
                                }
                                
                                // A defined state is configured from metadata, named, and cached
                                // under its ID for later USE.
                                this.importer.setupNodeComponent(tuState, stateNode);
                                
                                String name = tuState.getName();
                                if (name == null && hasName)
                                {
                                    name = nodeRef;
                                    tuState.setName(name);
                                }
                                if (name != null)
                                    namedNodes.put(name, tuState);
                                if (hasName)
                                    this.shared.textureUnitStateCache.put(nodeRef, tuState);
                            }
                            else
                                this.importer.setupNodeComponent(tuState, stateNode);
                        }
                    }
                }

                // Without TextureUnitView, each unit gets a TextureAttributes in COMBINE mode. Its
                // settings are derived from the alpha, color, function, source and mode fields
                // parsed below.
                if (this.textureUnitView == false)
                {
                    this.unitAttributes = new ArrayList(this.unitCount);
                    for (int i = 0; i < this.unitCount; i++)
                    {
                        TextureAttributes taAttr = new TextureAttributes();
                        taAttr.setTextureMode(TextureAttributes.COMBINE);
                        this.unitAttributes.add(taAttr);
                    }

                    // The blend alpha defaults to 1.0 and is combined with the blend color for
                    // every unit.
                    float blendAlpha = 1.0f;
                    appUse = appSub.getAttribute("alpha");
                    if (appUse != null && appUse.length() > 0)
                        blendAlpha = ParseUtil.parseFloatOrNaN(appUse);
                    
                    // The blend color defaults to white and must have exactly three components.
                    // Together with alpha it becomes the texture blend color, which the
                    // constant-color operands read.
                    float[] blendCol = new float[] { 1.0f, 1.0f, 1.0f };
                    appUse = appSub.getAttribute("color");
                    if (appUse != null && appUse.length() > 0)
                    {
                        blendCol = this.parser.parseFloatArray(appUse);
                        if (blendCol == null || blendCol.length != 3)
                            throw new XImportException(
                                "MultiTexture: color = null || color.length != 3 ! DEF = " +texDef+ " !");
                    }
                    
                    // Combine settings are collected per unit in parallel arrays and applied in
                    // one pass at the end. This lets the function, source and mode fields each
                    // change only the entries they concern.
                    int[] colCmbAlphaMode = new int[this.unitCount];
                    int[] colCmbRgbMode = new int[this.unitCount];
                    int[] colCmbAlphaScale = new int[this.unitCount];
                    int[] colCmbRgbScale = new int[this.unitCount];
                    int[] colCmbAlphaSrc0 = new int[this.unitCount];
                    int[] colCmbAlphaSrc1 = new int[this.unitCount];
                    int[] colCmbAlphaSrc2 = new int[this.unitCount];
                    int[] colCmbRgbSrc0 = new int[this.unitCount];
                    int[] colCmbRgbSrc1 = new int[this.unitCount];
                    int[] colCmbRgbSrc2 = new int[this.unitCount];
                    int[] colCmbAlphaFunc0 = new int[this.unitCount];
                    int[] colCmbAlphaFunc1 = new int[this.unitCount];
                    int[] colCmbAlphaFunc2 = new int[this.unitCount];
                    int[] colCmbRgbFunc0 = new int[this.unitCount];
                    int[] colCmbRgbFunc1 = new int[this.unitCount];
                    int[] colCmbRgbFunc2 = new int[this.unitCount];
                    // Defaults for every unit: modulate with scale 1. Operand 0 is the unit's
                    // texture, operand 1 the previous unit's result, and operand 2 the constant
                    // blend color. Color operands read the source color and alpha operands the
                    // source alpha.
                    for (int i = 0; i < this.unitCount; i++)
                    { 
                        colCmbAlphaMode[i] = TextureAttributes.COMBINE_MODULATE;
                        colCmbRgbMode[i] = TextureAttributes.COMBINE_MODULATE;
                        colCmbAlphaScale[i] = 1;
                        colCmbRgbScale[i] = 1;
                        colCmbAlphaFunc0[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                        colCmbAlphaFunc1[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                        colCmbAlphaFunc2[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                        colCmbRgbFunc0[i] = TextureAttributes.COMBINE_SRC_COLOR;
                        colCmbRgbFunc1[i] = TextureAttributes.COMBINE_SRC_COLOR;
                        colCmbRgbFunc2[i] = TextureAttributes.COMBINE_SRC_COLOR;
                        
                        colCmbAlphaSrc0[i] = TextureAttributes.COMBINE_TEXTURE_COLOR;
                        colCmbAlphaSrc1[i] = TextureAttributes.COMBINE_PREVIOUS_TEXTURE_UNIT_STATE; 
                        colCmbAlphaSrc2[i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                        colCmbRgbSrc0[i] = TextureAttributes.COMBINE_TEXTURE_COLOR;
                        colCmbRgbSrc1[i] = TextureAttributes.COMBINE_PREVIOUS_TEXTURE_UNIT_STATE;
                        colCmbRgbSrc2[i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                    }

                    // The function field is a list of quoted strings, one per unit, matched by
                    // position. Extra strings or extra units are ignored through the minimum, and
                    // an empty string keeps that unit's defaults.
                    appUse = appSub.getAttribute("function");
                    if (appUse != null && appUse.length() > 0)
                    {
                        ArrayList strs = this.parser.parseQuotedStrings(appUse, true);
                        if (strs != null && strs.size() > 0)
                        {
                            int smallLim = Math.min(strs.size(), this.unitCount);
                            for (int i = 0; i < smallLim; i++)
                            {
                                String str = (String)strs.get(i);
                                if (str.length() == 0)
                                    continue;
                                // COMPLEMENT switches all three operands to one-minus-source.
                                // ALPHAREPLICATE feeds the source alpha into the color operands.
                                // Other strings leave the defaults.
                                if (str.equalsIgnoreCase("COMPLEMENT"))
                                {
                                    colCmbAlphaFunc0[i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_ALPHA;
                                    colCmbAlphaFunc1[i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_ALPHA;
                                    colCmbAlphaFunc2[i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_ALPHA;
                                    colCmbRgbFunc0[i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_COLOR;
                                    colCmbRgbFunc1[i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_COLOR;
                                    colCmbRgbFunc2[i] = TextureAttributes.COMBINE_ONE_MINUS_SRC_COLOR;
                                }
                                else if (str.equalsIgnoreCase("ALPHAREPLICATE"))
                                {
                                    colCmbRgbFunc0[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    colCmbRgbFunc1[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    colCmbRgbFunc2[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                }
                            }
                        }
                    }

                    // The source field changes only operand 1. DIFFUSE and SPECULAR both select
                    // the object color, FACTOR selects the constant blend color, and other strings
                    // keep the previous unit as operand 1.
                    appUse = appSub.getAttribute("source");
                    if (appUse != null && appUse.length() > 0)
                    {
                        ArrayList strs = this.parser.parseQuotedStrings(appUse, true);
                        if (strs != null && strs.size() > 0)
                        {
                            int smallLim = Math.min(strs.size(), this.unitCount);
                            for (int i = 0; i < smallLim; i++)
                            {
                                String str = (String)strs.get(i);
                                if (str.length() == 0)
                                    continue;
                                if (str.equalsIgnoreCase("DIFFUSE"))
                                {
                                    colCmbAlphaSrc1[i] = TextureAttributes.COMBINE_OBJECT_COLOR; 
                                    colCmbRgbSrc1[i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                }
                                else if (str.equalsIgnoreCase("SPECULAR"))
                                {
                                    colCmbAlphaSrc1[i] = TextureAttributes.COMBINE_OBJECT_COLOR; 
                                    colCmbRgbSrc1[i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                }
                                else if (str.equalsIgnoreCase("FACTOR"))
                                {
                                    colCmbAlphaSrc1[i] = TextureAttributes.COMBINE_CONSTANT_COLOR; 
                                    colCmbRgbSrc1[i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                                }
                            }
                        }
                    }

                    // The mode field maps to a combine mode and an optional scale per unit.
                    // Integer.MIN_VALUE marks "leave the default", so strings that are not listed
                    // keep modulate with scale 1. For example, MODULATE4X sets modulate with scale
                    // 4.
                    appUse = appSub.getAttribute("mode");
                    if (appUse != null && appUse.length() > 0)
                    {
                        ArrayList modes = this.parser.parseQuotedStrings(appUse, false);
                        if (modes != null && modes.size() > 0)
                        {
                            int smallLim = Math.min(modes.size(), this.unitCount);
                            for (int i = 0; i < smallLim; i++)
                            {
                                Integer cmbMode = new Integer(Integer.MIN_VALUE);
                                Integer cmbScale = new Integer(Integer.MIN_VALUE);
                                String strMode = (String)modes.get(i);
                                
                                if (strMode.equalsIgnoreCase("MODULATE"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_MODULATE);
                                else if (strMode.equalsIgnoreCase("REPLACE"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_REPLACE);
                                else if (strMode.equalsIgnoreCase("MODULATE2X"))
                                {
                                    cmbMode = new Integer(TextureAttributes.COMBINE_MODULATE);
                                    cmbScale = new Integer(2);
                                }
                                else if (strMode.equalsIgnoreCase("MODULATE4X"))
                                {
                                    cmbMode = new Integer(TextureAttributes.COMBINE_MODULATE);
                                    cmbScale = new Integer(4);
                                }
                                else if (strMode.equalsIgnoreCase("ADD"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_ADD);
                                else if (strMode.equalsIgnoreCase("ADDSIGNED"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_ADD_SIGNED);
                                else if (strMode.equalsIgnoreCase("ADDSIGNED2X"))
                                {
                                    cmbMode = new Integer(TextureAttributes.COMBINE_ADD_SIGNED);
                                    cmbScale = new Integer(2);
                                }
                                else if (strMode.equalsIgnoreCase("SUBTRACT"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_SUBTRACT);
                                else if (strMode.equalsIgnoreCase("ADDSMOOTH"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_ADD);
                                else if (strMode.equalsIgnoreCase("BLENDDIFFUSEALPHA"))
                                {
                                    // The BLEND modes interpolate between operands 0 and 1, using
                                    // the alpha of operand 2 as the weight. Each variant only
                                    // picks whose alpha that is: object, texture, constant or
                                    // previous unit.
                                    cmbMode = new Integer(TextureAttributes.COMBINE_INTERPOLATE);
                                    colCmbRgbFunc2[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    colCmbAlphaSrc2[i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                    colCmbRgbSrc2[i] = TextureAttributes.COMBINE_OBJECT_COLOR;
                                }
                                else if (strMode.equalsIgnoreCase("BLENDTEXTUREALPHA"))
                                {
                                    cmbMode = new Integer(TextureAttributes.COMBINE_INTERPOLATE);
                                    colCmbRgbFunc2[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    colCmbAlphaSrc2[i] = TextureAttributes.COMBINE_TEXTURE_COLOR;
                                    colCmbRgbSrc2[i] = TextureAttributes.COMBINE_TEXTURE_COLOR;
                                }
                                else if (strMode.equalsIgnoreCase("BLENDFACTORALPHA"))
                                {
                                    cmbMode = new Integer(TextureAttributes.COMBINE_INTERPOLATE);
                                    colCmbRgbFunc2[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    colCmbAlphaSrc2[i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                                    colCmbRgbSrc2[i] = TextureAttributes.COMBINE_CONSTANT_COLOR;
                                }
                                else if (strMode.equalsIgnoreCase("BLENDCURRENTALPHA"))
                                {
                                    cmbMode = new Integer(TextureAttributes.COMBINE_INTERPOLATE);
                                    colCmbRgbFunc2[i] = TextureAttributes.COMBINE_SRC_ALPHA;
                                    colCmbAlphaSrc2[i] = TextureAttributes.COMBINE_PREVIOUS_TEXTURE_UNIT_STATE;
                                    colCmbRgbSrc2[i] = TextureAttributes.COMBINE_PREVIOUS_TEXTURE_UNIT_STATE;
                                }
                                else if (strMode.equalsIgnoreCase("DOTPRODUCT3"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_DOT3);
                                else if (strMode.equalsIgnoreCase("MODULATEALPHA_ADDCOLOR"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_MODULATE);
                                else if (strMode.equalsIgnoreCase("MODULATEINVALPHA_ADDCOLOR"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_MODULATE);
                                else if (strMode.equalsIgnoreCase("MODULATEINVCOLOR_ADDALPHA"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_MODULATE);
                                else if (strMode.equalsIgnoreCase("SELECTARG1"))
                                    cmbMode = new Integer(TextureAttributes.COMBINE_REPLACE);
                                else if (strMode.equalsIgnoreCase("SELECTARG2"))
                                {
                                    // SELECTARG2 copies operand 1's sources into operand 0, so
                                    // replace outputs operand 1. Since the source field was parsed
                                    // before the mode field, a FACTOR source makes this unit
                                    // output the constant color.
                                    cmbMode = new Integer(TextureAttributes.COMBINE_REPLACE);
                                    colCmbRgbSrc0[i] = colCmbRgbSrc1[i];
                                    colCmbAlphaSrc0[i] = colCmbAlphaSrc1[i];
                                }
                                else if (strMode.equalsIgnoreCase("OFF"))
                                {
                                    // OFF disables the Texture object itself. Every appearance
                                    // that holds this same Texture, for example through a shared
                                    // multi-texture list, sees it disabled, and the combine
                                    // settings stay at their defaults.
                                    Texture tex = (Texture)this.unitTextures.get(i);
                                    tex.setEnable(false);
                                }
                                
                                if (cmbMode.intValue() > Integer.MIN_VALUE)
                                {
                                    colCmbAlphaMode[i] = cmbMode.intValue();
                                    colCmbRgbMode[i] = cmbMode.intValue();
                                }
                                if (cmbScale.intValue() > Integer.MIN_VALUE)
                                {
                                    colCmbAlphaScale[i] = cmbScale.intValue();
                                    colCmbRgbScale[i] = cmbScale.intValue();
                                }
                            } 
                        }
                    }

                    // The collected per-unit arrays are written into each unit's attributes. The
                    // same blend color goes to every unit.
                    TextureAttributes taAttr = null;
                    for (int i = 0; i < this.unitCount; i++)
                    {
                        taAttr = (TextureAttributes)this.unitAttributes.get(i);
                        taAttr.setTextureBlendColor(
                            blendCol[0], blendCol[1], blendCol[2], blendAlpha);
                        
                        taAttr.setCombineAlphaMode(colCmbAlphaMode[i]);
                        taAttr.setCombineRgbMode(colCmbRgbMode[i]);
                        taAttr.setCombineAlphaScale(colCmbAlphaScale[i]);
                        taAttr.setCombineRgbScale(colCmbRgbScale[i]);
                        taAttr.setCombineAlphaSource(0, colCmbAlphaSrc0[i]);
                        taAttr.setCombineAlphaSource(1, colCmbAlphaSrc1[i]);
                        taAttr.setCombineAlphaSource(2, colCmbAlphaSrc2[i]);
                        taAttr.setCombineRgbSource(0, colCmbRgbSrc0[i]);
                        taAttr.setCombineRgbSource(1, colCmbRgbSrc1[i]);
                        taAttr.setCombineRgbSource(2, colCmbRgbSrc2[i]);
                        taAttr.setCombineAlphaFunction(0, colCmbAlphaFunc0[i]);
                        taAttr.setCombineAlphaFunction(1, colCmbAlphaFunc1[i]);
                        taAttr.setCombineAlphaFunction(2, colCmbAlphaFunc2[i]);
                        taAttr.setCombineRgbFunction(0, colCmbRgbFunc0[i]); 
                        taAttr.setCombineRgbFunction(1, colCmbRgbFunc1[i]);
                        taAttr.setCombineRgbFunction(2, colCmbRgbFunc2[i]);
                    }

                    // A DEF stores the two list instances themselves. A later USE gets these exact
                    // lists, including attributes that a following MultiTextureTransform may still
                    // change.
                    if (texDef != null  && texDef.length() > 0)
                    {
                        this.shared.multiTextureCache.put(texDef, this.unitTextures);
                        this.shared.multiTextureAttributesCache.put(texDef, this.unitAttributes);
                    }
                }
            }
        }

        
        // Single-texture path, taken when no MultiTexture element was present.
        if (this.multiTexture == false)
        {
            // The transform tags are tried in this order and only the first one found is used. For
            // example, TextureTransform wins over TextureTransform3D when both are present.
            String[] transTypes = { "TextureTransform", "TextureMatrixTransform", "TextureTransform3D" };
            for (int i = 0; i < transTypes.length; i++)
            {
                appSub = (Element)appNodes.get(transTypes[i]);
                if (appSub != null)
                {
                    // This must run before the texture step, because createTextureAttributes sets
                    // hasTextureAttributeOverride, which decides whether the texture step changes
                    // the mode, the material and the transparency.
                    TextureAttributes taAttr = createTextureAttributes(appSub);
                    this.appearance.setTextureAttributes(taAttr);
                    break;
                }
            }
                
            // Only the first texture tag found in this order is applied. Finding one marks the
            // appearance as single-texture for resolveAppearance.
            String[] texTypes = { "ImageTexture", "ComposedCubeMapTexture", "ComposedTexture3D" };
            for (int i = 0; i < texTypes.length; i++)
            {
                appSub = (Element)appNodes.get(texTypes[i]);
                if (appSub != null)
                {
                    Texture tex = createTexture(appSub);
                    this.appearance.setTexture(tex);
                    this.multiTexture = false;
                    this.singleTexture = true;

                    // Without metadata overrides the texture modulates the lit color. An RGB or
                    // RGBA texture over a Material gets a copy of it with white diffuse, so the
                    // texel colors come through unchanged.
                    if (this.hasTextureAttributeOverride == false)
                    {
                        TextureAttributes taAttr = this.appearance.getTextureAttributes();
                        if (taAttr == null)
                        {
                            taAttr = new TextureAttributes();
                            this.appearance.setTextureAttributes(taAttr);
                        }
                        taAttr.setTextureMode(TextureAttributes.MODULATE);

                        int format = tex.getFormat();
                        Material mat = this.appearance.getMaterial();
                        if (mat != null && (format == Texture.RGB || format == Texture.RGBA))
                        {
                            // A copy, so that a shared Material keeps its color elsewhere.
                            mat = (Material)mat.cloneNodeComponent(true);
                            mat.setDiffuseColor(1.0f, 1.0f, 1.0f);
                            this.appearance.setMaterial(mat);
                        }

                        TransparencyAttributes tranAttr = null;
                        // Textures with alpha need blending. Transparency 0 with NICEST mode keeps
                        // the surface opaque and lets the texture alpha control the blending. An
                        // existing TransparencyAttributes is kept as it is.
                        if (format == Texture.RGBA || format == Texture.LUMINANCE_ALPHA)
                        {
                            tranAttr = this.appearance.getTransparencyAttributes();
                            if (tranAttr == null)
                            {
                                tranAttr = new TransparencyAttributes();
                                tranAttr.setTransparencyMode(TransparencyAttributes.NICEST);
                                tranAttr.setTransparency(0.0f);
                                this.appearance.setTransparencyAttributes(tranAttr);
                            }
                        }
                    }
                    break;
                }
            }
        
            // A TexCoordGeneration in the appearance metadata is stored in appTexGen.
            // resolveAppearance then gives it precedence for every geometry, over the geometry's
            // own generators and over the bounds-based one.
            if (appNode != null)
            {
                ElementNode texCoordNode = appNode.getChild("TexCoordGeneration");
                if (texCoordNode != null)
                {
                    TexCoordGeneration texGen = null;
                    appUse = texCoordNode.getId();
                    boolean hasID = (appUse != null && appUse.length() > 0) ? true : false;

                    // A USE whose ID is not cached throws with an empty message.
                    if (texCoordNode.isUse())
                    {
                        texGen = (TexCoordGeneration)this.shared.texCoordGenerationCache.get(appUse);
                        if (texGen == null)
                            throw new XImportException("");
                    }
                    else
                    {
                        texGen = new TexCoordGeneration();
                        this.importer.setupNodeComponent(texGen, texCoordNode);

                        String name = texGen.getName();
                        if (name == null && hasID)
                        {
                            name = appUse;
                            texGen.setName(appUse);
                        }
                        if (name != null)
                            namedNodes.put(name, texGen);
                        if (hasID)
                            this.shared.texCoordGenerationCache.put(appUse, texGen);

                        // The generation mode and planes are applied after setupNodeComponent, so
                        // they are set from the metadata whatever setupNodeComponent did.
                        ParseUtil.applyTexCoordGeneration(texGen, texCoordNode);
                    }
                    this.appearance.setTexCoordGeneration(texGen);
                    this.appTexGen = texGen;
                }
            }
        }
        else
        {
            
            // Multi-texture path: per-unit transforms and per-unit coordinate generation.
            appSub = (Element)appNodes.get("MultiTextureTransform");
            if (appSub != null)
            {
                appUse = appSub.getAttribute("USE");
                // USE applies the cached Transform3D list to the current unit attributes by
                // position, up to the shorter of the two lists. For example, 3 cached transforms
                // over 2 units set only units 0 and 1.
                if (appUse != null && appUse.length() > 0)
                {
                    if (this.textureUnitView)
                        throw new XImportException(
                            "Shared MultiTextureTransform not supported if TextureUnitView ! USE = " +appUse+ " !");

                    ArrayList transforms = (ArrayList)this.shared.multiTextureTransformCache.get(appUse);
                    if (transforms == null)
                        throw new XImportException(
                            "Shared MultiTextureTransform not found: USE = " +appUse+ " !");
                    
                    if (this.unitAttributes == null || this.unitAttributes.size() <= 0)
                        throw new XImportException(
                            "Is multi texture: MultiTextureAttributes = null !!!");
				
                    int smallLim = Math.min(this.unitAttributes.size(), transforms.size());
                    for (int i = 0; i < smallLim; i++)
                    {
                        TextureAttributes taAttr = (TextureAttributes)this.unitAttributes.get(i);
                        Transform3D trans = (Transform3D)transforms.get(i);
                        taAttr.setTextureTransform(trans);
                    }
                }
                else
                {
                    NodeList list = appSub.getChildNodes();
                    int listCt = 0;
                    if (list != null && (listCt = list.getLength()) > 0)
                    {
                        // In TextureUnitView each transform element becomes a whole
                        // TextureAttributes, possibly shared through DEF/USE. The resulting list
                        // replaces unitAttributes in unit order.
                        if (this.textureUnitView)
                        {
                            this.unitAttributes = new ArrayList(listCt);
                            for (int i = 0; i < listCt; i++)
                            {
                                if ((list.item(i) instanceof Element) == false)
                                    continue;
                                if (isTransformElement((Element)list.item(i)) == false)
                                    continue;
                                TextureAttributes taAttr =
                                    createTextureAttributes((Element)list.item(i));
                                this.unitAttributes.add(taAttr);
                            }
                        }
                        else
                        {
                            // Otherwise the transforms are set onto the combine attributes built
                            // above, in element order, and parsing stops once every unit has one.
                            // For example, three transform elements for two units leave the third
                            // unparsed.
                            if (this.unitAttributes == null || this.unitAttributes.size() <= 0)
                                throw new XImportException(
                                    "Is multi texture: MultiTextureAttributes = null !!!");

                            int unitAttrCt = this.unitAttributes.size();
                            int importCt = 0;
                            ArrayList transforms = new ArrayList(listCt);
                            for (int i = 0; i < listCt; i++)
                            {
                                if ((list.item(i) instanceof Element) == false)
                                    continue;
                                if (importCt >= unitAttrCt)
                                    break;
                                if (isTransformElement((Element)list.item(i)) == false)
                                    continue;
                                Transform3D trans = 
                                        createTransform((Element)list.item(i));
                                TextureAttributes taAttr =
                                    (TextureAttributes)this.unitAttributes.get(importCt);
                                taAttr.setTextureTransform(trans);
                                importCt++;
                                transforms.add(trans);
                            }
                            // With a DEF the Transform3D list is cached for USE. Without one, the
                            // list is emptied, and the transforms stay set on the attributes.
                            String texTransDef = appSub.getAttribute("DEF");
                            if (texTransDef != null && texTransDef.length() > 0)
                                this.shared.multiTextureTransformCache.put(texTransDef, transforms);
                            else
                                transforms.clear();
                        }
                    }
                }
            }

            
            // MultiTexCoordGeneration metadata assigns a generator to one unit by UnitIndex.
            // resolveAppearance later keeps these generators, filling in only units that still
            // have none.
            if (appNode != null)
            {
                ArrayList texCoordGens = appNode.getChildren("MultiTexCoordGeneration");
                if (texCoordGens != null && texCoordGens.size() > 0)
                {
                    Iterator genIter = texCoordGens.iterator();
                    while (genIter.hasNext())
                    {
                        ElementNode nodeEx = (ElementNode)genIter.next();
                        
                        AttributeValue attr = nodeEx.getAttribute("UnitIndex");
                        if (attr == null)
                            throw new XImportException(
                                "MultiTexCoordGeneration : No UnitIndex !");

                        int index = attr.getInt();
                        if (index < 0 || index >= this.unitCount)
                            throw new XImportException(
                                "MultiTexCoordGeneration : unitIndex < 0 || unitIndex >= texUnitCount !");
                            
                        // A USEd unit state belongs to another appearance as well, so giving it a
                        // generator here is refused.
                        if (this.sharedUnit[index] == true)
                            throw new XImportException(
                                "MultiTexCoordGeneration : This unit is USEd, unitIndex = "
                                    +index+ " !");
                                    
                        ElementNode texGenNode = nodeEx.getChild("TexCoordGeneration");
                        if (texGenNode == null)
                            throw new XImportException(
                                "MultiTexCoordGeneration : No TexCoordGeneration, unitIndex = "
                                    +index+ " !");
                                    
                        appUse = texGenNode.getId();
                        boolean hasID = (appUse != null && appUse.length() > 0) ? true : false;
                        // A USEd generator must already be cached under its ID. It is set on the
                        // unit directly, without copying.
                        if (texGenNode.isUse())
                        {
                            TexCoordGeneration texGen =
                                (TexCoordGeneration)this.shared.texCoordGenerationCache.get(appUse);
                            if (texGen != null)
                            {
                                this.textureUnitStates[index].setTexCoordGeneration(texGen);
                                continue;
                            }
                            
                            throw new XImportException(
                                "MultiTexCoordGeneration : Shared TexCoordGeneration not found: USE = " +appUse+ " !");
                        }
                        else
                        {
                            TexCoordGeneration texGen = new TexCoordGeneration();
                            this.importer.setupNodeComponent(texGen, texGenNode);

                            String name = texGen.getName();
                            if (name == null && hasID)
                            {
                                name = appUse;
                                texGen.setName(appUse);
                            }
                            if (name != null)
                                namedNodes.put(name, texGen);
                            if (hasID)
                                this.shared.texCoordGenerationCache.put(appUse, texGen);
                            
                            ParseUtil.applyTexCoordGeneration(texGen, texGenNode);

                            this.textureUnitStates[index].setTexCoordGeneration(texGen);
                        }
                    }
                }
            }
        }

        
        // LineProperties block. It produces at most one LineAttributes, either shared by USE or
        // built from the fields.
        appSub = (Element)appNodes.get("LineProperties");
        if (appSub != null)
        {
            LineAttributes line = null;
            appUse = appSub.getAttribute("USE");
            if (appUse != null && appUse.length() > 0)
            {
                line = (LineAttributes)this.shared.lineAttributesCache.get(appUse);
                if (line == null)
                    throw new XImportException(
                        "Shared LineAttributes not found: USE = " +appUse+ " !");
            }
            else
            {
                // applied defaults to true. The Boolean constructor is true only for "true" in any
                // letter case, so applied="false" or any other text leaves line null and sets no
                // LineAttributes.
                boolean applied = true;

                appUse = appSub.getAttribute("applied");
                if (appUse != null && appUse.length() > 0)
                    applied = new Boolean(appUse).booleanValue();
                
                if (applied)
                {
                    line = new LineAttributes();
                    String defName = null;

                    ElementNode lineNode = null;
                    if (this.importer.j3dExtensions)
                        lineNode = this.importer.findMetadataSet(appSub.getChildNodes());
                    
                    defName = appSub.getAttribute("DEF");
                    if (defName == null || defName.length() <= 0)
                        defName = "";

                    if (lineNode != null)
                        this.importer.setupNodeComponent(line, lineNode);
                    
                    String name = line.getName();
                    if (name == null  && defName.length() > 0)
                    {
                        name = defName;
                        line.setName(name);
                    }

                    if (name != null)
                        namedNodes.put(name, line);
                    // The object is cached before its width and pattern are set. It is still the
                    // same object, so a later USE sees the finished settings.
                    if (defName.length() > 0)
                        this.shared.lineAttributesCache.put(defName, line);

                    appUse = appSub.getAttribute("linewidthScaleFactor");
                    if (appUse != null && appUse.length() > 0)
                    {
                        float lwsf = ParseUtil.parseFloatOrNaN(appUse);
                        if (Float.isNaN(lwsf))
                            throw new XImportException(
                                "LineProperties : linewidthScaleFactor can't be read !!");
                        // The scale factor becomes the width with a floor of 1. For example, 0.5
                        // gives 1.0 and 2.5 gives 2.5.
                        line.setLineWidth(Math.max(1.0f, lwsf));
                    }

                    appUse = appSub.getAttribute("linetype");
                    if (appUse != null && appUse.length() > 0)
                    {
                        int linetype = ParseUtil.parseInteger(appUse);
                        if (linetype == Integer.MIN_VALUE)
                            throw new XImportException(
                                "LineProperties : linetype can't be read ! DEF/Name = "
                                    +name+ " !");

                        // Each supported linetype number maps to one pattern. Any other number
                        // throws, including ones that would parse fine.
                        if (linetype == 1)
                            line.setLinePattern(LineAttributes.PATTERN_SOLID);
                        else if (linetype == 2)
                            line.setLinePattern(LineAttributes.PATTERN_DASH);
                        else if (linetype == 3)
                            line.setLinePattern(LineAttributes.PATTERN_DOT);
                        else if (linetype == 4)
                            line.setLinePattern(LineAttributes.PATTERN_DASH_DOT);
                        else if (linetype == 16)
                            line.setLinePattern(LineAttributes.PATTERN_USER_DEFINED);
                        else
                            throw new XImportException(
                                "LineProperties : linetype not supported = "
                                    +linetype+ " ! DEF/Name = " +name+ " !");
                    }

                    if (lineNode != null)
                    {
                        AttributeValue attr = lineNode.getAttribute("LineAntialiasingEnable");
                        if (attr != null)
                            line.setLineAntialiasingEnable(attr.getBoolean());

                        attr = lineNode.getAttribute("PatternMask");
                        if (attr != null)
                        {
                            String mask = attr.getString();
                            // Integer.decode accepts decimal as well as 0x-prefixed hexadecimal or
                            // leading-zero octal, so a mask such as "0x00FF" is valid.
                            line.setPatternMask(Integer.decode(mask).intValue());
                        }

                        attr = lineNode.getAttribute("PatternScaleFactor");
                        if (attr != null)
                            line.setPatternScaleFactor(attr.getInt());
                    }
                }
            }

            if (line != null)
                this.appearance.setLineAttributes(line);
                
        }
        
        // Metadata-only components. Each follows the same pattern: a USE looks up the cache or
        // throws. Otherwise a new component is configured, named after its ID if it has no name,
        // registered, cached by ID, and then given its attributes.
        if (appNode != null)
        {
            ElementNode appEx = null;
            
            // These ColoringAttributes replace any set by the material step for strips.
            appEx = appNode.getChild("ColoringAttributes");
            if (appEx != null)
            {
                appUse = appEx.getId();
                boolean hasID = (appUse != null && appUse.length() > 0) ? true : false;
                ColoringAttributes caAttr = null;

                if (appEx.isUse())
                {
                    caAttr = (ColoringAttributes)this.shared.coloringAttributesCache.get(appUse);
                    if (caAttr == null)
                        throw new XImportException(
                            "Shared ColoringAttributes not found: USE = " +appUse+ " !");
                }
                else
                {
                    caAttr = new ColoringAttributes();
                    this.importer.setupNodeComponent(caAttr, appEx);

                    String name = caAttr.getName();
                    if (name == null && hasID)
                    {
                        name = appUse;
                        caAttr.setName(appUse);
                    }
                    if (name != null)
                        namedNodes.put(name, caAttr);
                    if (hasID)
                        this.shared.coloringAttributesCache.put(appUse, caAttr);

                    AttributeValue attr = appEx.getAttribute("Color");
                    if (attr != null)
                    {
                        // Color must hold exactly three floats, or the component is rejected with
                        // its name in the message.
                        float[] color = (float[])attr.getValue();
                        if (color == null || color.length != 3)
                        {
                            throw new XImportException(
                                "ColoringAttributes : Color can't be read ! DEF/Name = " + name + " !");
                        }
                        caAttr.setColor(color[0], color[1], color[2]);
                    }

                    attr = appEx.getAttribute("ShadeModel");
                    if (attr != null)
                    {
                        String shade = attr.getString();
                        // ShadeModel must be one of four exact constant names. Any other value
                        // throws.
                        if (shade.equals("SHADE_FLAT"))
                            caAttr.setShadeModel(ColoringAttributes.SHADE_FLAT);
                        else if (shade.equals("NICEST"))
                            caAttr.setShadeModel(ColoringAttributes.NICEST);
                        else if (shade.equals("FASTEST"))
                            caAttr.setShadeModel(ColoringAttributes.FASTEST);
                        else if (shade.equals("SHADE_GOURAUD"))
                            caAttr.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
                        else
                            throw new XImportException(
                                "ColoringAttributes : illegal ShadeModel = "+shade+
                                 " ! DEF/Name = " +name+ " !");
                    }
                }
                
                this.appearance.setColoringAttributes(caAttr);
            }

            appEx = appNode.getChild("PointAttributes");
            if (appEx != null)
            {
                appUse = appEx.getId();
                boolean hasID = (appUse != null && appUse.length() > 0) ? true : false;
                PointAttributes pointAttr = null;

                if (appEx.isUse())
                {
                    pointAttr = (PointAttributes)this.shared.pointCache.get(appUse);
                    if (pointAttr == null)
                        throw new XImportException(
                            "Shared PointAttributes not found: USE = " +appUse+ " !");
                }
                else
                {
                    pointAttr = new PointAttributes();
                    this.importer.setupNodeComponent(pointAttr, appEx);

                    String name = pointAttr.getName();
                    if (name == null && hasID)
                    {
                        name = appUse;
                        pointAttr.setName(appUse);
                    }
                    if (name != null)
                        namedNodes.put(name, pointAttr);
                    if (hasID)
                        this.shared.pointCache.put(appUse, pointAttr);
                    
                    AttributeValue attr = appEx.getAttribute("PointSize");
                    if (attr != null)
                        pointAttr.setPointSize(attr.getFloat());
                    attr = appEx.getAttribute("PointAntialiasingEnable");
                    if (attr != null)
                        pointAttr.setPointAntialiasingEnable(attr.getBoolean());
                }
                
                this.appearance.setPointAttributes(pointAttr);
            }

            appEx = appNode.getChild("PolygonAttributes");
            if (appEx != null)
            {
                appUse = appEx.getId();
                boolean hasID = (appUse != null && appUse.length() > 0) ? true : false;
                PolygonAttributes polyAttr = null;

                if (appEx.isUse())
                {
                    polyAttr = (PolygonAttributes)this.shared.polygonAttributesCache.get(appUse);
                    if (polyAttr == null)
                        throw new XImportException(
                            "Shared PolygonAttributes not found: USE = " +appUse+ " !");
                }
                else
                {
                    polyAttr = new PolygonAttributes();
                    this.importer.setupNodeComponent(polyAttr, appEx);

                    String name = polyAttr.getName();
                    if (name == null && hasID)
                    {
                        name = appUse;
                        polyAttr.setName(appUse);
                    }
                    if (name != null)
                        namedNodes.put(name, polyAttr);
                    if (hasID)
                        this.shared.polygonAttributesCache.put(appUse, polyAttr);
                    
                    AttributeValue attr = appEx.getAttribute("BackFaceNormalFlip");
                    if (attr != null)
                        polyAttr.setBackFaceNormalFlip(attr.getBoolean());

                    // Enumerated attributes name a public static int constant of
                    // PolygonAttributes, read by reflection. For example, "CULL_FRONT" becomes
                    // PolygonAttributes.CULL_FRONT. An unknown name raises NoSuchFieldException,
                    // which is wrapped in XImportException.
                    Class polyAttrClass = PolygonAttributes.class;
                    try
                    {
                        attr = appEx.getAttribute("CullFace");
                        if (attr != null)
                        {
                            Field fld = polyAttrClass.getField(attr.getString());
                            polyAttr.setCullFace(fld.getInt(null));
                        }

                        attr = appEx.getAttribute("PolygonMode");
                        if (attr != null)
                        {
                            Field fld = polyAttrClass.getField(attr.getString());
                            polyAttr.setPolygonMode(fld.getInt(null));
                        }
                    }
                    catch (NoSuchFieldException nsfex)
                    {
                        throw new XImportException(nsfex);
                    }
                    catch (IllegalAccessException iaex)
                    {
                        throw new XImportException(iaex);
                    }
                    
                    attr = appEx.getAttribute("PolygonOffset");
                    if (attr != null)
                        polyAttr.setPolygonOffset(attr.getFloat());
                    attr = appEx.getAttribute("PolygonOffsetFactor");
                    if (attr != null)
                        polyAttr.setPolygonOffsetFactor(attr.getFloat());
                }
                
                // This replaces the two-sided PolygonAttributes that the constructor installed for
                // non-solid geometry, and that setup is not merged back in.
                this.appearance.setPolygonAttributes(polyAttr);
            }

            // RenderingAttributes block. Enumerated values are resolved by reflection the same way
            // as for PolygonAttributes, and masks go through Integer.decode.
            appEx = appNode.getChild("RenderingAttributes");
            if (appEx != null)
            {
                appUse = appEx.getId();
                boolean hasID = (appUse != null && appUse.length() > 0) ? true : false;
                RenderingAttributes renAttr = null;

                if (appEx.isUse())
                {
                    renAttr = (RenderingAttributes)this.shared.renderingAttributesCache.get(appUse);
                    if (renAttr == null)
                        throw new XImportException(
                            "Shared RenderingAttributes not found: USE = " +appUse+ " !");
                }
                else
                {
                    renAttr = new RenderingAttributes();
                    this.importer.setupNodeComponent(renAttr, appEx);

                    String name = renAttr.getName();
                    if (name == null && hasID)
                    {
                        name = appUse;
                        renAttr.setName(appUse);
                    }
                    if (name != null)
                        namedNodes.put(name, renAttr);
                    if (hasID)
                        this.shared.renderingAttributesCache.put(appUse, renAttr);
        
                    AttributeValue attr = appEx.getAttribute("Visible");
                    if (attr != null)
                        renAttr.setVisible(attr.getBoolean());

                    attr = appEx.getAttribute("IgnoreVertexColors");
                    if (attr != null)
                        renAttr.setIgnoreVertexColors(attr.getBoolean());

                    attr = appEx.getAttribute("AlphaTestValue");
                    if (attr != null)
                        renAttr.setAlphaTestValue(attr.getFloat());

                    attr = appEx.getAttribute("DepthBufferEnable");
                    if (attr != null)
                        renAttr.setDepthBufferEnable(attr.getBoolean());
                    attr = appEx.getAttribute("DepthBufferWriteEnable");
                    if (attr != null)
                        renAttr.setDepthBufferWriteEnable(attr.getBoolean());

                    attr = appEx.getAttribute("RasterOpEnable");
                    if (attr != null)
                        renAttr.setRasterOpEnable(attr.getBoolean());

                    attr = appEx.getAttribute("StencilEnable");
                    if (attr != null)
                        renAttr.setStencilEnable(attr.getBoolean());
                        
                    attr = appEx.getAttribute("StencilWriteMask");
                    if (attr != null)
                    {
                        String mask = attr.getString();
                        renAttr.setStencilWriteMask(Integer.decode(mask).intValue());
                    }
                        
                    Class renAttrClass = RenderingAttributes.class;
                    try
                    {
                        attr = appEx.getAttribute("AlphaTestFunction");
                        if (attr != null)
                        {
                            Field fld = renAttrClass.getField(attr.getString());
                            renAttr.setAlphaTestFunction(fld.getInt(null));
                        }

                        attr = appEx.getAttribute("DepthTestFunction");
                        if (attr != null)
                        {
                            Field fld = renAttrClass.getField(attr.getString());
                            renAttr.setDepthTestFunction(fld.getInt(null));
                        }

                        attr = appEx.getAttribute("RasterOp");
                        if (attr != null)
                        {
                            Field fld = renAttrClass.getField(attr.getString());
                            renAttr.setRasterOp(fld.getInt(null));
                        }

                        // The stencil function is set as one triple, so it is applied even when
                        // none of its three attributes is present. The defaults then are ALWAYS,
                        // reference 0, and a mask with all 32 bits set.
                        int stencilFunction = RenderingAttributes.ALWAYS;
                        int stencilReferenceValue = 0;
                        int stencilComparisonMask = 0xffffffff;
                        attr = appEx.getAttribute("StencilTestFunction");
                        if (attr != null)
                        {
                            Field fld = renAttrClass.getField(attr.getString());
                            stencilFunction = fld.getInt(null);
                        }
                        attr = appEx.getAttribute("StencilReferenceValue");
                        if (attr != null)
                        {
                            String refVal = attr.getString();
                            stencilReferenceValue = Integer.decode(refVal).intValue();
                        }
                        attr = appEx.getAttribute("StencilComparisonMask");
                        if (attr != null)
                        {
                            String comMask = attr.getString();
                            stencilComparisonMask = Integer.decode(comMask).intValue();
                        }
                        renAttr.setStencilFunction(stencilFunction,
                            stencilReferenceValue, stencilComparisonMask);

                        // The stencil operations are likewise set together, each defaulting to
                        // STENCIL_KEEP when its attribute is absent.
                        int stencilFailOp = RenderingAttributes.STENCIL_KEEP;
                        int stencilZFailOp = RenderingAttributes.STENCIL_KEEP;
                        int stencilZPassOp = RenderingAttributes.STENCIL_KEEP;
                        attr = appEx.getAttribute("StencilFailOperation");
                        if (attr != null)
                        {
                            Field fld = renAttrClass.getField(attr.getString());
                            stencilFailOp = fld.getInt(null);
                        }
                        attr = appEx.getAttribute("StencilZFailOperation");
                        if (attr != null)
                        {
                            Field fld = renAttrClass.getField(attr.getString());
                            stencilZFailOp = fld.getInt(null);
                        }
                        attr = appEx.getAttribute("StencilZPassOperation");
                        if (attr != null)
                        {
                            Field fld = renAttrClass.getField(attr.getString());
                            stencilZPassOp = fld.getInt(null);
                        }
                        renAttr.setStencilOp(stencilFailOp, stencilZFailOp, stencilZPassOp);
                    }
                    catch (NoSuchFieldException nsfex)
                    {
                        throw new XImportException(nsfex);
                    }
                    catch (IllegalAccessException iaex)
                    {
                        throw new XImportException(iaex);
                    }
                }

                this.appearance.setRenderingAttributes(renAttr);
            }

            // These TransparencyAttributes replace any that the material or texture step
            // installed.
            appEx = appNode.getChild("TransparencyAttributes");
            if (appEx != null)
            {
                appUse = appEx.getId();
                boolean hasID = (appUse != null && appUse.length() > 0) ? true : false;
                TransparencyAttributes tranAttr = null;

                if (appEx.isUse())
                {
                    tranAttr = (TransparencyAttributes)this.shared.transparencyAttributesCache.get(appUse);
                    if (tranAttr == null)
                        throw new XImportException(
                            "Shared TransparencyAttributes not found: USE = " +appUse+ " !");
                }
                else
                {
                    tranAttr = new TransparencyAttributes();
                    this.importer.setupNodeComponent(tranAttr, appEx);

                    String name = tranAttr.getName();
                    if (name == null && hasID)
                    {
                        name = appUse;
                        tranAttr.setName(appUse);
                    }
                    if (name != null)
                        namedNodes.put(name, tranAttr);
                    if (hasID)
                        this.shared.transparencyAttributesCache.put(appUse, tranAttr);

                    AttributeValue attr = appEx.getAttribute("Transparency");
                    if (attr != null)
                        tranAttr.setTransparency(attr.getFloat());

                    // TransparencyMode and both blend functions name TransparencyAttributes
                    // constants, looked up by reflection.
                    Class tranAttrClass = TransparencyAttributes.class;
                    try
                    {
                        attr = appEx.getAttribute("TransparencyMode");
                        if (attr != null)
                        {
                            Field fld = tranAttrClass.getField(attr.getString());
                            tranAttr.setTransparencyMode(fld.getInt(null));
                        }

                        attr =  appEx.getAttribute("SrcBlendFunction");
                        if (attr != null)
                        {
                            Field fld = tranAttrClass.getField(attr.getString());
                            tranAttr.setSrcBlendFunction(fld.getInt(null));
                        }

                        attr =  appEx.getAttribute("DstBlendFunction");
                        if (attr != null)
                        {
                            Field fld = tranAttrClass.getField(attr.getString());
                            tranAttr.setDstBlendFunction(fld.getInt(null));
                        }
                    }
                    catch (NoSuchFieldException nsfex)
                    {
                        throw new XImportException(nsfex);
                    }
                    catch (IllegalAccessException iaex)
                    {
                        throw new XImportException(iaex);
                    }
                }

                this.appearance.setTransparencyAttributes(tranAttr);
            }
        }
            

        // The casts to ShaderAppearance in this section rely on isShader having chosen that class
        // in the constructor.
        if (isShader)
        {
            if (appNode != null)
            {
                // ShaderAttributeSet block. The set is shared whole by USE, or built from
                // ShaderAttributeValue and ShaderAttributeArray children.
                ElementNode shaderAttrListNode = appNode.getChild("ShaderAttributeSet");
                if (shaderAttrListNode != null)
                {
                    ShaderAttributeSet shaderAttrSet = null;
                    appUse = shaderAttrListNode.getId();
                    boolean hasID = (appUse != null && appUse.length() > 0) ? true : false;

                    if (shaderAttrListNode.isUse())
                    {
                        shaderAttrSet = (ShaderAttributeSet)this.shared.shaderAttributeSetCache.get(appUse);
                        if (shaderAttrSet == null)
                        {
                            throw new XImportException(
                                "Shared ShaderAttributeSet not found: USE = " +appUse+ " !");
                        }
                    }
                    else
                    {
                        shaderAttrSet = new ShaderAttributeSet();
                        this.importer.setupNodeComponent(shaderAttrSet, shaderAttrListNode);

                        String name = shaderAttrSet.getName();
                        if (name == null && hasID)
                        {
                            name = appUse;
                            shaderAttrSet.setName(appUse);
                        }
                        if (name != null)
                            namedNodes.put(name, shaderAttrSet);
                        if (hasID)
                            this.shared.shaderAttributeSetCache.put(appUse, shaderAttrSet);

                        // Single-value attributes come first. A USEd child is looked up in
                        // shaderAttributeCache, the cache that arrays also use, and is put into
                        // the set as it is.
                        ArrayList shaderAttrNodes = shaderAttrListNode.getChildren("ShaderAttributeValue");
                        if (shaderAttrNodes != null && shaderAttrNodes.size() > 0)
                        {
                            String attrName = null;
                            String attrType = null;
                            String shaName = null;
                            
                            Iterator attrIter = shaderAttrNodes.iterator();
                            while (attrIter.hasNext())
                            {
                                ElementNode attrNode = (ElementNode)attrIter.next();
                                
                                appUse = attrNode.getId();
                                hasID = (appUse != null && appUse.length() > 0) ? true : false;
                                if (attrNode.isUse())
                                {
                                    ShaderAttributeValue shaderAttr =
                                        (ShaderAttributeValue)this.shared.shaderAttributeCache.get(appUse);
                                    if (shaderAttr != null)
                                    {
                                        shaderAttrSet.put(shaderAttr);
                                        continue;
                                    }
                                        
                                    throw new XImportException(
                                        "Shared ShaderAttributeValue not found: USE = " +appUse+ " !");
                                }
                                
                                shaName = null;
                                AttributeValue attr = attrNode.getAttribute("Name");
                                if (attr != null)
                                    shaName = attr.getString();
                                // A name from metadata takes precedence, then the ID. The chosen
                                // name appears in error messages and is set on the value after
                                // configuration.
                                if (shaName == null && hasID)
                                    shaName = appUse;
                                
                                attr = attrNode.getAttribute("AttrName");
                                if (attr != null)
                                    attrName = attr.getString();
                                else
                                    throw new XImportException(
                                        "ShaderAttributeValue : No AttrName ! DEF/Name = " +shaName+ " !");
                                
                                attr = attrNode.getAttribute("AttrType");
                                if (attr != null)
                                    attrType = attr.getString();
                                else
                                    throw new XImportException(
                                        "ShaderAttributeValue : No AttrType ! DEF/Name = " +shaName+ " !");
                                        
                                Object attrVal = null;
                                attr = attrNode.getAttribute("AttrValue");
                                if (attr != null)
                                {
                                    attrVal = attr.getValue();
                                    // A float array with type "Float" keeps only its first
                                    // element. Any other type names a javax.vecmath class with a
                                    // float[] constructor. For example, "Color3f" with values
                                    // 1,0,0 builds a red Color3f.
                                    if (attrVal instanceof float[])
                                    {
                                        float[] col = (float[])attrVal;
                                        if (attrType.equals("Float"))
                                            attrVal = new Float(col[0]);
                                        else
                                        {
                                            try
                                            {
                                                Class clazz = 
                                                    Class.forName("javax.vecmath."+attrType);
                                                Constructor constructor =
                                                    clazz.getConstructor(col.getClass());
                                                attrVal = constructor.newInstance(
                                                    new Object[] { col });
                                            }
                                            catch (ClassNotFoundException cnfex)
                                            {
                                                throw new XImportException(
                                                    "\nShaderAttributeValue DEF/Name = "+shaName+ " !", cnfex);
                                            }
                                            catch (NoSuchMethodException nsmex)
                                            {
                                                throw new XImportException(
                                                    "\nShaderAttributeValue DEF/Name = "+shaName+ " !", nsmex);
                                            }
                                            catch (IllegalAccessException iaex)
                                            {
                                                throw new XImportException(
                                                    "\nShaderAttributeValue DEF/Name = "+shaName+ " !", iaex);
                                            }
                                            catch (IllegalArgumentException iaex){
                                                throw new XImportException(
                                                    "\nShaderAttributeValue DEF/Name = "+shaName+ " !", iaex);
                                            }
                                            catch (InstantiationException iex){
                                                throw new XImportException(
                                                    "\nShaderAttributeValue DEF/Name = "+shaName+ " !", iex);
                                            }
                                            catch (InvocationTargetException itex){
                                                throw new XImportException(
                                                    "\nShaderAttributeValue DEF/Name = "+shaName+ " !", itex);
                                            }
                                        }
                                    }
                                    else if (attrVal instanceof int[])
                                    {
                                        // Integer arrays work the same way. "Integer" keeps the
                                        // first element, and other types such as "Point3i" are
                                        // built through an int[] constructor.
                                        int[] col = (int[])attrVal;
                                        if (attrType.equals("Integer"))
                                            attrVal = new Integer(col[0]);
                                        else
                                        {
                                            try
                                            {
                                                Class clazz = 
                                                    Class.forName("javax.vecmath."+attrType);
                                                Constructor constructor = 
                                                    clazz.getConstructor(col.getClass());
                                                attrVal = constructor.newInstance(
                                                    new Object[] { col });
                                            }
                                            catch (Exception ex){
                                                throw new XImportException(
                                                    "\nShaderAttributeValue DEF/Name = "+shaName+ " !", ex);
                                            }
                                        }
                                    }
                                    else
                                        throw new XImportException(
                                            "ShaderAttributeValue : AttrValue is illegal ! DEF/Name = " +shaName+ " !");
                                }
                                else
                                    throw new XImportException(
                                        "ShaderAttributeValue : No AttrValue ! DEF/Name = " +shaName+ " !");

                                // setupNodeComponent runs before the name is set, so the resolved
                                // name replaces any name it assigned.
                                ShaderAttributeValue shaderAttr =
                                    new ShaderAttributeValue(attrName, attrVal);
                                this.importer.setupNodeComponent(shaderAttr, attrNode);
                                
                                if (shaName != null)
                                {
                                    shaderAttr.setName(shaName);
                                    namedNodes.put(shaName, shaderAttr);
                                }
                                if (hasID)
                                    this.shared.shaderAttributeCache.put(appUse, shaderAttr);
                                
                                shaderAttrSet.put(shaderAttr);
                            }
                        }

                        // Array attributes follow the same USE, name and type rules, but each flat
                        // value list is cut into one object per element.
                        shaderAttrNodes = shaderAttrListNode.getChildren("ShaderAttributeArray");
                        if (shaderAttrNodes != null && shaderAttrNodes.size() > 0)
                        {
                            String attrName = null;
                            String attrType = null;
                            String shaName = null;
                            
                            Iterator attrIter = shaderAttrNodes.iterator();
                            while (attrIter.hasNext())
                            {
                                ElementNode attrNode = (ElementNode)attrIter.next();
                                
                                appUse = attrNode.getId();
                                hasID = (appUse != null && appUse.length() > 0) ? true : false;
                                if (attrNode.isUse())
                                {
                                    ShaderAttributeArray shaderAttr =
                                        (ShaderAttributeArray)this.shared.shaderAttributeCache.get(appUse);
                                    if (shaderAttr != null)
                                    {
                                        shaderAttrSet.put(shaderAttr);
                                        continue;
                                    }
                                        
                                    throw new XImportException(
                                        "Shared ShaderAttributeArray not found: USE = " +appUse+ " !");
                                }
                                
                                shaName = null;
                                AttributeValue attr = attrNode.getAttribute("Name");
                                if (attr != null)
                                    shaName = attr.getString();
                                if (shaName == null && hasID)
                                    shaName = appUse;

                                attr = attrNode.getAttribute("AttrName");
                                if (attr != null)
                                    attrName = attr.getString();
                                else
                                    throw new XImportException(
                                        "ShaderAttributeArray : No AttrName ! DEF/Name = " +shaName+ " !");
                                
                                attr = attrNode.getAttribute("AttrType");
                                if (attr != null)
                                    attrType = attr.getString();
                                else
                                    throw new XImportException(
                                        "ShaderAttributeArray : No AttrType ! DEF/Name = " +shaName+ " !");
                                        
                                Object attrVal = null;
                                attr = attrNode.getAttribute("AttrValue");
                                if (attr != null)
                                {
                                    attrVal = attr.getValue();
                                    if (attrVal instanceof float[])
                                    {
                                        float[] col = (float[])attrVal;
                                        int colSize = col.length;
                                        // "Float" boxes each value, so four floats give a Float
                                        // array of length 4.
                                        if (attrType.equals("Float"))
                                        {
                                            Float[] fArray = new Float[colSize];
                                            for (int i = 0; i < colSize; i++)
                                                fArray[i] = new Float(col[i]);
                                            attrVal = fArray;
                                        }
                                        else if (attrType.equals("Matrix3f"))
                                        {
                                            // Matrix3f arrays use groups of 9 values in row-major
                                            // order. For example, 18 values give two matrices, and
                                            // matrix i takes element (r, c) from position 9i + 3r
                                            // + c.
                                            if (colSize%9 != 0)
                                                throw new XImportException(
                                                    "ShaderAttributeArray : AttrValue Matrix3f.length%9 != 0 ! DEF/Name = " +shaName+ " !");

                                            int listCt = colSize / 9;
                                            Matrix3f[] m3fArray = new Matrix3f[listCt];
                                            int comp = 0;
                                            for (int i = 0; i < listCt; i++)
                                            {
                                                m3fArray[i] = new Matrix3f();
                                                for (int r = 0; r < 3; r++)
                                                    for (int c = 0; c < 3; c++)
                                                        m3fArray[i].setElement(r, c, col[comp++]);
                                            }
                                            attrVal = m3fArray;
                                        }
                                        else if (attrType.equals("Matrix4f"))
                                        {
                                            // Matrix4f arrays use groups of 16 in the same
                                            // row-major layout. For example, 32 values give two
                                            // matrices.
                                            if (colSize%16 != 0)
                                                throw new XImportException(
                                                    "ShaderAttributeArray : AttrValue Matrix4f.length%16 != 0 ! DEF/Name = " +shaName+ " !");

                                            int listCt = colSize / 16;
                                            Matrix4f[] m4fArray = new Matrix4f[listCt];
                                            int comp = 0;
                                            for (int i = 0; i < listCt; i++)
                                            {
                                                m4fArray[i] = new Matrix4f();
                                                for (int r = 0; r < 4; r++)
                                                    for (int c = 0; c < 4; c++)
                                                        m4fArray[i].setElement(r, c, col[comp++]);
                                            }
                                            attrVal = m4fArray;
                                        }
                                        else
                                        {
                                            // The tuple size comes from the first digit found
                                            // after the first character, with 3 checked before 4
                                            // and 2. So "Point3f" gives 3, "Color4f" gives 4 and
                                            // "TexCoord2f" gives 2, and 12 values of "Point3f"
                                            // make four points.
                                            int unit = 0;
                                            if (attrType.indexOf("3") > 0)
                                                unit = 3;
                                            else if (attrType.indexOf("4") > 0)
                                                unit = 4;
                                            else if (attrType.indexOf("2") > 0)
                                                unit = 2;
                                            else
                                                throw new XImportException(
                                                    "ShaderAttributeArray : AttrValue illegal tuple-f ! DEF/Name = " +shaName+ " !");
                                                        
                                            if (colSize%unit != 0)
                                                throw new XImportException(
                                                    "ShaderAttributeArray : AttrValue Tuplef.length%dim != 0 ! DEF/Name = " +shaName+ " !");
                                            
                                            try
                                            {
                                                Class clazz = 
                                                    Class.forName("javax.vecmath."+attrType);
                                                Constructor constructor = 
                                                    clazz.getConstructor(col.getClass());

                                                // Array.newInstance creates an array of the actual
                                                // vecmath class, so its element type matches the
                                                // attribute type.
                                                int listCt = colSize/unit;
                                                Object[] objArray = 
                                                    (Object[])Array.newInstance(clazz, listCt);
                                                int comp = 0;
                                                float[] fCols = new float[unit];
                                                for (int i = 0; i < listCt; i++)
                                                {
                                                    for (int c = 0; c < unit; c++)
                                                        fCols[c] = col[comp++];
                                                    objArray[i] = constructor.newInstance(
                                                        new Object[] { fCols });
                                                }
                                                attrVal = objArray;
                                            }
                                            catch (Exception ex){
                                                throw new XImportException(
                                                    "\nShaderAttributeArray DEF/Name = "+shaName+ " !", ex);
                                            }
                                        }
                                    }
                                    else if (attrVal instanceof int[])
                                    {
                                        int[] col = (int[])attrVal;
                                        int colSize = col.length;
                                        if (attrType.equals("Integer"))
                                        {
                                            Integer[] iArray = new Integer[colSize];
                                            for (int i = 0; i < colSize; i++)
                                                iArray[i] = new Integer(col[i]);
                                            attrVal = iArray;
                                        }
                                        else
                                        {
                                            // Integer tuples are cut the same way. For example, 8
                                            // values of "Tuple4i" make two elements.
                                            int unit = 3;
                                            if (attrType.indexOf("3") > 0)
                                                unit = 3;
                                            else if (attrType.indexOf("4") > 0)
                                                unit = 4;
                                            else if (attrType.indexOf("2") > 0)
                                                unit = 2;
                                            else
                                                throw new XImportException(
                                                    "ShaderAttributeArray : AttrValue illegal tuple-i ! DEF/Name = " +shaName+ " !");
                                                                                
                                            if (colSize%unit != 0)
                                                throw new XImportException(
                                                    "ShaderAttributeArray : AttrValue Tuplei.length%dim != 0 ! DEF/Name = " +shaName+ " !");

                                            try
                                            {
                                                Class clazz = 
                                                    Class.forName("javax.vecmath."+attrType);
                                                Constructor constructor = 
                                                    clazz.getConstructor(col.getClass());

                                                int listCt = colSize/unit;
                                                Object[] objArray = 
                                                    (Object[])Array.newInstance(clazz, listCt);
                                                int comp = 0;
                                                int[] iCols = new int[unit];
                                                for (int i = 0; i < listCt; i++)
                                                {
                                                    for (int c = 0; c < unit; c++)
                                                        iCols[c] = col[comp++];
                                                    objArray[i] = constructor.newInstance(
                                                        new Object[] { iCols });
                                                }
                                                attrVal = objArray;
                                            }
                                            catch (Exception ex){
                                                throw new XImportException(
                                                    "\nShaderAttributeArray DEF/Name = "+shaName+ " !", ex);
                                            }
                                        }
                                    }
                                    else
                                        throw new XImportException(
                                            "ShaderAttributeArray : AttrValue is illegal ! DEF/Name = " +shaName+ " !");
                                }
                                else
                                    throw new XImportException(
                                        "ShaderAttributeArray : No AttrValue ! DEF/Name = " +shaName+ " !");

                                // The value list must be an Object array at this point. Each
                                // branch above produces one, and any other case has already
                                // thrown.
                                ShaderAttributeArray shaderAttr =
                                    new ShaderAttributeArray(attrName, (Object[])attrVal);
                                this.importer.setupNodeComponent(shaderAttr, attrNode);

                                if (shaName != null)
                                {
                                    shaderAttr.setName(shaName);
                                    namedNodes.put(shaName, shaderAttr);
                                }
                                if (hasID)
                                    this.shared.shaderAttributeCache.put(appUse, shaderAttr);

                                shaderAttrSet.put(shaderAttr);
                            }
                        }
                    }

                    ((ShaderAppearance)this.appearance).setShaderAttributeSet(shaderAttrSet);
                }

                // ShaderProgram block. It is shared by USE, or built from a program type,
                // SourceCodeShader children and the optional attribute name lists.
                ElementNode shaderProgramNode = appNode.getChild("ShaderProgram");
                if (shaderProgramNode != null)
                {
                    ShaderProgram shaderProg = null;
                    appUse = shaderProgramNode.getId();
                    boolean hasID = (appUse != null && appUse.length() > 0) ? true : false;

                    if (shaderProgramNode.isUse())
                    {
                        shaderProg =
                            (ShaderProgram)this.shared.shaderProgramCache.get(appUse);
                        if (shaderProg == null)
                        {
                            throw new XImportException(
                                "Shared ShaderProgram not found: USE = " +appUse+ " !");
                        }
                    }
                    else
                    {
                        String name = null;
                        AttributeValue attr = shaderProgramNode.getAttribute("Name");
                        if (attr != null)
                            name = attr.getString();
                        if (name == null && hasID)
                            name = appUse;

                        String progType = null;
                        attr = shaderProgramNode.getAttribute("ShaderProgramType");
                        if (attr != null)
                            progType = attr.getString();
                        else
                            throw new XImportException(
                                "ShaderProgram : No ShaderProgramType ! DEF/Name = " +name+ " !");
                        
                        // Only the GLSL and Cg program classes are known. Any other
                        // ShaderProgramType throws before the program is cached.
                        if (progType.equals("GLSLShaderProgram"))
                            shaderProg = new GLSLShaderProgram();
                        else if (progType.equals("CgShaderProgram"))
                            shaderProg = new CgShaderProgram();
                        else
                            throw new XImportException(
                                "ShaderProgram : Neither GLSLShaderProgram nor CgShaderProgram ! DEF/Name = " +name+ " !");
                        
                        this.importer.setupNodeComponent(shaderProg, shaderProgramNode);
                        
                        if (name != null)
                        {
                            shaderProg.setName(name);
                            namedNodes.put(name, shaderProg);
                        }
                        // The program is cached before its shaders are attached. A failure while
                        // loading a shader therefore aborts the import with the half-built program
                        // already stored under its ID.
                        if (hasID)
                            this.shared.shaderProgramCache.put(appUse, shaderProg);

                        // At least one SourceCodeShader child is required. Each is USEd from
                        // sourceCodeShaderCache or built from language, type and source.
                        ArrayList shaderNodes = shaderProgramNode.getChildren("SourceCodeShader");
                        if (shaderNodes != null && shaderNodes.size() > 0)
                        {
                            ArrayList shaderList = new ArrayList(shaderNodes.size());

                            int shaderType = 0;
                            int langType = 0;
                            String sourceCode = null;
                            String shaNameCp = null;
                            
                            Iterator shaderIter = shaderNodes.iterator();
                            while (shaderIter.hasNext())
                            {
                                ElementNode shaderNode = (ElementNode)shaderIter.next();

                                appUse = shaderNode.getId();
                                hasID = (appUse != null && appUse.length() > 0) ? true : false;

                                if (shaderNode.isUse())
                                {
                                    SourceCodeShader shaderCode =
                                        (SourceCodeShader)this.shared.sourceCodeShaderCache.get(appUse);
                                    if (shaderCode != null)
                                    {
                                        shaderList.add(shaderCode);
                                        continue;
                                    }
                                    throw new XImportException(
                                        "Shared SourceCodeShader not found: USE = " +appUse+ " !");
                                }

                                shaNameCp = null;
                                attr = shaderNode.getAttribute("Name");
                                if (attr != null)
                                    shaNameCp = attr.getString();
                                if (shaNameCp == null && hasID)
                                    shaNameCp = appUse;

                                // ShadingLanguage and ShaderType are both required and must match
                                // their constant names exactly.
                                attr = shaderNode.getAttribute("ShadingLanguage");
                                if (attr != null)
                                {
                                    String lang = attr.getString();
                                    if (lang.equals("SHADING_LANGUAGE_GLSL"))
                                        langType = SourceCodeShader.SHADING_LANGUAGE_GLSL;
                                    else if (lang.equals("SHADING_LANGUAGE_CG"))
                                        langType = SourceCodeShader.SHADING_LANGUAGE_CG;
                                    else
                                        throw new XImportException(
                                            "SourceCodeShader : Neither SHADING_LANGUAGE_GLSL nor SHADING_LANGUAGE_CG !"
                                                +" \nDEF/Name = " +shaNameCp+ " !");
                                }
                                else
                                        throw new XImportException(
                                            "SourceCodeShader : No ShadingLanguage ! DEF/Name = " +shaNameCp+ " !");

                                attr = shaderNode.getAttribute("ShaderType");
                                if (attr != null)
                                {
                                    String shaderTyp = attr.getString();
                                    if (shaderTyp.equals("SHADER_TYPE_FRAGMENT"))
                                        shaderType = SourceCodeShader.SHADER_TYPE_FRAGMENT;
                                    else if (shaderTyp.equals("SHADER_TYPE_VERTEX"))
                                        shaderType = SourceCodeShader.SHADER_TYPE_VERTEX;
                                    else
                                        throw new XImportException(
                                            "SourceCodeShader : Neither SHADER_TYPE_FRAGMENT nor SHADER_TYPE_VERTEX !"
                                                +" \nDEF/Name = " +shaNameCp+ " !");
                                }
                                else
                                    throw new XImportException(
                                        "SourceCodeShader : No ShaderType ! DEF/Name = " +shaNameCp+ " !");

                                attr = shaderNode.getAttribute("ShaderSource");
                                boolean shaSourOK = false;
                                if (attr != null)
                                {
                                    String source = attr.getString();
                                    // resolveUrls returns candidate URLs for the source attribute.
                                    // They are tried in order, and the first one that reads
                                    // completely supplies the code.
                                    ArrayList urls = this.importer.resolveUrls(
                                        source, "SourceCodeShader", shaNameCp, false);
                                
                                    URL url = null;
                                    InputStream is = null;
                                    InputStreamReader isr = null;

                                    Iterator urlIter = urls.iterator();
                                    while (urlIter.hasNext())
                                    {
                                        url = (URL)urlIter.next();
                                        try
                                        {
                                            is = url.openStream();
                                            isr = new InputStreamReader(is);
                                            
                                            char[] buf = new char[8 * 1024];
                                            StringBuffer sb = new StringBuffer();
                                            int len = 0;
                                            // The text is read in chunks of 8192 characters until
                                            // read returns -1. InputStreamReader is created
                                            // without a charset, so the platform default decodes
                                            // the source.
                                            while ((len = isr.read(buf, 0, buf.length)) > 0)
                                                sb.append(buf, 0, len);

                                            sourceCode = sb.toString();
                                            shaSourOK = true;
                                            break;
                                        }
                                        catch (IOException ioex) { }
                                        finally
                                        {
                                            // Closing the stream also releases the reader on it.
                                            try
                                            {
                                                if (is != null)
                                                    is.close();
                                            }
                                            catch (IOException ioex) { }
                                        }
                                    }
                                    
                                    if (shaSourOK == false)
                                        throw new XImportException(
                                            "SourceCodeShader: Can't be imported !  DEF/Name = " +shaNameCp+ " !");
                                }
                                else
                                    throw new XImportException(
                                        "SourceCodeShader : No ShaderSource ! DEF/Name = " +shaNameCp+ " !");
                                
                                SourceCodeShader shaderCode =
                                    new SourceCodeShader(langType, shaderType, sourceCode);

                                this.importer.setupNodeComponent(shaderCode, shaderNode);
                                
                                if (shaNameCp != null)
                                {
                                    shaderCode.setName(shaNameCp);
                                    namedNodes.put(shaNameCp, shaderCode);
                                }
                                if (hasID)
                                    this.shared.sourceCodeShaderCache.put(appUse, shaderCode);

                                shaderList.add(shaderCode);
                            }

                            // Shaders are attached in document order, USEd ones included.
                            int shaderCount = shaderList.size();
                            if (shaderCount > 0)
                            {
                                Shader[] shaders = new Shader[shaderCount];
                                for (int i = 0; i < shaderCount; i++)
                                    shaders[i] = (Shader)shaderList.get(i);
                                shaderProg.setShaders(shaders);
                            }
                        }
                        else
                            throw new XImportException(
                                "ShaderProgram : No SourceCodeShader ! DEF/Name = " +name+ " !");
                        
                        // Both name lists are optional and are set only when non-empty.
                        attr = shaderProgramNode.getAttribute("ShaderAttrNames");
                        String[] attNames = null;
                        if (attr != null)
                        {
                            attNames = (String[])attr.getValue();
                            if (attNames != null && attNames.length > 0)
                                shaderProg.setShaderAttrNames(attNames);
                        }

                        attr = shaderProgramNode.getAttribute("VertexAttrNames");
                        if (attr != null)
                        {
                            attNames = (String[])attr.getValue();
                            if (attNames != null && attNames.length > 0)
                                shaderProg.setVertexAttrNames(attNames);
                        }
                    }

                    ((ShaderAppearance)this.appearance).setShaderProgram(shaderProg);
                }
            }


        }
    }


    /**
     * Returns the base appearance. Before the first resolveAppearance call it has no texture
     * coordinate generation and, in the multi-texture case, no unit states.
     */
    final Appearance getAppearance()
    {
        return this.appearance;
    }
    

    /**
     * True when a MultiTexture element was parsed. resolveAppearance then returns null for
     * geometries that need no appearance of their own.
     */
    final boolean hasMultiTexture()
    {
        return this.multiTexture;
    }
    

    /**
     * Releases the builder's references once it is done. The unit lists are emptied in place
     * rather than dropped, and the builder must not be used afterwards, since its appearance and
     * importer are null.
     */
    final void clear()
    {
        this.importer = null;
        this.shared = null;
        if (this.namedNodes != null)
            this.namedNodes = null;
        this.appearance = null;
        if (this.unitTextures != null)
            this.unitTextures.clear();
        if (this.unitAttributes != null)
            this.unitAttributes.clear();
        this.textureUnitStates = null;
        this.sharedUnit = null;
    }
    

    /**
     * Accepts exactly the three texture tags this builder can create. It is used to skip metadata
     * and other children when scanning for textures.
     */
    private static boolean isTextureElement(Element element)
    {
        String tagName = element.getTagName();
        boolean isTexture = false;
        if (tagName.equals("ImageTexture"))
            isTexture = true;
        else if (tagName.equals("ComposedCubeMapTexture"))
            isTexture = true;
        else if (tagName.equals("ComposedTexture3D"))
            isTexture = true;
        return isTexture;
    }


    /**
     * Returns a cached Texture for USE, or builds one by tag. Metadata supplies the format and
     * border width up front and per-texture overrides afterwards. The result is registered by name
     * and cached by DEF. Cube-map faces and 3D slices come back through here recursively.
     */
    private Texture createTexture(Element texElement)
    {
        String texUse = texElement.getAttribute("USE");
        if (texUse != null && texUse.length() > 0)
        {
            Texture tex = (Texture)this.shared.textureCache.get(texUse);
            if (tex != null)
                return tex;
            throw new XImportException(
                "Shared Texture not found: = " +texElement.getTagName()+ " USE = " +texUse+ " !");
        }

        ElementNode texNode = null;
        if (this.importer.j3dExtensions)
            texNode = this.importer.findMetadataSet(texElement.getChildNodes());

        Class texClass = Texture.class;
        // Integer.MIN_VALUE marks "not given by metadata", and the tag-specific builders then
        // derive the format and border width themselves.
        int texFormat = Integer.MIN_VALUE;
        int boundaryWidth = Integer.MIN_VALUE;
        if (texNode != null)
        {
            try
            {
                AttributeValue attr = texNode.getAttribute("TextureFormat");
                if (attr != null)
                {
                    // TextureFormat names a public static int constant of Texture. For example,
                    // "RGBA" becomes Texture.RGBA.
                    Field fld = texClass.getField(attr.getString());
                    texFormat = fld.getInt(null);
                }
            }
            catch (NoSuchFieldException nsfex)
            {
                throw new XImportException(nsfex);
            }
            catch (IllegalAccessException iaex)
            {
                throw new XImportException(iaex);
            }

            AttributeValue attr = texNode.getAttribute("BoundaryWidth");
            if (attr != null)
                boundaryWidth = attr.getInt();
        }

        String name = null;
        String tagName = texElement.getTagName();
        String defName = texElement.getAttribute("DEF");
        if (defName == null || defName.length() <= 0)
            defName = "";

        Texture tex = null;
        if (tagName.equals("ImageTexture"))
            tex = createTexture2D(texElement, texNode, texFormat, boundaryWidth, defName);
        else if (tagName.equals("ComposedCubeMapTexture"))
            tex = createTextureCubeMap(texElement, texNode, texFormat, boundaryWidth, defName);
        else if (tagName.equals("ComposedTexture3D"))
            tex = createTexture3D(texElement, texNode, texFormat, boundaryWidth, defName);
        else
            throw new XImportException(
                "Texture node isn't supported: " +tagName+ " !!");

        // A builder returns null when it found no image, for example when there is no url. A
        // texture is never created without an image.
        if (tex == null)
            throw new XImportException(
                tagName+ "couldn't be created ! DEF = " +defName+ " !!");

        if (texNode != null)
        {
            this.importer.setupNodeComponent(tex, texNode);

            // The error suffix names whichever identifier the texture has, so a failing override
            // can be traced in the file.
            String errInfo = "DEF/Name = na !!";
            name = tex.getName();
            if (name != null)
                errInfo = "Name = " +name+ " !!";
            else if (defName.length() > 0)
            {
                name = defName;
                tex.setName(name);
                errInfo = "DEF = " +name+ " !!";
            }

            AttributeValue attr = texNode.getAttribute("Enable");
            if (attr != null)
                tex.setEnable(attr.getBoolean());

            attr = texNode.getAttribute("BoundaryColor");
            if (attr != null)
            {
                float[] color = (float[])attr.getValue();
                if (color == null || color.length != 4)
                    throw new XImportException(
                        tagName+ " Extension : BoundaryColor couldn't be created ! " +errInfo);
                tex.setBoundaryColor(color[0], color[1], color[2], color[3]);
            }

            attr = texNode.getAttribute("MaximumLevel");
            if (attr != null)
                tex.setMaximumLevel(attr.getInt());

            attr = texNode.getAttribute("BaseLevel");
            if (attr != null)
                tex.setBaseLevel(attr.getInt());

            attr = texNode.getAttribute("MaximumLOD");
            if (attr != null)
                tex.setMaximumLOD(attr.getFloat());

            attr = texNode.getAttribute("MinimumLOD");
            if (attr != null)
                tex.setMinimumLOD(attr.getFloat());

            attr = texNode.getAttribute("LodOffset");
            if (attr != null)
            {
                float[] lod = (float[])attr.getValue();
                if (lod == null || lod.length != 3)
                    throw new XImportException(
                        tagName+ " Extension : LodOffset lod = null or lod.length != 3 ! " +errInfo);
                tex.setLodOffset(lod[0], lod[1], lod[2]);
            }

            attr = texNode.getAttribute("Filter4Func");
            if (attr != null)
            {
                float[] fil4 = (float[])attr.getValue();
                // Filter4Func needs more than three weights. Three or fewer throws before Texture
                // sees them.
                if (fil4 == null || fil4.length <= 3)
                    throw new XImportException(
                        tagName+ " Extension : Filter4Func fil4 = null or fil4.length <= 3 ! " +errInfo);
                tex.setFilter4Func(fil4);
            }

            // The two sharpen arrays start empty. If either attribute appears, both must end up
            // with the same non-zero length. For example, only SharpenTextureFuncLOD with 3 values
            // leaves 3 against 0 and throws.
            float[] shLOD = new float[0];
            float[] shPTS = new float[0];
            boolean hasSharpen = false;
            attr = texNode.getAttribute("SharpenTextureFuncLOD");
            if (attr != null)
            {
                float[] values = (float[])attr.getValue();
                if (values != null && values.length > 0)
                    shLOD = values;
                hasSharpen = true;
            }
            attr = texNode.getAttribute("SharpenTextureFuncPTS");
            if (attr != null)
            {
                float[] values = (float[])attr.getValue();
                if (values != null && values.length > 0)
                    shPTS = values;
                hasSharpen = true;
            }
            if (hasSharpen)
            {
                if (shLOD.length != shPTS.length || shPTS.length <= 0)
                    throw new XImportException(
                        tagName+ " Extension : SharpenTextureFunc shLOD.length != shPTS.length or shPTS.length = 0 ! "
                            +errInfo);
                tex.setSharpenTextureFunc(shLOD, shPTS);
            }

            attr = texNode.getAttribute("AnisotropicFilterDegree");
            if (attr != null)
                tex.setAnisotropicFilterDegree(attr.getFloat());

            // All filter and boundary mode names are Texture constants resolved by reflection. One
            // unknown name aborts the remaining overrides with XImportException.
            try
            {
                attr = texNode.getAttribute("AnisotropicFilterMode");
                if (attr != null)
                    tex.setAnisotropicFilterMode(texClass.getField(attr.getString()).getInt(null));

                attr = texNode.getAttribute("MinFilter");
                if (attr != null)
                    tex.setMinFilter(texClass.getField(attr.getString()).getInt(null));

                attr = texNode.getAttribute("MagFilter");
                if (attr != null)
                    tex.setMagFilter(texClass.getField(attr.getString()).getInt(null));

                attr = texNode.getAttribute("BoundaryModeS");
                if (attr != null)
                    tex.setBoundaryModeS(texClass.getField(attr.getString()).getInt(null));

                attr = texNode.getAttribute("BoundaryModeT");
                if (attr != null)
                    tex.setBoundaryModeT(texClass.getField(attr.getString()).getInt(null));

                // BoundaryModeR exists only on Texture3D, so it is read only for the 3D tag.
                if (tagName.equals("ComposedTexture3D"))
                {
                    attr = texNode.getAttribute("BoundaryModeR");
                    if (attr != null)
                    {
                        Field fld = texClass.getField(attr.getString());
                        ((Texture3D)tex).setBoundaryModeR(fld.getInt(null));
                    }
                }
            }
            catch (NoSuchFieldException nsfex)
            {
                throw new XImportException(nsfex);
            }
            catch (IllegalAccessException iaex)
            {
                throw new XImportException(iaex);
            }
        }

        // Without metadata the DEF becomes the name. The texture is then registered and, if it has
        // a DEF, cached for USE.
        if (name == null && defName.length() > 0)
        {
            name = defName;
            tex.setName(name);
        }
        if (name != null)
            this.namedNodes.put(name, tex);
        if (defName.length() > 0)
            this.shared.textureCache.put(defName, tex);

        return tex;
    }


    /**
     * Builds a Texture2D from the url field or an ImageComponent metadata node, with optional
     * mipmap levels. Sampling settings come from TextureProperties when present, otherwise from
     * repeatS and repeatT. Returns null when no image source is given.
     */
    private Texture2D createTexture2D(Element texElement, ElementNode texNode,
                                      int texFormat, int boundaryWidth, String defName)
    {
        Texture2D texProps = null;
        // getElementsByTagName searches all descendants, and only the first TextureProperties
        // found is used.
        NodeList propList = texElement.getElementsByTagName("TextureProperties");
        if (propList != null && propList.getLength() > 0)
        {
            Element propElement = (Element)propList.item(0);
            String propUse = propElement.getAttribute("USE");
            if (propUse != null && propUse.length() > 0)
            {
                texProps = (Texture2D)this.shared.texturePropertiesCache.get(propUse);
                if (texProps == null)
                    throw new XImportException(
                        "Shared TextureProperties not found: USE = " +propUse+ " !");
            }
            else
            {
                String propDef = propElement.getAttribute("DEF");
                if (propDef == null || propDef.length() <= 0)
                    propDef = "";

                int borderWidth = 0;
                String border = propElement.getAttribute("borderWidth");
                if (border != null && border.length() > 0)
                    borderWidth = Integer.valueOf(border).intValue();

                // A Texture2D serves only as a holder for the parsed properties so they can be
                // cached and USEd. Its size and RGB format are never copied to the real texture,
                // only its border width, filters, modes, color and anisotropy.
                texProps = new Texture2D(Texture.BASE_LEVEL, Texture.RGB, 10, 10, borderWidth);

                String anis = propElement.getAttribute("anisotropicDegree");
                if (anis != null && anis.length() > 0)
                {
                    texProps.setAnisotropicFilterDegree(Float.valueOf(anis).floatValue());
                    texProps.setAnisotropicFilterMode(Texture.ANISOTROPIC_SINGLE_VALUE);
                }

                String borderCol = propElement.getAttribute("borderColor");
                if (borderCol != null && borderCol.length() > 0)
                {
                    float[] col = this.parser.parseFloatArray(borderCol);
                    if (col == null || col.length != 4)
                        throw new XImportException(
                            "TextureProperties: borderColor col == null || col.length != 4 ! DEF = " +propDef+ " !");
                    texProps.setBoundaryColor(col[0], col[1], col[2], col[3]);
                }

                // Both boundary modes start at WRAP, so an absent field means repeat.
                texProps.setBoundaryModeS(Texture.WRAP);
                texProps.setBoundaryModeT(Texture.WRAP);

                String modeS = propElement.getAttribute("boundaryModeS");
                if (modeS != null && modeS.length() > 0)
                {
                    // Each scene value maps to a Texture boundary constant. MIRRORED_REPEAT maps
                    // to CLAMP_TO_EDGE, and any unlisted value throws.
                    if (modeS.equalsIgnoreCase("CLAMP"))
                        texProps.setBoundaryModeS(Texture.CLAMP);
                    else if (modeS.equalsIgnoreCase("REPEAT"))
                        texProps.setBoundaryModeS(Texture.WRAP);
                    else if (modeS.equalsIgnoreCase("CLAMP_TO_EDGE"))
                        texProps.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
                    else if (modeS.equalsIgnoreCase("CLAMP_TO_BOUNDARY"))
                        texProps.setBoundaryModeS(Texture.CLAMP_TO_BOUNDARY);
                    else if (modeS.equalsIgnoreCase("MIRRORED_REPEAT"))
                        texProps.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
                    else
                        throw new XImportException(
                            "TextureProperties: boundaryModeS = "
                                +modeS+ "! DEF = " +propDef+ " !");
                }

                String modeT = propElement.getAttribute("boundaryModeT");
                if (modeT != null && modeT.length() > 0)
                {
                    if (modeT.equalsIgnoreCase("CLAMP"))
                        texProps.setBoundaryModeT(Texture.CLAMP);
                    else if (modeT.equalsIgnoreCase("REPEAT"))
                        texProps.setBoundaryModeT(Texture.WRAP);
                    else if (modeT.equalsIgnoreCase("CLAMP_TO_EDGE"))
                        texProps.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
                    else if (modeT.equalsIgnoreCase("CLAMP_TO_BOUNDARY"))
                        texProps.setBoundaryModeT(Texture.CLAMP_TO_BOUNDARY);
                    else if (modeT.equalsIgnoreCase("MIRRORED_REPEAT"))
                        texProps.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
                    else
                        throw new XImportException(
                            "TextureProperties: boundaryModeT = "
                                +modeT+ "! DEF = " +propDef+ " !");
                }

                // Both filters start at BASE_LEVEL_POINT. Names with MIPMAP select MULTI_LEVEL
                // filters whatever the mipmap mode of the real texture.
                texProps.setMagFilter(Texture.BASE_LEVEL_POINT);
                texProps.setMinFilter(Texture.BASE_LEVEL_POINT);

                String magF = propElement.getAttribute("magnificationFilter");
                if (magF != null && magF.length() > 0)
                {
                    if (magF.equalsIgnoreCase("AVG_PIXEL"))
                        texProps.setMagFilter(Texture.BASE_LEVEL_LINEAR);
                    else if (magF.equalsIgnoreCase("DEFAULT"))
                        texProps.setMagFilter(Texture.BASE_LEVEL_POINT);
                    else if (magF.equalsIgnoreCase("FASTEST"))
                        texProps.setMagFilter(Texture.FASTEST);
                    else if (magF.equalsIgnoreCase("NEAREST_PIXEL"))
                        texProps.setMagFilter(Texture.BASE_LEVEL_POINT);
                    else if (magF.equalsIgnoreCase("NICEST"))
                        texProps.setMagFilter(Texture.NICEST);
                    else
                        throw new XImportException(
                            "TextureProperties: magnificationFilter = "
                                +magF+ "! DEF = " +propDef+ " !");
                }

                String minF = propElement.getAttribute("minificationFilter");
                if (minF != null && minF.length() > 0)
                {
                    if (minF.equalsIgnoreCase("AVG_PIXEL"))
                        texProps.setMinFilter(Texture.BASE_LEVEL_LINEAR);
                    else if (minF.equalsIgnoreCase("AVG_PIXEL_AVG_MIPMAP"))
                        texProps.setMinFilter(Texture.MULTI_LEVEL_LINEAR);
                    else if (minF.equalsIgnoreCase("AVG_PIXEL_NEAREST_MIPMAP"))
                        texProps.setMinFilter(Texture.MULTI_LEVEL_POINT);
                    else if (minF.equalsIgnoreCase("DEFAULT"))
                        texProps.setMinFilter(Texture.BASE_LEVEL_POINT);
                    else if (minF.equalsIgnoreCase("FASTEST"))
                        texProps.setMinFilter(Texture.FASTEST);
                    else if (minF.equalsIgnoreCase("NEAREST_PIXEL"))
                        texProps.setMinFilter(Texture.BASE_LEVEL_POINT);
                    else if (minF.equalsIgnoreCase("NEAREST_PIXEL_AVG_MIPMAP"))
                        texProps.setMinFilter(Texture.MULTI_LEVEL_LINEAR);
                    else if (minF.equalsIgnoreCase("NEAREST_PIXEL_NEAREST_MIPMAP"))
                        texProps.setMinFilter(Texture.MULTI_LEVEL_POINT);
                    else if (minF.equalsIgnoreCase("NICEST"))
                        texProps.setMinFilter(Texture.NICEST);
                    else
                        throw new XImportException(
                            "TextureProperties: minificationFilter = "
                                +minF+ "! DEF = " +propDef+ " !");
                }

                if (propDef.length() > 0)
                    this.shared.texturePropertiesCache.put(propDef, texProps);
            }
        }

        String urlS = texElement.getAttribute("url");

        ElementNode imageNode = null;
        if (texNode != null)
            imageNode = texNode.getChild("ImageComponent");

        // An ImageUrl in the metadata node replaces the url field inside createImageComponent2D.
        ImageComponent2D image = createImageComponent2D(urlS, imageNode, defName);
        if (image == null)
            return null;

        // Mipmap levels are placed by their Level attribute into an array one longer than the
        // level count, with the base image at index 0. For example, two MipMapImage2D nodes need
        // levels 1 and 2, and a repeated level throws.
        int mipMapMode = Texture.BASE_LEVEL;
        ImageComponent2D[] images = null;
        ArrayList mipMapNodes = null;
        int mipMapCt = 0;
        if (texNode != null && (mipMapNodes = texNode.getChildren("MipMapImage2D")) != null
                && (mipMapCt = mipMapNodes.size()) > 0)
        {
            mipMapMode = Texture.MULTI_LEVEL_MIPMAP;
            images = new ImageComponent2D[mipMapCt + 1];
            images[0] = image;

            Iterator mipMapIter = mipMapNodes.iterator();
            while (mipMapIter.hasNext())
            {
                ElementNode mipMapNode = (ElementNode)mipMapIter.next();
                AttributeValue attr = mipMapNode.getAttribute("Level");
                if (attr == null)
                    throw new XImportException("");
                int level = attr.getInt();
                if (level <= 0)
                    throw new XImportException("");

                ImageComponent2D levelImage =
                    createImageComponent2D(null, mipMapNode.getChild("ImageComponent2D"), defName);
                if (levelImage == null)
                    throw new XImportException("");
                if (images[level] != null)
                    throw new XImportException("");
                images[level] = levelImage;
            }
        }

        // The format is taken from metadata first, then derived from the image format, then
        // defaults to RGBA when no mapping exists.
        int format = 0;
        if (texFormat > Integer.MIN_VALUE)
            format = texFormat;
        else if ((format = ParseUtil.textureFormatFor(image.getFormat())) == Integer.MIN_VALUE)
            format = Texture.RGBA;

        // The border width comes from metadata, then TextureProperties, then 0.
        if (boundaryWidth == Integer.MIN_VALUE)
        {
            if (texProps != null)
                boundaryWidth = texProps.getBoundaryWidth();
            else
                boundaryWidth = 0;
        }

        // The texture size excludes the border on both sides. For example, a 66 by 66 image with
        // border 1 gives a 64 by 64 texture.
        Texture2D texture = new Texture2D(mipMapMode, format,
            image.getWidth() - boundaryWidth * 2, image.getHeight() - boundaryWidth * 2, boundaryWidth);
        if (mipMapMode == Texture.MULTI_LEVEL_MIPMAP)
            texture.setImages(images);
        else
            texture.setImage(0, image);

        // TextureProperties replaces repeatS and repeatT completely, so with properties present
        // those two fields have no effect.
        if (texProps != null)
        {
            texture.setAnisotropicFilterDegree(texProps.getAnisotropicFilterDegree());
            texture.setAnisotropicFilterMode(texProps.getAnisotropicFilterMode());
            Color4f boundaryColor = new Color4f();
            texProps.getBoundaryColor(boundaryColor);
            texture.setBoundaryColor(boundaryColor);
            texture.setBoundaryModeS(texProps.getBoundaryModeS());
            texture.setBoundaryModeT(texProps.getBoundaryModeT());
            texture.setMagFilter(texProps.getMagFilter());
            texture.setMinFilter(texProps.getMinFilter());
        }
        else
        {
            // Without properties, linear filtering is used. repeatS and repeatT default to true,
            // and only the text "true" in any case enables WRAP once a value is given.
            texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
            texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);

            boolean repeatS = true;
            String repeat = texElement.getAttribute("repeatS");
            if (repeat != null && repeat.length() > 0)
                repeatS = new Boolean(repeat).booleanValue();
            if (repeatS)
                texture.setBoundaryModeS(Texture.WRAP);
            else
                texture.setBoundaryModeS(Texture.CLAMP);

            boolean repeatT = true;
            repeat = texElement.getAttribute("repeatT");
            if (repeat != null && repeat.length() > 0)
                repeatT = new Boolean(repeat).booleanValue();
            if (repeatT)
                texture.setBoundaryModeT(Texture.WRAP);
            else
                texture.setBoundaryModeT(Texture.CLAMP);
        }

        return texture;
    }


    /**
     * Builds a Texture3D whose image is USEd from imageComponentCache or stacked from the child 2D
     * textures, plus optional mipmap levels. Returns null when no slice image was found. Repeat
     * modes default to CLAMP here.
     */
    private Texture3D createTexture3D(Element texElement, ElementNode texNode,
                                      int texFormat, int boundaryWidth, String defName)
    {
        ElementNode imageNode = null;
        if (texNode != null)
            imageNode = texNode.getChild("ImageComponent");

        NodeList childNodes = texElement.getChildNodes();

        String imageId = null;
        boolean hasID = false;
        ImageComponent3D image = null;
        if (imageNode != null)
        {
            imageId = imageNode.getId();
            hasID = (imageId != null && imageId.length() > 0) ? true : false;
        }

        if (imageNode != null && imageNode.isUse())
        {
            // A USEd image must be an ImageComponent3D. A cached 2D image under the same ID is
            // rejected.
            ImageComponent comp = (ImageComponent)this.shared.imageComponentCache.get(imageId);
            if (comp == null || (comp instanceof ImageComponent3D) == false)
                throw new XImportException(
                    "Shared ImageComponent3D not found: USE = " +imageId+ " !");
            image = (ImageComponent3D)comp;
        }
        else
        {
            // The slices of the 3D image are taken from the child 2D textures
            int childCt = 0;
            if (childNodes != null && (childCt = childNodes.getLength()) > 0)
            {
                int imageFormat = Integer.MIN_VALUE;
                boolean byRef = false;
                boolean yUp = false;
                ImageComponent.ImageClass imageClass = null;
                ArrayList nioBuffers = null;
                ArrayList bufferedImages = null;

                for (int i = 0; i < childCt; i++)
                {
                    if ((childNodes.item(i) instanceof Element) == false)
                        continue;
                    if (isTextureElement((Element)childNodes.item(i)) == false)
                        continue;
                    Texture tex = createTexture((Element)childNodes.item(i));
                    if (tex == null || (tex instanceof Texture2D) == false)
                        continue;
                    ImageComponent2D slice = (ImageComponent2D)((Texture2D)tex).getImage(0);
                    if (slice == null)
                        continue;

                    // The first usable slice fixes the image class, the format, by-reference and
                    // y-up. Slices are added to the list of that class, in child order.
                    if (imageClass == null)
                    {
                        imageClass = slice.getImageClass();
                        if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
                            bufferedImages = new ArrayList(childCt);
                        else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
                            nioBuffers = new ArrayList(childCt);
                    }
                    if (imageFormat == Integer.MIN_VALUE)
                    {
                        imageFormat = slice.getFormat();
                        byRef = slice.isByReference();
                        yUp = slice.isYUp();
                    }
                    if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
                        bufferedImages.add(slice.getImage());
                    else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
                        nioBuffers.add(slice.getNioImage());
                }

                // Metadata overrides the slice-derived format, by-reference and y-up. An
                // unparsable ImageFormat throws.
                if (imageNode != null)
                {
                    AttributeValue attr = imageNode.getAttribute("ImageFormat");
                    if (attr != null && (imageFormat = ParseUtil.parseImageFormat(attr.getString())) == Integer.MIN_VALUE)
                        throw new XImportException("");

                    attr = imageNode.getAttribute("ByReference");
                    if (attr != null)
                        byRef = attr.getBoolean();

                    attr = imageNode.getAttribute("YUp");
                    if (attr != null)
                        yUp = attr.getBoolean();
                }

                ImageComponent3D newImage = null;
                if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
                {
                    int size = bufferedImages.size();
                    // Slices are stacked only when at least one was collected. Otherwise newImage
                    // stays null and the method returns null.
                    if (size > 0)
                    {
                        RenderedImage[] images = new RenderedImage[size];
                        for (int i = 0; i < size; i++)
                            images[i] = (RenderedImage)bufferedImages.get(i);
                        newImage = new ImageComponent3D(imageFormat, images, byRef, yUp);
                    }
                }
                else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
                {
                    int size = nioBuffers.size();
                    if (size > 0)
                    {
                        NioImageBuffer[] buffers = new NioImageBuffer[size];
                        for (int i = 0; i < size; i++)
                            buffers[i] = (NioImageBuffer)nioBuffers.get(i);
                        newImage = new ImageComponent3D(imageFormat, buffers, byRef, yUp);
                    }
                }

                if (newImage != null)
                {
                    // Read capability is granted before configuration, as for the 2D images built
                    // by this builder.
                    newImage.setCapability(ImageComponent.ALLOW_IMAGE_READ);
                    if (imageNode != null)
                        this.importer.setupNodeComponent(newImage, imageNode);

                    String name = newImage.getName();
                    if (name == null && hasID)
                    {
                        name = imageId;
                        newImage.setName(imageId);
                    }
                    if (name != null)
                        this.namedNodes.put(name, newImage);
                    if (hasID)
                        this.shared.imageComponentCache.put(imageId, newImage);

                    image = newImage;
                }
            }
        }

        if (image == null)
            return null;

        // Levels beyond 0 come from MipMapImage3D nodes and follow the same Level rules as in the
        // 2D case.
        int mipMapMode = Texture.BASE_LEVEL;
        ImageComponent3D[] images = null;
        ArrayList mipMapNodes = null;
        int mipMapCt = 0;
        if (texNode != null && (mipMapNodes = texNode.getChildren("MipMapImage3D")) != null
                && (mipMapCt = mipMapNodes.size()) > 0)
        {
            mipMapMode = Texture.MULTI_LEVEL_MIPMAP;
            images = new ImageComponent3D[mipMapCt + 1];
            images[0] = image;

            Iterator mipMapIter = mipMapNodes.iterator();
            while (mipMapIter.hasNext())
            {
                ElementNode mipMapNode = (ElementNode)mipMapIter.next();
                AttributeValue attr = mipMapNode.getAttribute("Level");
                if (attr == null)
                    throw new XImportException("");
                int level = attr.getInt();
                if (level <= 0)
                    throw new XImportException("");

                ElementNode levelNode = mipMapNode.getChild("ImageComponent3D");
                if (levelNode == null)
                    throw new XImportException("");

                ImageComponent3D levelImage = createMipMapImageComponent3D(levelNode, defName);
                if (levelImage == null)
                    throw new XImportException("");
                if (images[level] != null)
                    throw new XImportException("");
                images[level] = levelImage;
            }
        }

        int format = 0;
        if (texFormat > Integer.MIN_VALUE)
            format = texFormat;
        else if ((format = ParseUtil.textureFormatFor(image.getFormat())) == Integer.MIN_VALUE)
            format = Texture.RGBA;

        // Texture3D has no TextureProperties step, so the border width is the metadata value or 0.
        if (boundaryWidth == Integer.MIN_VALUE)
            boundaryWidth = 0;

        // As in the 2D case, the texture size is the image size minus the border on every axis.
        Texture3D texture = new Texture3D(mipMapMode, format,
            image.getWidth() - boundaryWidth * 2, image.getHeight() - boundaryWidth * 2,
            image.getDepth() - boundaryWidth * 2, boundaryWidth);
        if (mipMapMode == Texture.MULTI_LEVEL_MIPMAP)
            texture.setImages(images);
        else
            texture.setImage(0, image);

        texture.setMagFilter(Texture.BASE_LEVEL_LINEAR);
        texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);

        // Unlike the 2D and cube textures, all three repeat flags default to false, giving CLAMP
        // unless the file says "true".
        boolean repeatR = false;
        String repeat = texElement.getAttribute("repeatR");
        if (repeat != null && repeat.length() > 0)
            repeatR = new Boolean(repeat).booleanValue();

        boolean repeatS = false;
        repeat = texElement.getAttribute("repeatS");
        if (repeat != null && repeat.length() > 0)
            repeatS = new Boolean(repeat).booleanValue();

        boolean repeatT = false;
        repeat = texElement.getAttribute("repeatT");
        if (repeat != null && repeat.length() > 0)
            repeatT = new Boolean(repeat).booleanValue();

        if (repeatR)
            texture.setBoundaryModeR(Texture.WRAP);
        else
            texture.setBoundaryModeR(Texture.CLAMP);
        if (repeatS)
            texture.setBoundaryModeS(Texture.WRAP);
        else
            texture.setBoundaryModeS(Texture.CLAMP);
        if (repeatT)
            texture.setBoundaryModeT(Texture.WRAP);
        else
            texture.setBoundaryModeT(Texture.CLAMP);

        return texture;
    }


    /**
     * Builds a TextureCubeMap from child textures, one per face named by containerField, with
     * optional per-face mipmaps. With no usable face it returns an empty default cube map instead
     * of null.
     */
    private TextureCubeMap createTextureCubeMap(Element texElement, ElementNode texNode,
                                                int texFormat, int boundaryWidth, String defName)
    {
        int cubeFormat = Integer.MIN_VALUE;
        int cubeWidth = 0;
        // Faces are keyed by their TextureCubeMap constant, autoboxed to Integer, and there are at
        // most six of them.
        Hashtable faceImages = new Hashtable(6, 1.0f);

        NodeList childNodes = texElement.getChildNodes();
        int childCt = 0;
        if (childNodes != null && (childCt = childNodes.getLength()) > 0)
        {
            for (int i = 0; i < childCt; i++)
            {
                if ((childNodes.item(i) instanceof Element) == false)
                    continue;
                Element faceElement = (Element)childNodes.item(i);
                if (isTextureElement(faceElement) == false)
                    continue;

                String container = faceElement.getAttribute("containerField");
                if (container == null || container.length() <= 0)
                    throw new XImportException(
                        "TextureCubeMap: containerField is missing ! DEF = " +defName+ " !!");

                // Each containerField maps to one face constant: back to positive Z, front to
                // negative Z, left and right to the X faces, bottom and top to the Y faces. Any
                // other value throws.
                int face = Integer.MIN_VALUE;
                if (container.equals("back"))
                    face = TextureCubeMap.POSITIVE_Z;
                else if (container.equals("bottom"))
                    face = TextureCubeMap.NEGATIVE_Y;
                else if (container.equals("front"))
                    face = TextureCubeMap.NEGATIVE_Z;
                else if (container.equals("left"))
                    face = TextureCubeMap.NEGATIVE_X;
                else if (container.equals("right"))
                    face = TextureCubeMap.POSITIVE_X;
                else if (container.equals("top"))
                    face = TextureCubeMap.POSITIVE_Y;

                if (face == Integer.MIN_VALUE)
                    throw new XImportException(
                        "TextureCubeMap: containerField failed = " +container+ " ! DEF = " +defName+ " !!");

                // Each face is a full texture that can itself be DEF'd or USEd. Only a Texture2D's
                // level-0 image is taken.
                Texture tex = createTexture(faceElement);
                if (tex instanceof Texture2D)
                {
                    Texture2D faceTex = (Texture2D)tex;
                    ImageComponent2D faceImage = (ImageComponent2D)faceTex.getImage(0);
                    if (faceImage != null)
                    {
                        // The first face with an image fixes the cube format and the face width.
                        if (cubeFormat == Integer.MIN_VALUE)
                        {
                            cubeFormat = faceTex.getFormat();
                            cubeWidth = faceTex.getWidth();
                        }
                        faceImages.put(face, faceImage);
                    }
                }
            }
        }

        int mipMapMode = Texture.BASE_LEVEL;
        ArrayList mipMapNodes = null;
        // Mipmaps are considered only when some face image exists, so metadata on an empty cube is
        // ignored.
        if (!faceImages.isEmpty() && texNode != null)
            mipMapNodes = texNode.getChildren("MipMapImageFace");

        Hashtable faceMipMaps = null;
        int mipMapCt = 0;
        if (mipMapNodes != null && (mipMapCt = mipMapNodes.size()) > 0)
        {
            mipMapMode = Texture.MULTI_LEVEL_MIPMAP;
            faceMipMaps = new Hashtable(mipMapCt, 1.0f);

            Iterator faceIter = mipMapNodes.iterator();
            while (faceIter.hasNext())
            {
                ElementNode faceNode = (ElementNode)faceIter.next();
                AttributeValue attr = faceNode.getAttribute("Face");
                if (attr == null)
                    throw new XImportException("");

                Class cubeClass = TextureCubeMap.class;
                int face = 0;
                try
                {
                    // Face names a TextureCubeMap constant such as "POSITIVE_X", looked up by
                    // reflection. It must be a face that received an image above.
                    Field fld = cubeClass.getField(attr.getString());
                    face = fld.getInt(null);
                }
                catch (NoSuchFieldException nsfex)
                {
                    throw new XImportException(nsfex);
                }
                catch (IllegalAccessException iaex)
                {
                    throw new XImportException(iaex);
                }

                if (!faceImages.containsKey(face))
                    throw new XImportException("");

                ArrayList levelNodes = faceNode.getChildren("MipMapImage2D");
                // Each face needs at least two MipMapImage2D levels. The levels array holds the
                // face image and its levels.
                if (levelNodes == null || levelNodes.size() <= 1)
                    throw new XImportException("");

                ImageComponent2D[] levels = new ImageComponent2D[levelNodes.size() + 1];
                levels[0] = (ImageComponent2D)faceImages.get(face);

                Iterator levelIter = levelNodes.iterator();
                while (levelIter.hasNext())
                {
                    ElementNode levelNode = (ElementNode)levelIter.next();
                    AttributeValue levelAttr = levelNode.getAttribute("Level");
                    if (levelAttr == null)
                        throw new XImportException("");
                    int level = levelAttr.getInt();
                    if (level <= 0)
                        throw new XImportException("");

                    ImageComponent2D levelImage =
                        createImageComponent2D(null, levelNode.getChild("ImageComponent2D"), defName);
                    if (levelImage == null)
                        throw new XImportException("");
                    if (levels[level] != null)
                        throw new XImportException("");
                    levels[level] = levelImage;
                }

                faceMipMaps.put(face, levels);
            }
        }

        // A metadata format replaces the first face's format. The width always comes from the
        // faces.
        if (texFormat > Integer.MIN_VALUE)
            cubeFormat = texFormat;
        if (boundaryWidth == Integer.MIN_VALUE)
            boundaryWidth = 0;

        TextureCubeMap cubeMap = null;
        // A zero width means no face image was loaded, so an unconfigured cube map is returned.
        // Its filters and boundary modes are still set below.
        if (cubeWidth > 0)
        {
            cubeMap = new TextureCubeMap(mipMapMode, cubeFormat, cubeWidth, boundaryWidth);
            // In mipmap mode, only faces listed under MipMapImageFace receive images. Faces loaded
            // but not listed there stay empty.
            if (mipMapMode == Texture.MULTI_LEVEL_MIPMAP)
            {
                Iterator keyIter = faceMipMaps.keySet().iterator();
                while (keyIter.hasNext())
                {
                    int face = ((Integer)keyIter.next()).intValue();
                    cubeMap.setImages(face, (ImageComponent2D[])faceMipMaps.get(face));
                }
            }
            else
            {
                Iterator keyIter = faceImages.keySet().iterator();
                while (keyIter.hasNext())
                {
                    int face = ((Integer)keyIter.next()).intValue();
                    cubeMap.setImage(0, face, (ImageComponent2D)faceImages.get(face));
                }
            }
        }
        else
            cubeMap = new TextureCubeMap();

        cubeMap.setMagFilter(Texture.BASE_LEVEL_LINEAR);
        cubeMap.setMinFilter(Texture.BASE_LEVEL_LINEAR);

        boolean repeatS = true;
        String repeat = texElement.getAttribute("repeatS");
        if (repeat != null && repeat.length() > 0)
            repeatS = new Boolean(repeat).booleanValue();

        boolean repeatT = true;
        repeat = texElement.getAttribute("repeatT");
        if (repeat != null && repeat.length() > 0)
            repeatT = new Boolean(repeat).booleanValue();

        if (repeatS)
            cubeMap.setBoundaryModeS(Texture.WRAP);
        else
            cubeMap.setBoundaryModeS(Texture.CLAMP);
        if (repeatT)
            cubeMap.setBoundaryModeT(Texture.WRAP);
        else
            cubeMap.setBoundaryModeT(Texture.CLAMP);

        return cubeMap;
    }


    /**
     * Accepts exactly the three transform tags, in the same set that the single-texture transform
     * step tries.
     */
    private static boolean isTransformElement(Element element)
    {
        String tagName = element.getTagName();
        boolean isTransform = false;
        if (tagName.equals("TextureTransform"))
            isTransform = true;
        else if (tagName.equals("TextureMatrixTransform"))
            isTransform = true;
        else if (tagName.equals("TextureTransform3D"))
            isTransform = true;
        return isTransform;
    }


    /**
     * Returns just the Transform3D for multi-texture units, cached by DEF in
     * textureTransformCache. This cache is separate from the one createTextureAttributes uses, so
     * a DEF made through one path cannot be USEd through the other.
     */
    private Transform3D createTransform(Element transElement)
    {
        String transUse = transElement.getAttribute("USE");
        if (transUse != null && transUse.length() > 0)
        {
            Transform3D trans = (Transform3D)this.shared.textureTransformCache.get(transUse);
            if (trans != null)
                return trans;
            throw new XImportException(
                "Shared TextureTransform not found: USE = " +transUse+ " !");
        }

        String tagName = transElement.getTagName();
        String defName = transElement.getAttribute("DEF");
        if (defName == null || defName.length() <= 0)
            defName = "";

        Transform3D trans = null;
        if (tagName.equals("TextureTransform"))
            trans = createTextureTransform2D(transElement, defName);
        else if (tagName.equals("TextureMatrixTransform"))
            trans = createTextureMatrixTransform(transElement, defName);
        else if (tagName.equals("TextureTransform3D"))
            trans = createTextureTransform3D(transElement, defName);

        if (trans == null)
            throw new XImportException(
                tagName+ ": Transform3D couldn't be created ! DEF = " +defName+ " !!");

        if (defName.length() > 0)
            this.shared.textureTransformCache.put(defName, trans);

        return trans;
    }


    /**
     * Wraps a texture transform in a TextureAttributes, applies any metadata overrides, and
     * registers it by name and DEF. A USE returns the cached attributes, which may already carry
     * overrides from the defining element.
     */
    private TextureAttributes createTextureAttributes(Element transElement)
    {
        String attrUse = transElement.getAttribute("USE");
        if (attrUse != null && attrUse.length() > 0)
        {
            TextureAttributes taAttr = (TextureAttributes)this.shared.textureAttributesCache.get(attrUse);
            if (taAttr != null)
                return taAttr;
            throw new XImportException(
                "Shared TextureAttributes not found: USE = " +attrUse+ " !");
        }

        String tagName = transElement.getTagName();
        String defName = transElement.getAttribute("DEF");
        if (defName == null || defName.length() <= 0)
            defName = "";

        Transform3D trans = null;
        if (tagName.equals("TextureTransform"))
            trans = createTextureTransform2D(transElement, defName);
        else if (tagName.equals("TextureMatrixTransform"))
            trans = createTextureMatrixTransform(transElement, defName);
        else if (tagName.equals("TextureTransform3D"))
            trans = createTextureTransform3D(transElement, defName);

        if (trans == null)
            throw new XImportException(
                tagName+ ": Transform3D couldn't be created ! DEF = " +defName+ " !!");

        ElementNode attrNode = null;
        if (this.importer.j3dExtensions)
            attrNode = this.importer.findMetadataSet(transElement.getChildNodes());

        // The transform is set before the metadata, so setupNodeComponent and the overrides below
        // act on an object that already carries it.
        TextureAttributes taAttr = new TextureAttributes();
        taAttr.setTextureTransform(trans);

        if (attrNode != null)
        {
            // Any metadata here counts as an override, even an empty set. The single-texture step
            // then keeps this TextureAttributes as it is.
            this.hasTextureAttributeOverride = true;
            this.importer.setupNodeComponent(taAttr, attrNode);

            AttributeValue attr = attrNode.getAttribute("TextureBlendColor");
            if (attr != null)
            {
                float[] color = (float[])attr.getValue();
                if (color == null || color.length != 4)
                    throw new XImportException(
                        tagName+ ": TextureBlendColor couldn't be created ! DEF = " +defName+ " !!");
                taAttr.setTextureBlendColor(color[0], color[1], color[2], color[3]);
            }

            Class texAttrClass = TextureAttributes.class;
            try
            {
                attr = attrNode.getAttribute("PerspectiveCorrectionMode");
                if (attr != null)
                    taAttr.setPerspectiveCorrectionMode(texAttrClass.getField(attr.getString()).getInt(null));

                attr = attrNode.getAttribute("TextureMode");
                if (attr != null)
                    taAttr.setTextureMode(texAttrClass.getField(attr.getString()).getInt(null));

                attr = attrNode.getAttribute("CombineAlphaMode");
                if (attr != null)
                    taAttr.setCombineAlphaMode(texAttrClass.getField(attr.getString()).getInt(null));

                attr = attrNode.getAttribute("CombineRgbMode");
                if (attr != null)
                    taAttr.setCombineRgbMode(texAttrClass.getField(attr.getString()).getInt(null));

                // Each CombineFunction child addresses one of the three operands through
                // ColorOperand, which must be 0, 1 or 2. For example, operand 2 with
                // CombineRgbFunction "COMBINE_SRC_ALPHA" weights interpolation by alpha.
                ArrayList cmbFuncEx = attrNode.getChildren("CombineFunction");
                int cmbFuncCt = 0;
                if (cmbFuncEx != null && (cmbFuncCt = cmbFuncEx.size()) > 0)
                {
                    for (int i = 0; i < cmbFuncCt; i++)
                    {
                        ElementNode cmbFunc = (ElementNode)cmbFuncEx.get(i);

                        attr = cmbFunc.getAttribute("ColorOperand");
                        if (attr == null)
                            throw new XImportException(
                                tagName+ ": CombineFunction ColorOperand is missing ! DEF = " +defName+ " !!");
                        int colOp = attr.getInt();
                        if (colOp < 0 || colOp > 2)
                            throw new XImportException(
                                tagName+ ": CombineFunction ColorOperand is not 0, 1, or2 ! DEF = " +defName+ " !!");

                        attr = cmbFunc.getAttribute("CombineAlphaFunction");
                        if (attr != null)
                        {
                            // getField here is outside the inner try. An unknown constant name
                            // reaches the outer NoSuchFieldException handler, while errors from
                            // the setter get the operand-specific message.
                            Field fld = texAttrClass.getField(attr.getString());
                            try { taAttr.setCombineAlphaFunction(colOp, fld.getInt(null)); }
                            catch (Exception ex)
                            {
                                throw new XImportException(
                                    tagName+ ": CombineAlphaFunction couldn't be set ! DEF = " +defName+ " !!", ex);
                            }
                        }

                        attr = cmbFunc.getAttribute("CombineRgbFunction");
                        if (attr != null)
                        {
                            Field fld = texAttrClass.getField(attr.getString());
                            try { taAttr.setCombineRgbFunction(colOp, fld.getInt(null)); }
                            catch (Exception ex)
                            {
                                throw new XImportException(
                                    tagName+ ": CombineRgbFunction couldn't be set ! DEF = " +defName+ " !!", ex);
                            }
                        }
                    }
                }

                // CombineSource children follow the same operand rules and select what each
                // operand reads.
                ArrayList cmbSrcEx = attrNode.getChildren("CombineSource");
                int cmbSrcCt = 0;
                if (cmbSrcEx != null && (cmbSrcCt = cmbSrcEx.size()) > 0)
                {
                    for (int i = 0; i < cmbSrcCt; i++)
                    {
                        ElementNode cmbSrc = (ElementNode)cmbSrcEx.get(i);

                        attr = cmbSrc.getAttribute("ColorOperand");
                        if (attr == null)
                            throw new XImportException(
                                tagName+ ": CombineSource ColorOperand is missing ! DEF = " +defName+ " !!");
                        int colOp = attr.getInt();
                        if (colOp < 0 || colOp > 2)
                            throw new XImportException(
                                tagName+ ": CombineSource ColorOperand is not 0, 1, or2 ! DEF = " +defName+ " !!");

                        attr = cmbSrc.getAttribute("CombineAlphaSource");
                        if (attr != null)
                        {
                            Field fld = texAttrClass.getField(attr.getString());
                            try { taAttr.setCombineAlphaSource(colOp, fld.getInt(null)); }
                            catch (Exception ex)
                            {
                                throw new XImportException(
                                    tagName+ ": CombineAlphaSource couldn't be set ! DEF = " +defName+ " !!", ex);
                            }
                        }

                        attr = cmbSrc.getAttribute("CombineRgbSource");
                        if (attr != null)
                        {
                            Field fld = texAttrClass.getField(attr.getString());
                            try { taAttr.setCombineRgbSource(colOp, fld.getInt(null)); }
                            catch (Exception ex)
                            {
                                throw new XImportException(
                                    tagName+ ": CombineRgbSource couldn't be set ! DEF = " +defName+ " !!", ex);
                            }
                        }
                    }
                }
            }
            catch (NoSuchFieldException nsfex)
            {
                throw new XImportException(nsfex);
            }
            catch (IllegalAccessException iaex)
            {
                throw new XImportException(iaex);
            }

            // The combine scales are plain integers, not constant names, so no reflection is
            // involved.
            attr = attrNode.getAttribute("CombineAlphaScale");
            if (attr != null)
                taAttr.setCombineAlphaScale(attr.getInt());
            attr = attrNode.getAttribute("CombineRgbScale");
            if (attr != null)
                taAttr.setCombineRgbScale(attr.getInt());

            ElementNode colorTableNode = attrNode.getChild("TextureColorTable");
            if (colorTableNode != null)
            {
                // A is optional. With it, the table has four rows of A's length and A goes into
                // row 3. Without it, there are three rows of R's length. For example, 256 alpha
                // entries give int[4][256].
                int[][] texColorTable = null;
                attr = colorTableNode.getAttribute("A");
                if (attr != null)
                {
                    int[] tableA = (int[])attr.getValue();
                    if (tableA == null || tableA.length <= 0)
                        throw new XImportException(
                            tagName+ ": TextureColorTable A couldn't be created ! DEF = " +defName+ " !!");
                    int sizeA = tableA.length;
                    texColorTable = new int[4][sizeA];
                    for (int i = 0; i < sizeA; i++)
                        texColorTable[3][i] = tableA[i];
                }

                attr = colorTableNode.getAttribute("R");
                if (attr == null)
                    throw new XImportException(
                        tagName+ ": No TextureColorTable R ! DEF = " +defName+ " !!");
                int[] tableR = (int[])attr.getValue();
                if (tableR == null || tableR.length <= 0)
                    throw new XImportException(
                        tagName+ ": TextureColorTable R couldn't be created ! DEF = " +defName+ " !!");
                // R's length decides how many entries of G and B are copied. So G and B must be at
                // least that long, and when A is given R must not exceed A's length.
                int size = tableR.length;
                if (texColorTable == null)
                    texColorTable = new int[3][size];
                for (int i = 0; i < size; i++)
                    texColorTable[0][i] = tableR[i];

                attr = colorTableNode.getAttribute("G");
                if (attr == null)
                    throw new XImportException(
                        tagName+ ": No TextureColorTable G ! DEF = " +defName+ " !!");
                int[] tableG = (int[])attr.getValue();
                if (tableG == null || tableG.length <= 0)
                    throw new XImportException(
                        tagName+ ": TextureColorTable G couldn't be created ! DEF = " +defName+ " !!");
                for (int i = 0; i < size; i++)
                    texColorTable[1][i] = tableG[i];

                attr = colorTableNode.getAttribute("B");
                if (attr == null)
                    throw new XImportException(
                        tagName+ ": No TextureColorTable B ! DEF = " +defName+ " !!");
                int[] tableB = (int[])attr.getValue();
                if (tableB == null || tableB.length <= 0)
                    throw new XImportException(
                        tagName+ ": TextureColorTable B couldn't be created ! DEF = " +defName+ " !!");
                for (int i = 0; i < size; i++)
                    texColorTable[2][i] = tableB[i];

                taAttr.setTextureColorTable(texColorTable);
            }
        }

        String name = taAttr.getName();
        if (name == null && defName.length() > 0)
        {
            name = defName;
            taAttr.setName(name);
        }
        if (name != null)
            this.namedNodes.put(name, taAttr);
        if (defName.length() > 0)
            this.shared.textureAttributesCache.put(defName, taAttr);

        return taAttr;
    }


    /**
     * Builds the Transform3D of a 2D texture transform from center, rotation, scale and
     * translation. Defaults are identity, with rotation in radians. Each vector must have exactly
     * two values.
     */
    private Transform3D createTextureTransform2D(Element transElement, String defName)
    {
        float[] center = { 0.0f, 0.0f };
        float rotation = 0.0f;
        float[] scale = { 1.0f, 1.0f };
        float[] translation = { 0.0f, 0.0f };

        String value = transElement.getAttribute("center");
        if (value != null && value.length() > 0)
        {
            float[] values = this.parser.parseFloatArray(value);
            if (values == null || values.length != 2)
                throw new XImportException(
                    "TextureTransform: Can't create center! DEF = " +defName+ " !");
            center = values;
        }

        value = transElement.getAttribute("rotation");
        if (value != null && value.length() > 0)
        {
            float angle = ParseUtil.parseFloatOrNaN(value);
            if (Float.isNaN(angle))
                throw new XImportException(
                    "TextureTransform: Can't create rotation! DEF = " +defName+ " !");
            rotation = angle;
        }

        value = transElement.getAttribute("scale");
        if (value != null && value.length() > 0)
        {
            float[] values = this.parser.parseFloatArray(value);
            if (values == null || values.length != 2)
                throw new XImportException(
                    "TextureTransform: Can't create scale! DEF = " +defName+ " !");
            scale = values;
        }

        value = transElement.getAttribute("translation");
        if (value != null && value.length() > 0)
        {
            float[] values = this.parser.parseFloatArray(value);
            if (values == null || values.length != 2)
                throw new XImportException(
                    "TextureTransform: Can't create translation! DEF = " +defName+ " !");
            translation = values;
        }

        // -C * S * R * C * T, flattened from a 2D affine transform into a 4x4 matrix
        float[] centerTrans = new float[] { translation[0] + center[0], translation[1] + center[1] };
        // The translation part includes the center, so the later move by minus center returns
        // points to their offset position around it.
        AffineTransform transInst = AffineTransform.getTranslateInstance(centerTrans[0], centerTrans[1]);
        AffineTransform rotInst = AffineTransform.getRotateInstance(rotation);
        AffineTransform scaleInst = AffineTransform.getScaleInstance(scale[0], scale[1]);
        AffineTransform centerInst = AffineTransform.getTranslateInstance(-center[0], -center[1]);

        // concatenate multiplies on the right, so a texture coordinate is moved by translation
        // plus center, then rotated, then scaled, then moved by minus center. For example, scale
        // 2,2 alone gives diagonal 2,2,1,1.
        AffineTransform affine = new AffineTransform();
        affine.concatenate(centerInst);
        affine.concatenate(scaleInst);
        affine.concatenate(rotInst);
        affine.concatenate(transInst);

        double[] flat = new double[6];
        affine.getMatrix(flat);

        // getMatrix returns m00, m10, m01, m11, m02, m12, which go into the row-major 4 by 4 array
        // with z kept as identity. For example, translation 0.5,0 puts 0.5 into the element at row
        // 0, column 3.
        double[] matrix = new double[16];
        matrix[0] = flat[0];
        matrix[1] = flat[2];
        matrix[3] = flat[4];
        matrix[4] = flat[1];
        matrix[5] = flat[3];
        matrix[7] = flat[5];
        matrix[10] = 1.0;
        matrix[15] = 1.0;

        return new Transform3D(matrix);
    }


    private Transform3D createTextureMatrixTransform(Element transElement, String defName)
    {
        // The default is the identity. A matrix field must hold exactly 16 values, passed to
        // Transform3D in its row-major order.
        float[] matrix = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                           0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f };

        String value = transElement.getAttribute("matrix");
        if (value != null && value.length() > 0)
        {
            float[] values = this.parser.parseFloatArray(value);
            if (values == null || values.length != 16)
                throw new XImportException(
                    "TextureMatrixTransform: Can't create matrix! DEF = " +defName+ " !");
            matrix = values;
        }

        return new Transform3D(matrix);
    }


    /**
     * 3D counterpart of the 2D transform. rotation holds an axis and an angle, defaulting to the z
     * axis with angle 0. Center, scale and translation need exactly three values.
     */
    private Transform3D createTextureTransform3D(Element transElement, String defName)
    {
        float[] center = { 0.0f, 0.0f, 0.0f };
        float[] rotation = { 0.0f, 0.0f, 1.0f, 0.0f };
        float[] scale = { 1.0f, 1.0f, 1.0f };
        float[] translation = { 0.0f, 0.0f, 0.0f };

        String value = transElement.getAttribute("center");
        if (value != null && value.length() > 0)
        {
            float[] values = this.parser.parseFloatArray(value);
            if (values == null || values.length != 3)
                throw new XImportException(
                    "TextureTransform3D: Can't create center! DEF = " +defName+ " !");
            center = values;
        }

        value = transElement.getAttribute("rotation");
        if (value != null && value.length() > 0)
        {
            float[] values = this.parser.parseFloatArray(value);
            if (values == null || values.length != 4)
                throw new XImportException(
                    "TextureTransform3D: Can't create rotation! DEF = " +defName+ " !");
            rotation = values;
        }

        value = transElement.getAttribute("scale");
        if (value != null && value.length() > 0)
        {
            float[] values = this.parser.parseFloatArray(value);
            if (values == null || values.length != 3)
                throw new XImportException(
                    "TextureTransform3D: Can't create scale! DEF = " +defName+ " !");
            scale = values;
        }

        value = transElement.getAttribute("translation");
        if (value != null && value.length() > 0)
        {
            float[] values = this.parser.parseFloatArray(value);
            if (values == null || values.length != 3)
                throw new XImportException(
                    "TextureTransform3D: Can't create translation! DEF = " +defName+ " !");
            translation = values;
        }

        Transform3D transT = new Transform3D();
        transT.setTranslation(new Vector3f(translation[0] + center[0],
            translation[1] + center[1], translation[2] + center[2]));
        Transform3D transR = new Transform3D();
        transR.setRotation(new AxisAngle4f(rotation));
        Transform3D transS = new Transform3D();
        transS.setScale(new Vector3d(new Vector3f(scale)));
        Transform3D transC = new Transform3D();
        transC.setTranslation(new Vector3f(-center[0], -center[1], -center[2]));

        // Starting from identity, mul appends on the right, giving minus-center times scale times
        // rotation times (translation plus center). A point is therefore transformed in the same
        // order as in the 2D case.
        Transform3D trans = new Transform3D();
        trans.mul(transC);
        trans.mul(transS);
        trans.mul(transR);
        trans.mul(transT);

        return trans;
    }


    /**
     * Returns a reader chosen by format name and optional provider class name, or null when no
     * reader matches. A USE creates a fresh reader from the cached provider instead of sharing a
     * reader instance.
     */
    private ImageReader createImageReader(ElementNode readerNode)
    {
        ImageReader reader = null;
        String readerId = readerNode.getId();
        boolean hasID = (readerId != null && readerId.length() > 0) ? true : false;

        if (!readerNode.isUse())
        {
            String formatName = null;
            String pluginClassName = null;

            AttributeValue attr = readerNode.getAttribute("FormatName");
            if (attr != null)
                formatName = attr.getString();

            attr = readerNode.getAttribute("PluginClassName");
            if (attr != null)
                pluginClassName = attr.getString();

            // Scanning for plugins makes readers on the class path available before the lookup.
            // The reader whose provider class name matches, or without a class name the first
            // reader of the format, is chosen, and that provider is cached for USE.
            ImageIO.scanForPlugins();
            // With no FormatName, formatName stays null and is passed to the ImageIO lookup as it
            // is.
            Iterator readers = ImageIO.getImageReadersByFormatName(formatName);
            while (readers.hasNext())
            {
                reader = (ImageReader)readers.next();
                ImageReaderSpi provider = reader.getOriginatingProvider();
                if (pluginClassName == null || pluginClassName.equals(provider.getPluginClassName()))
                {
                    if (hasID)
                        this.shared.imageReaderCache.put(readerId, provider);
                    return reader;
                }
                reader = null;
            }
            return reader;
        }

        // The cache holds providers, not readers, so every USE gets a new reader that its own load
        // can set input on and dispose.
        ImageReaderSpi provider = (ImageReaderSpi)this.shared.imageReaderCache.get(readerId);
        if (provider == null)
            throw new XImportException(
                "Shared ImageReader not found: USE = " +readerId+ " !");

        try
        {
            reader = provider.createReaderInstance();
            return reader;
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
            throw new XImportException("", ioex);
        }
    }


    /**
     * Returns a cached 2D image for USE, or loads one from the first usable URL, applies the flips
     * and conversion, and wraps it as a BufferedImage-based or NIO-buffer ImageComponent2D.
     * Returns null when neither the url argument nor metadata gives a source.
     */
    private ImageComponent2D createImageComponent2D(String urlS, ElementNode imageNode, String defName)
    {
        String imageId = null;
        boolean hasID = false;
        int imageFormat = Integer.MIN_VALUE;
        boolean byRef = false;
        boolean yUp = false;
        boolean flipX = false;
        boolean flipY = false;
        // The image class defaults to a buffered image. A NIO buffer also needs an ImageType, or
        // the build throws later.
        ImageComponent.ImageClass imageClass = ImageComponent.ImageClass.BUFFERED_IMAGE;
        NioImageBuffer.ImageType nioImageType = null;
        int bufferedImageType = Integer.MIN_VALUE;
        ImageReader reader = null;
        boolean hasReader = false;

        if (imageNode != null)
        {
            imageId = imageNode.getId();
            hasID = (imageId != null && imageId.length() > 0) ? true : false;

            if (imageNode.isUse())
            {
                ImageComponent comp = (ImageComponent)this.shared.imageComponentCache.get(imageId);
                if (comp != null && comp instanceof ImageComponent2D)
                    return (ImageComponent2D)comp;
                throw new XImportException(
                    "Shared ImageComponent2D not found: USE = " +imageId+ " !");
            }

            AttributeValue attr = imageNode.getAttribute("ImageFormat");
            if (attr != null && (imageFormat = ParseUtil.parseImageFormat(attr.getString())) == Integer.MIN_VALUE)
                throw new XImportException("");

            attr = imageNode.getAttribute("ByReference");
            if (attr != null)
                byRef = attr.getBoolean();

            attr = imageNode.getAttribute("YUp");
            if (attr != null)
                yUp = attr.getBoolean();

            attr = imageNode.getAttribute("FlipX");
            if (attr != null)
                flipX = attr.getBoolean();

            attr = imageNode.getAttribute("FlipY");
            if (attr != null)
                flipY = attr.getBoolean();

            attr = imageNode.getAttribute("ImageClass");
            if (attr != null)
            {
                String className = attr.getString();
                if (className.equals("NIO_IMAGE_BUFFER"))
                    imageClass = ImageComponent.ImageClass.NIO_IMAGE_BUFFER;
                else if (className.equals("BUFFERED_IMAGE"))
                    imageClass = ImageComponent.ImageClass.BUFFERED_IMAGE;
                else
                    throw new XImportException("");
            }

            attr = imageNode.getAttribute("ImageType");
            if (attr != null)
            {
                // ImageType is read after ImageClass, so the type name is parsed for the class
                // already chosen. For example, a NIO class parses it as a NioImageBuffer type.
                String typeName = attr.getString();
                if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
                    bufferedImageType = ParseUtil.parseBufferedImageType(typeName, true);
                else
                    nioImageType = ParseUtil.parseNioImageType(typeName, true);
            }

            ElementNode readerNode = imageNode.getChild("ImageReader");
            if (readerNode != null)
            {
                reader = createImageReader(readerNode);
                hasReader = (reader != null) ? true : false;
            }

            // An ImageUrl in the metadata replaces the url passed in, and an empty one throws.
            attr = imageNode.getAttribute("ImageUrl");
            if (attr != null)
            {
                String imageUrl = attr.getString();
                if (imageUrl == null || imageUrl.length() <= 0)
                    throw new XImportException("");
                urlS = imageUrl;
            }
        }

        // No source means no image. createTexture2D then returns null, while the mipmap and cube
        // paths treat it as an error.
        if (urlS == null || urlS.length() <= 0)
            return null;

        ArrayList urls = this.importer.resolveUrls(urlS, "Image", defName, false);
        boolean loaded = false;
        BufferedImage bufferedImage = null;
        // With a metadata reader each URL goes through it. The reader is disposed after the first
        // successful read, so it serves only this image. A failing URL is logged and the next one
        // is tried.
        if (hasReader)
        {
            Iterator urlIter = urls.iterator();
            while (urlIter.hasNext())
            {
                URL url = (URL)urlIter.next();
                InputStream is = null;
                ImageInputStream iis = null;
                try
                {
                    is = url.openStream();
                    iis = ImageIO.createImageInputStream(is);
                    reader.setInput(iis);
                    bufferedImage = reader.read(0, null);
                    reader.dispose();
                    loaded = true;
                    break;
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                }
                catch (IllegalArgumentException iaex)
                {
                    iaex.printStackTrace();
                }
                finally
                {
                    try
                    {
                        if (iis != null)
                            iis.close();
                        if (is != null)
                            is.close();
                    }
                    catch (IOException ioex) { }
                }
            }
        }
        else
        {
            Iterator urlIter = urls.iterator();
            while (urlIter.hasNext())
            {
                URL url = (URL)urlIter.next();
                try
                {
                    // ImageIO.read returns null when no installed reader can decode the data. That
                    // URL is skipped like a failing one.
                    bufferedImage = ImageIO.read(url);
                    if (bufferedImage == null)
                        continue;
                    loaded = true;
                    break;
                }
                catch (IOException ioex)
                {
                    ioex.printStackTrace();
                }
            }
        }

        // Every candidate failed or decoded to nothing, so the import stops.
        if (loaded == false)
            throw new XImportException(
                "ImageComponent2D: ImageIO.read() failed for all URLs. " +defName+ " !!");
        if (bufferedImage == null)
            throw new XImportException(
                "ImageComponent2D: image is null " +defName+ " !!");

        // Flips run before type conversion and before the NIO buffer is made, so both receive the
        // flipped pixels.
        if (flipX)
            ParseUtil.flipHorizontal(bufferedImage);
        if (flipY)
            ParseUtil.flipVertical(bufferedImage);

        ImageComponent2D image = null;
        if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
        {
            try
            {
                // A converted image replaces the loaded one only when conversion returned a
                // result. Otherwise the original type is kept.
                if (bufferedImageType != Integer.MIN_VALUE)
                {
                    BufferedImage converted = this.parser.convertImageType(bufferedImageType, bufferedImage);
                    if (converted != null)
                        bufferedImage = converted;
                }
            }
            catch (Exception ex)
            {
                throw new XImportException("", ex);
            }

            // Without an ImageFormat the format is derived from the final, possibly converted,
            // image.
            if (imageFormat == Integer.MIN_VALUE)
                imageFormat = ParseUtil.imageComponentFormatForImage(bufferedImage);

            try
            {
                image = new ImageComponent2D(imageFormat, bufferedImage, byRef, yUp);
            }
            catch (Exception ex)
            {
                throw new XImportException("", ex);
            }
        }
        else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
        {
            if (nioImageType == null)
                throw new XImportException(
                    "ImageComponent2D: NIO_IMAGE_BUFFER nioImageType is null " +defName+ " !!");

            NioImageBuffer nioBuffer = null;
            try
            {
                nioBuffer = this.parser.createNioImageBuffer(nioImageType, bufferedImage);
                if (nioBuffer == null)
                    throw new XImportException(
                        "ImageComponent2D: NIO_IMAGE_BUFFER nioBuffer is null " +defName+ " !!");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new XImportException(
                    "ImageComponent2D: NIO_IMAGE_BUFFER createImageBufferOfType failed "
                        +ex.getMessage()+ " / " +defName+ " !!", ex);
            }

            // A NIO image without an explicit format takes one derived from its buffer type. When
            // no mapping exists, it throws.
            if (imageFormat == Integer.MIN_VALUE
                    && (imageFormat = ParseUtil.imageComponentFormatForNioType(nioImageType)) == Integer.MIN_VALUE)
                throw new XImportException(
                    "ImageComponent2D: NIO_IMAGE_BUFFER getImageCompFormatFor failed " +defName+ " !!");

            try
            {
                image = new ImageComponent2D(imageFormat, nioBuffer, byRef, yUp);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                throw new XImportException(
                    "ImageComponent2D: constructor failed " +ex.getMessage()+ " / " +defName+ " !!", ex);
            }
        }

        // Read capability is set before setupNodeComponent, which then applies the remaining
        // metadata. The image is named after its ID only if metadata gave no name.
        image.setCapability(ImageComponent.ALLOW_IMAGE_READ);
        if (imageNode != null)
            this.importer.setupNodeComponent(image, imageNode);

        String name = image.getName();
        if (name == null && hasID)
        {
            name = imageId;
            image.setName(imageId);
        }
        if (name != null)
            this.namedNodes.put(name, image);
        if (hasID)
            this.shared.imageComponentCache.put(imageId, image);

        return image;
    }


    /**
     * Builds one 3D mipmap level from a metadata node whose Image children each give a slice index
     * and URL. Every slice shares the node's format, class, flip and reader settings. A USE
     * returns a cached ImageComponent3D.
     */
    private ImageComponent3D createMipMapImageComponent3D(ElementNode imageNode, String defName)
    {
        if (imageNode == null)
            return null;

        String imageId = imageNode.getId();
        boolean hasID = (imageId != null && imageId.length() > 0) ? true : false;

        if (imageNode.isUse())
        {
            ImageComponent comp = (ImageComponent)this.shared.imageComponentCache.get(imageId);
            if (comp != null && comp instanceof ImageComponent3D)
                return (ImageComponent3D)comp;
            throw new XImportException(
                "Shared ImageComponent3D MipMap not found: USE = " +imageId+ " !");
        }

        ArrayList sliceNodes = imageNode.getChildren("Image");
        int sliceCt = 0;
        if (sliceNodes == null || (sliceCt = sliceNodes.size()) <= 0)
            throw new XImportException("ImageComponent3D MipMap : No image sets !");

        int imageFormat = Integer.MIN_VALUE;
        boolean byRef = false;
        boolean yUp = false;
        boolean flipX = false;
        boolean flipY = false;
        ImageComponent.ImageClass imageClass = ImageComponent.ImageClass.BUFFERED_IMAGE;
        NioImageBuffer.ImageType nioImageType = null;
        int bufferedImageType = Integer.MIN_VALUE;
        ImageReader reader = null;
        boolean hasReader = false;

        AttributeValue attr = imageNode.getAttribute("ImageFormat");
        if (attr != null && (imageFormat = ParseUtil.parseImageFormat(attr.getString())) == Integer.MIN_VALUE)
            throw new XImportException("");

        attr = imageNode.getAttribute("ByReference");
        if (attr != null)
            byRef = attr.getBoolean();

        attr = imageNode.getAttribute("YUp");
        if (attr != null)
            yUp = attr.getBoolean();

        attr = imageNode.getAttribute("FlipX");
        if (attr != null)
            flipX = attr.getBoolean();

        attr = imageNode.getAttribute("FlipY");
        if (attr != null)
            flipY = attr.getBoolean();

        attr = imageNode.getAttribute("ImageClass");
        if (attr != null)
        {
            String className = attr.getString();
            if (className.equals("NIO_IMAGE_BUFFER"))
                imageClass = ImageComponent.ImageClass.NIO_IMAGE_BUFFER;
            else if (className.equals("BUFFERED_IMAGE"))
                imageClass = ImageComponent.ImageClass.BUFFERED_IMAGE;
            else
                throw new XImportException("");
        }

        attr = imageNode.getAttribute("ImageType");
        if (attr != null)
        {
            String typeName = attr.getString();
            if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
                bufferedImageType = ParseUtil.parseBufferedImageType(typeName, true);
            else
                nioImageType = ParseUtil.parseNioImageType(typeName, true);
        }

        ElementNode readerNode = imageNode.getChild("ImageReader");
        if (readerNode != null)
        {
            reader = createImageReader(readerNode);
            hasReader = (reader != null) ? true : false;
        }

        // Slots are placed by each slice's ImageIndex, not by child order. For example, three
        // slices need indexes 0, 1 and 2 in any order.
        BufferedImage[] images = null;
        NioImageBuffer[] buffers = null;
        if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
            images = new BufferedImage[sliceCt];
        else
            buffers = new NioImageBuffer[sliceCt];

        for (int i = 0; i < sliceCt; i++)
        {
            ElementNode sliceNode = (ElementNode)sliceNodes.get(i);

            attr = sliceNode.getAttribute("ImageIndex");
            if (attr == null)
                throw new XImportException("");
            int index = attr.getInt();

            attr = sliceNode.getAttribute("ImageUrl");
            if (attr == null)
                throw new XImportException("");
            String sliceUrl = attr.getString();

            ArrayList urls = this.importer.resolveUrls(sliceUrl, "Image", defName, false);
            boolean loaded = false;
            BufferedImage bufferedImage = null;
            if (hasReader)
            {
                Iterator urlIter = urls.iterator();
                while (urlIter.hasNext())
                {
                    URL url = (URL)urlIter.next();
                    InputStream is = null;
                    ImageInputStream iis = null;
                    try
                    {
                        is = url.openStream();
                        iis = ImageIO.createImageInputStream(is);
                        // One reader serves all slices by switching its input. It is disposed only
                        // once every slice is loaded.
                        reader.setInput(iis);
                        bufferedImage = reader.read(0, null);
                        loaded = true;
                        break;
                    }
                    catch (IOException ioex)
                    {
                        ioex.printStackTrace();
                    }
                    catch (IllegalArgumentException iaex)
                    {
                        iaex.printStackTrace();
                    }
                    finally
                    {
                        try
                        {
                            if (iis != null)
                                iis.close();
                            if (is != null)
                                is.close();
                        }
                        catch (IOException ioex) { }
                    }
                }
            }
            else
            {
                Iterator urlIter = urls.iterator();
                while (urlIter.hasNext())
                {
                    URL url = (URL)urlIter.next();
                    try
                    {
                        bufferedImage = ImageIO.read(url);
                        if (bufferedImage == null)
                            continue;
                        loaded = true;
                        break;
                    }
                    catch (IOException ioex)
                    {
                        ioex.printStackTrace();
                    }
                }
            }

            if (loaded == false)
                throw new XImportException(
                    "ImageComponent3D MM: ImageIO.read() failed for all URLs. " +defName+ " !!");
            if (bufferedImage == null)
                throw new XImportException("");

            if (flipX)
                ParseUtil.flipHorizontal(bufferedImage);
            if (flipY)
                ParseUtil.flipVertical(bufferedImage);

            if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
            {
                BufferedImage converted = bufferedImage;
                if (bufferedImageType != Integer.MIN_VALUE)
                {
                    try
                    {
                        if ((converted = this.parser.convertImageType(bufferedImageType, bufferedImage)) == null)
                            converted = bufferedImage;
                    }
                    catch (Exception ex)
                    {
                        throw new XImportException("", ex);
                    }
                }
                // Without an ImageFormat, the format comes from the slice before conversion, taken
                // once from the first slice and kept for the rest.
                if (imageFormat == Integer.MIN_VALUE)
                    imageFormat = ParseUtil.imageComponentFormatForImage(bufferedImage);
                images[index] = converted;
            }
            else if (imageClass == ImageComponent.ImageClass.NIO_IMAGE_BUFFER)
            {
                if (nioImageType == null)
                    throw new XImportException(
                        "ImageComponent3D MM: NIO_IMAGE_BUFFER nioImageType is null " +defName+ " !!");

                NioImageBuffer nioBuffer = null;
                try
                {
                    nioBuffer = this.parser.createNioImageBuffer(nioImageType, bufferedImage);
                    if (nioBuffer == null)
                        throw new XImportException(
                            "ImageComponent3D MM: NIO_IMAGE_BUFFER nioBuffer is null " +defName+ " !!");
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    throw new XImportException(
                        "ImageComponent3D MM: NIO_IMAGE_BUFFER createImageBufferOfType failed "
                            +ex.getMessage()+ " / " +defName+ " !!", ex);
                }

                if (imageFormat == Integer.MIN_VALUE
                        && (imageFormat = ParseUtil.imageComponentFormatForNioType(nioImageType)) == Integer.MIN_VALUE)
                    throw new XImportException(
                        "ImageComponent3D MM: NIO_IMAGE_BUFFER getImageCompFormatFor failed " +defName+ " !!");

                buffers[index] = nioBuffer;
            }
        }

        // Disposed only after the loop, since the same reader read every slice.
        if (hasReader)
            reader.dispose();

        ImageComponent3D image = null;
        if (imageClass == ImageComponent.ImageClass.BUFFERED_IMAGE)
            image = new ImageComponent3D(imageFormat, images, byRef, yUp);
        else
            image = new ImageComponent3D(imageFormat, buffers, byRef, yUp);

        image.setCapability(ImageComponent.ALLOW_IMAGE_READ);
        this.importer.setupNodeComponent(image, imageNode);

        String name = image.getName();
        if (name == null && hasID)
        {
            name = imageId;
            image.setName(imageId);
        }
        if (name != null)
            this.namedNodes.put(name, image);
        if (hasID)
            this.shared.imageComponentCache.put(imageId, image);

        return image;
    }


    /**
     * Picks the appearance for one geometry. Single-texture appearances get a texture coordinate
     * generator, and multi-texture units get the geometry's generators. On the first call the base
     * appearance itself is completed, and later geometries needing something different get a clone
     * that is stored and reused.
     */
    final Appearance resolveAppearance(GeometryElementReader reader)
    {
        ArrayList texCoordGens = null;
        if (reader != null)
            texCoordGens = reader.getTexCoordGenerations();

        // The single-texture generator is chosen in priority order: the appearance's own, then the
        // geometry's first, then one computed from the bounds when the geometry has no texture
        // coordinates. Otherwise it is null.
        if (this.singleTexture)
        {
            TexCoordGeneration texGen = null;
            if (texCoordGens != null && texCoordGens.size() > 0)
                texGen = (TexCoordGeneration)texCoordGens.get(0);

            // A generator of the appearance itself serves every geometry. Otherwise a geometry
            // without texture coordinates or generator gets the mapping of its own bounds.
            if (this.appTexGen == null)
            {
                if (texGen == null)
                {
                    // A generator is computed only when a reader exists and reports no texture
                    // coordinate sets. Geometry with coordinates keeps a null generator and uses
                    // them.
                    if (reader != null && reader.texCoordSetCount <= 0)
                    {
                        // Map the two largest bounding box extents onto s and t
                        Vector4f planeS = new Vector4f();
                        Vector4f planeT = new Vector4f();
                        int sAxis = 0;
                        int tAxis = 1;
                        // The same axis choice runs in double or float precision, depending on how
                        // the geometry stores its coordinates. Bounds are laid out as min and max
                        // pairs for x, y and z.
                        if (reader.doubleCoords)
                        {
                            double[] bounds = reader.getBoundsDouble();
                            double sizeX = bounds[1] - bounds[0];
                            double sizeY = bounds[3] - bounds[2];
                            double sizeZ = bounds[5] - bounds[4];
                            double size = sizeX;
                            // s takes the largest extent and t the second largest. For example,
                            // extents 1, 4, 2 give s on y and t on z, while extents 4, 1, 2 give s
                            // on x and t on z.
                            if (sizeX < sizeY)
                            {
                                sAxis = 1;
                                tAxis = 0;
                                size = sizeY;
                                if (sizeX < sizeZ)
                                {
                                    tAxis = 2;
                                    if (sizeZ > sizeY)
                                    {
                                        sAxis = 2;
                                        tAxis = 1;
                                        size = sizeZ;
                                    }
                                }
                            }
                            else if (sizeZ > sizeY)
                            {
                                tAxis = 2;
                                if (sizeZ > sizeX)
                                {
                                    sAxis = 2;
                                    tAxis = 0;
                                    size = sizeZ;
                                }
                            }

                            // A zero largest extent, meaning all vertices share one point, throws
                            // because the plane scale would divide by zero.
                            if (size <= 0.0)
                                throw new XImportException("");

                            if (sAxis == 0)
                                planeS.x = (float)(1.0 / size);
                            else if (sAxis == 1)
                                planeS.y = (float)(1.0 / size);
                            else if (sAxis == 2)
                                planeS.z = (float)(1.0 / size);
                            // Both planes are divided by the largest extent, which keeps the
                            // aspect ratio. For example, x from -2 to 2 and y from 0 to 1 give s
                            // plane 0.25,0,0,0.5 and t plane 0,0.25,0,0, so s runs 0 to 1 and t 0
                            // to 0.25.
                            planeS.w = (float)(-bounds[sAxis * 2] / size);

                            if (tAxis == 0)
                                planeT.x = (float)(1.0 / size);
                            else if (tAxis == 1)
                                planeT.y = (float)(1.0 / size);
                            else if (tAxis == 2)
                                planeT.z = (float)(1.0 / size);
                            planeT.w = (float)(-bounds[tAxis * 2] / size);
                        }
                        else
                        {
                            float[] bounds = reader.getBoundsFloat();
                            float sizeX = bounds[1] - bounds[0];
                            float sizeY = bounds[3] - bounds[2];
                            float sizeZ = bounds[5] - bounds[4];
                            float size = sizeX;
                            if (sizeX < sizeY)
                            {
                                sAxis = 1;
                                tAxis = 0;
                                size = sizeY;
                                if (sizeX < sizeZ)
                                {
                                    tAxis = 2;
                                    if (sizeZ > sizeY)
                                    {
                                        sAxis = 2;
                                        tAxis = 1;
                                        size = sizeZ;
                                    }
                                }
                            }
                            else if (sizeZ > sizeY)
                            {
                                tAxis = 2;
                                if (sizeZ > sizeX)
                                {
                                    sAxis = 2;
                                    tAxis = 0;
                                    size = sizeZ;
                                }
                            }

                            if (size <= 0.0f)
                                throw new XImportException("");

                            if (sAxis == 0)
                                planeS.x = 1.0f / size;
                            else if (sAxis == 1)
                                planeS.y = 1.0f / size;
                            else if (sAxis == 2)
                                planeS.z = 1.0f / size;
                            planeS.w = -bounds[sAxis * 2] / size;

                            if (tAxis == 0)
                                planeT.x = 1.0f / size;
                            else if (tAxis == 1)
                                planeT.y = 1.0f / size;
                            else if (tAxis == 2)
                                planeT.z = 1.0f / size;
                            planeT.w = -bounds[tAxis * 2] / size;
                        }

                        texGen = new TexCoordGeneration(
                            TexCoordGeneration.OBJECT_LINEAR, TexCoordGeneration.TEXTURE_COORDINATE_2,
                            planeS, planeT);
                    }
                }
            }
            else
                texGen = this.appTexGen;
            // The first geometry fixes the base appearance's generator, which may be null, and
            // gets the base appearance itself.
            if (this.resolved == false)
            {
                this.appearance.setTexCoordGeneration(texGen);
                this.resolved = true;
                return this.appearance;
            }

            // Generators are compared by identity, so two equal but separate generators still lead
            // to a separate clone.
            TexCoordGeneration currentTexGen = this.appearance.getTexCoordGeneration();
            if (currentTexGen != texGen)
            {
                if (this.clonedAppearances.size() > 0)
                {
                    Iterator cloneIter = this.clonedAppearances.iterator();
                    while (cloneIter.hasNext())
                    {
                        Appearance cloned = (Appearance)cloneIter.next();
                        if (cloned.getTexCoordGeneration() == texGen)
                            return cloned;
                    }
                }

                // The shallow clone keeps the base appearance's components and differs only in the
                // generator. It is stored so later geometries with the same generator share it.
                Appearance clone = (Appearance)this.appearance.cloneNodeComponent(false);
                String name = this.appearance.getName();
                if (name != null && name.length() > 0)
                    clone.setName(name+ "_Clone" +Integer.toString(this.cloneCounter++));
                clone.setTexCoordGeneration(texGen);
                this.clonedAppearances.add(clone);
                return clone;
            }
            return this.appearance;
        }

        if (this.multiTexture)
        {
            // With no units there is nothing to resolve, and null is returned.
            if (this.unitCount <= 0)
                return null;

            if (this.resolved == false)
            {
                // The states and unitCount must agree, or the appearance is rejected. Shared units
                // are left exactly as they were USEd.
                if (this.textureUnitStates != null && this.textureUnitStates.length == this.unitCount)
                {
                    for (int i = 0; i < this.unitCount; i++)
                    {
                        if (this.sharedUnit[i])
                            continue;
                        this.textureUnitStates[i].setTexture((Texture)this.unitTextures.get(i));
                        if (this.unitAttributes != null && this.unitAttributes.size() > i)
                            this.textureUnitStates[i].setTextureAttributes(
                                (TextureAttributes)this.unitAttributes.get(i));
                        // A geometry's generator fills a unit only when metadata did not already
                        // give that unit one.
                        if (texCoordGens != null && this.textureUnitStates[i].getTexCoordGeneration() == null
                                && texCoordGens.size() > i)
                            this.textureUnitStates[i].setTexCoordGeneration(
                                (TexCoordGeneration)texCoordGens.get(i));
                    }
                    this.appearance.setTextureUnitState(this.textureUnitStates);
                    this.resolved = true;
                    // Returns null here, as when nothing differs below. Only a geometry whose
                    // generators differ receives a returned appearance.
                    return null;
                }
                throw new XImportException("");
            }

            boolean changed = false;
            int genCount = 0;
            if (texCoordGens != null)
                genCount = texCoordGens.size();

            // A geometry may bring fewer generators than there are units, but not more.
            int unitCt = this.appearance.getTextureUnitCount();
            if (genCount > unitCt)
                throw new XImportException(
                    "RefAppearance: unitCtNew > unitCt = " +genCount+ " / " +unitCt);

            // Each non-shared unit's current generator is compared with the geometry's at the same
            // index, with a missing entry counting as null. The first difference triggers cloning.
            TextureUnitState[] states = this.appearance.getTextureUnitState();
            TexCoordGeneration texGen = null;
            for (int i = 0; i < unitCt; i++)
            {
                if (this.sharedUnit[i])
                    continue;
                TexCoordGeneration currentTexGen = states[i].getTexCoordGeneration();
                // Units beyond genCount are compared against null, as a clone sets them.
                if (genCount > i)
                    texGen = (TexCoordGeneration)texCoordGens.get(i);
                else
                    texGen = null;
                if (currentTexGen != texGen)
                {
                    changed = true;
                    break;
                }
            }

            if (changed == false)
                return null;

            Appearance found = null;
            // A clone made for an earlier geometry is reused when its generations match.
            if (this.refAppearances.size() > 0)
            {
                Iterator refIter = this.refAppearances.iterator();
                while (refIter.hasNext())
                {
                    Appearance refApp = (Appearance)refIter.next();
                    TextureUnitState[] refStates = refApp.getTextureUnitState();
                    int refUnitCt = refApp.getTextureUnitCount();
                    boolean matches = true;
                    for (int i = 0; i < refUnitCt; i++)
                    {
                        TexCoordGeneration currentTexGen = refStates[i].getTexCoordGeneration();
                        if (genCount > i)
                            texGen = (TexCoordGeneration)texCoordGens.get(i);
                        else
                            texGen = null;
                        if (currentTexGen != texGen)
                        {
                            matches = false;
                            break;
                        }
                    }
                    if (matches)
                    {
                        found = refApp;
                        break;
                    }
                }
            }

            if (found != null)
                return found;

            // The shallow clone shares the base appearance's TextureUnitState objects, so each
            // state is copied before its generator is changed. The base and earlier clones are
            // left untouched.
            Appearance clone = (Appearance)this.appearance.cloneNodeComponent(false);
            String name = this.appearance.getName();
            if (name != null && name.length() > 0)
                clone.setName(name+ "_Clone" +Integer.toString(this.cloneCounter++));

            TextureUnitState[] cloneStates = clone.getTextureUnitState();
            int cloneUnitCt = clone.getTextureUnitCount();
            // The clone's units are copies that receive the geometry's generations by index; units
            // past the end of the list are set to null.
            for (int i = 0; i < cloneUnitCt; i++)
            {
                cloneStates[i] = (TextureUnitState)cloneStates[i].cloneNodeComponent(false);
                if (genCount > i)
                    cloneStates[i].setTexCoordGeneration((TexCoordGeneration)texCoordGens.get(i));
                else
                    cloneStates[i].setTexCoordGeneration(null);
            }
            clone.setTextureUnitState(cloneStates);
            this.refAppearances.add(clone);
            return clone;
        }

        // An appearance with neither kind of texture is the same for every geometry.
        return this.appearance;
    }
}
