/*
 * Picks, by the object's runtime type, a mask of capability indices that may be touched. It then
 * sets or clears each of those indices on the object from two caller-supplied bit patterns: one
 * for the capabilities themselves and one for their frequent-use hints. getCapabilityMask only
 * reads the static mask fields, and applyCapabilities walks indices 0 to maxCapabilityIndex-1
 * against that mask. A negative pattern means leave that kind of bit alone, so callers can update
 * capabilities, frequency hints, both or neither. Objects of unlisted types, and null, get a zero
 * mask and are left unchanged.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DecalGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Link;
import javax.media.j3d.Material;
import javax.media.j3d.NodeComponent;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeObject;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.ViewSpecificGroup;

/* Sets or clears the capability bits of scene graph objects,
*  limited to the bits allowed for each object type.
*/
final class CapabilityBits
{
    /* Contains capability bits for Group nodes */
    private static long branchGroupBits         = 211106232795131L;
    /**
     * Each mask is a bit pattern where bit i allows capability index i to be touched; only bits
     * below maxCapabilityIndex are ever read.
     */
    private static long decalGroupBits          = 211106233057275L;
    private static long groupBits               = 211106232664059L;
    /**
     * Each alias copies the value of decalGroupBits or branchGroupBits at class initialisation,
     * which works only because those fields are declared above; assigning a new value to the
     * source field later does not update the alias.
     */
    private static long orderedGroupBits        = decalGroupBits;
    private static long sharedGroupBits         = branchGroupBits;
    private static long switchBits              = decalGroupBits;
    private static long transformGroupBits      = decalGroupBits;
    private static long viewSpecificGroupBits   = decalGroupBits;

    /* Contains capabilities bits for Leaf nodes */
    private static long behaviorBits            = 211106232537083L;
    private static long shape3DBits             = 211106233581563L;
    /**
     * OrientedShape3D has its own mask, and getCapabilityMask tests for it before Shape3D so that
     * it is not given the plain Shape3D mask.
     */
    private static long orientedShape3DBits     = 211106500968443L;
    private static long linkBits                = 211106232549371L;

    /* NodeComponent bits */
    private static long appearanceBits          = 4194303L;
    /**
     * ShaderAppearance has a separate mask that is checked before Appearance, because a
     * ShaderAppearance also passes the Appearance test.
     */
    private static long shaderAppearanceBits    = 67108863L;
    private static long coloringAttributesBits  = 15L;
    private static long lineAttributesBits      = 63L;
    /**
     * Small masks cover only the lowest indices; for example 3 lets indices 0 and 1 be changed,
     * and 15 lets indices 0 to 3 be changed.
     */
    private static long materialBits            = 3L;
    private static long pointAttributesBits     = 15L;
    private static long polygonAttributesBits   = 255L;
    private static long renderingAttributesBits = 65535L;
    private static long textureBits             = 32767L;
    private static long texture2DBits           = 65535L;
    private static long textureAttributesBits   = 1023L;
    private static long texCoordGenerationBits  = 63L;
    private static long textureUnitStateBits    = 3L;
    private static long transparencyAttributesBits = 63L;
    private static long imageComponentBits      = 15L;

    /* Geometry */
    private static long geometryArrayBits        = 16646655L;
    /**
     * IndexedGeometryArray is tested before GeometryArray, so indexed geometry gets this mask
     * instead of geometryArrayBits.
     */
    private static long indexedGeometryArrayBits = 67108863L;

    /* Shader */
    private static long shaderProgramBits      = 3L;
    private static long shaderAttributeSetBits = 3L;
    private static long shaderAttributeObjectBits = 3L;
    
    /**
     * Upper bound of the index loop: indices 0 to 49 are visited, and mask or pattern bits at 50
     * and above are ignored.
     */
    private static int maxCapabilityIndex = 50;

