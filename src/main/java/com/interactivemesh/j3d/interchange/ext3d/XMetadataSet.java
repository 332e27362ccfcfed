/*
 * Holds a metadata node's child sets and values, each in insertion order, and answers lookups over
 * them by name. Package code fills it through addSet and addValue, and callers read it through the
 * public getters; the name lookups compare with equals against each element's getName(). The lists
 * are created lazily on the first non-null add, and every getter treats a missing or empty list as
 * nothing found.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.util.ArrayList;
import java.util.Iterator;

public final class XMetadataSet extends XMetadata
{
    /**
     * Both lists stay null until the first non-null element of their kind is added; duplicates and
     * repeated names are kept.
     */
    private ArrayList sets      = null;
    private ArrayList values    = null;
    
    private XMetadataSet()
    {
    }        
    
    XMetadataSet(String defName, String name)
    {
        super(defName, name);
    }
    
    @Override
    public final String toString()
    {
        return super.toString() + " - Name = " + getName();
    }
    
    /**
     * Null arguments are ignored, so no list is created for them.
     */
    final void addSet(XMetadataSet set)
    {
        if (set!=null)
        {
            if (sets==null)
            {
                sets = new ArrayList();
            }
            
            sets.add(set);
        }
    }
    
    final void addValue(XMetadataValue value)
    {
        if (value!=null)
        {
            if (values==null)
            {
                values = new ArrayList();
            }
            
            values.add(value);
        }
    }
    
    /**
     * Returns a new array holding the current sets, or null rather than an empty array when none
     * were added.
     */
    public final XMetadataSet[] getAllSets()
    {
        XMetadataSet[] result = null;
        
        if( sets!=null && !sets.isEmpty() )
        {
            result = new XMetadataSet[sets.size()];
            sets.toArray(result);   // side effect : set on result
        }        
        
        return result;
    }    
    
    public final XMetadataValue[] getAllValues()
    {
        XMetadataValue[] result = null;
        
        if( values!=null && !values.isEmpty() )
        {
            result = new XMetadataValue[values.size()];
            values.toArray(result); // side effect : set on result
        }
        
        return result;
    }

    /**
     * Returns every child set whose name equals name, in insertion order; with children named a,
     * b, a, getSets("a") gives two sets. When sets exist but none match, the result is an empty
     * array, whereas no sets at all gives null, so callers must check for both. A null name
     * matches nothing.
     */
    public final XMetadataSet[] getSets(String name)
    {
        XMetadataSet[] result = null;
        
        if( sets!=null && !sets.isEmpty() )
        {
            ArrayList tmpSet = new ArrayList();
            XMetadataSet meta = null;
            for(Iterator i = sets.iterator(); i.hasNext();)
            {
                meta = (XMetadataSet) i.next();
                if( meta.getName().equals(name) )
                {
                    tmpSet.add(meta);
                }
            }
        
            result = new XMetadataSet[tmpSet.size()];
            tmpSet.toArray(result);   // side effect : set on result
        }
        
        return result;
    }

    /**
     * Uses the same filtering as getSets, applied to the values list, with the same null versus
     * empty-array results.
     */
    public final XMetadataValue[] getValues(String name)
    {
        XMetadataValue[] result = null;
        
        if( values!=null && !values.isEmpty() )
        {
            ArrayList tmpValues = new ArrayList();
            XMetadataValue meta = null;
            for(Iterator i = values.iterator(); i.hasNext();)
            {
                meta = (XMetadataValue) i.next();
                if( meta.getName().equals(name) )
                {
                    tmpValues.add(meta);
                }
            }
        
            result = new XMetadataValue[tmpValues.size()];
            tmpValues.toArray(result);   // side effect : set on result
        }
        
        return result;
    }

    /**
     * Returns only the first set with a matching name in insertion order, or null when none
     * matches; later sets with the same name are reachable only through getSets.
     */
    public final XMetadataSet getSet(String name)
    {
        if( sets!=null && !sets.isEmpty() )
        {
            XMetadataSet set = null;
            for(Iterator i = sets.iterator(); i.hasNext();)
            {
                set = (XMetadataSet) i.next();
                if( set.getName().equals(name) )
                {
                    return set;
                }
            }
        }
        
        return null;
    }

    public final XMetadataValue getValue(String name)
    {
        if( values!=null && !values.isEmpty() )
        {
            XMetadataValue value = null;
            for(Iterator i = values.iterator(); i.hasNext();)
            {
                value = (XMetadataValue) i.next();
                if( value.getName().equals(name) )
                {
                    return value;
                }
            }
        }
        
        return null;
    }
    
}
