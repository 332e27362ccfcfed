/*
 * Wraps one named metadata value whose payload is kept as an Object, with typed getters that cast
 * the payload to an array type and read element 0.
 */
package com.interactivemesh.j3d.interchange.ext3d;

public final class XMetadataValue extends XMetadata
{
    private Object value = null;
    
    private XMetadataValue()
    {
    }
    
    XMetadataValue(String defName, String name, Object data)
    {
        super(defName, name);
        value = data;
    }
    
    @Override
    public final String toString()
    {
        return super.toString() + " - Name = " + getName();
    }
    
    public final Object getValue()
    {
        return value;
    }
    
    /**
     * new Boolean(String) yields true only for "true" in any letter case; every typed getter fails
     * if the payload is null, empty or of another array type.
     */
    public final boolean getBoolean()
    {
        return new Boolean(((String[]) value)[0]).booleanValue();
    }

    public final double getDouble()
    {
        return ((double[]) value)[0];
    }

    public final float getFloat()
    {
        return ((float[]) value)[0];
    }
    
    public final int getInt()
    {
        return ((int[]) value)[0];
    }

    public final String getString()
    {
        return ((String[]) value)[0];
    }
    
}