    /**
     * Returns the allowed-index mask for the object's most specific listed type, or 0 when no
     * branch matches. Subclasses are tested before their superclasses wherever both appear,
     * because the first matching branch wins; reordering a pair such as Texture2D and Texture
     * would silently give the subclass the parent's mask.
     */
    private static synchronized long getCapabilityMask (SceneGraphObject sgo)
    {
        long mask = 0;

        // Null fails every instanceof test, so a null object falls through and yields 0.
        if (sgo instanceof NodeComponent)
        {
            if (sgo instanceof Material)
            {
                mask = materialBits;
            }
            else
                if (sgo instanceof TransparencyAttributes)
            {
                mask = transparencyAttributesBits;
            }
            else
                if (sgo instanceof PolygonAttributes)
            {
                mask = polygonAttributesBits;
            }
            else
                if (sgo instanceof LineAttributes)
            {
                mask = lineAttributesBits;
            }
            else
                if (sgo instanceof ColoringAttributes)
            {
                mask = coloringAttributesBits;
            }
            else
                if (sgo instanceof RenderingAttributes)
            {
                mask = renderingAttributesBits;
            }
            else
                if (sgo instanceof PointAttributes)
            {
                mask = pointAttributesBits;
            }
            else
                if (sgo instanceof IndexedGeometryArray)
            {
                mask = indexedGeometryArrayBits;
            }
            else
                if (sgo instanceof GeometryArray)
            {
                mask = geometryArrayBits;
            }
            else
                if (sgo instanceof ShaderAppearance)
            {
                mask = shaderAppearanceBits;
            }
            else
                if (sgo instanceof Appearance)
            {
                mask = appearanceBits;
            }
            else
                if (sgo instanceof Texture2D)
            {
                mask = texture2DBits;
            }
            else
                if (sgo instanceof Texture)
            {
                mask = textureBits;
            }
            else
                if (sgo instanceof TexCoordGeneration)
            {
                mask = texCoordGenerationBits;
            }
            else
                if (sgo instanceof TextureAttributes)
            {
                mask = textureAttributesBits;
            }
            else
                if (sgo instanceof TextureUnitState)
            {
                mask = textureUnitStateBits;
            }
            else
                if (sgo instanceof ImageComponent)
            {
                mask = imageComponentBits;
            }
            else
                if (sgo instanceof ShaderAttributeObject)
            {
                mask = shaderAttributeObjectBits;
            }
            else
                if (sgo instanceof ShaderAttributeSet)
            {
                mask = shaderAttributeSetBits;
            }
            else
                if (sgo instanceof ShaderProgram)
            {
                mask = shaderProgramBits;
            }
        }
        else
            if (sgo instanceof Group)
        {
            // Any Group starts with the generic mask, which is kept for plain Group and for
            // subclasses not named below; the named subclasses then replace it.
            mask = groupBits;

            if (sgo instanceof TransformGroup)
            {
                mask = transformGroupBits;
            }
            else
                if  (sgo instanceof BranchGroup)
            {
                mask = branchGroupBits;
            }
            else
                if  (sgo instanceof SharedGroup)
            {
                mask = sharedGroupBits;
            }
            else
                if  (sgo instanceof Switch)
            {
                mask = switchBits;
            }
            else
                if  (sgo instanceof ViewSpecificGroup)
            {
                mask = viewSpecificGroupBits;
            }
            else
                if  (sgo instanceof DecalGroup)
            {
                mask = decalGroupBits;
            }
            else
                if  (sgo instanceof OrderedGroup)
            {
                mask = orderedGroupBits;
            }
        }
        else
            if (sgo instanceof OrientedShape3D)
        {
            // Leaf types are reached only when the object is neither a NodeComponent nor a Group;
            // a NodeComponent of a type not listed above stays at 0 and never gets here.
            mask = orientedShape3DBits;
        }
        else
            if (sgo instanceof Shape3D)
        {
            mask = shape3DBits;
        }
        else
            if (sgo instanceof Behavior)
        {
            mask = behaviorBits;
        }
        else
            if (sgo instanceof Link)
        {
            mask = linkBits;
        }

        return mask;
    }

    /**
     * Applies the two patterns to sgo, touching only indices whose bit is set in the type's mask;
     * indices outside the mask keep their state. Within the mask, a set bit in capabilities calls
     * setCapability and a clear bit calls clearCapability, and frequentCapabilities does the same
     * for the frequent flags. Java 3D throws RestrictedAccessException for capability changes on a
     * live or compiled object, so this must run before the object is made live or compiled.
     */
    static synchronized void applyCapabilities(
                                                SceneGraphObject    sgo,
                                                long                capabilities,
                                                long                frequentCapabilities)
    {
        long mask = getCapabilityMask(sgo);

        // A zero mask means an unlisted type or null, and nothing is done, so setCapability is
        // never reached with a null object.
        if (mask!=0)
        {
            // A single moving bit that is tested against the mask and the patterns; it starts at
            // index 0 and is shifted once per loop step in every branch below.
            long indexBit = 0x0000000000000001;
            int  i;
    
            // A pattern is used only when it is non-negative, i.e. its sign bit is clear; any
            // negative value, such as -1, skips it. The three branches cover both patterns,
            // capabilities only, and frequency hints only; when both are negative, no branch runs.
            if (capabilities>=0 && frequentCapabilities>=0)
            {
                for(i=0;i<maxCapabilityIndex;i++)
                {
                    if ( (mask & indexBit)!=0 )
                    {
                        // Example: for a Material, mask 3 with capabilities 2 clears index 0 and
                        // sets index 1, and indices 2 to 49 are not touched.
                        if ((capabilities & indexBit)!=0)
                        {
                            sgo.setCapability(i);
                        }
                        else
                        {
                            sgo.clearCapability(i);
                        }
        
                        if ((frequentCapabilities & indexBit)!=0)
                        {
                            sgo.setCapabilityIsFrequent(i);
                        }
                        else
                        {
                            sgo.clearCapabilityIsFrequent(i);
                        }
                    }
    
                    // indexBit moves one bit per index; after i steps it is 1L<<i, e.g. i=3 gives
                    // 8.
                    indexBit = indexBit << 1;
                }
            }
            else
                if (capabilities>=0)
            {
                // Only capabilities is non-negative here, so the frequent flags keep their current
                // state.
                for(i=0;i<maxCapabilityIndex;i++)
                {
                    if ( (mask & indexBit)!=0 )
                    {
                        if ((capabilities & indexBit)!=0)
                        {
                            sgo.setCapability(i);
                        }
                        else
                        {
                            sgo.clearCapability(i);
                        }
                    }
    
                    indexBit = indexBit << 1;
                }
            }
            else
                if (frequentCapabilities>=0)
            {
                // Reached when capabilities is negative and frequentCapabilities is not; only the
                // frequent flags are changed.
                for(i=0;i<maxCapabilityIndex;i++)
                {
                    if ( (mask & indexBit)!=0 )
                    {
                        if ((frequentCapabilities & indexBit)!=0)
                        {
                            sgo.setCapabilityIsFrequent(i);
                        }
                        else
                        {
                            sgo.clearCapabilityIsFrequent(i);
                        }
                    }
    
                    indexBit = indexBit << 1;
                }
            }
        }
    }
}
