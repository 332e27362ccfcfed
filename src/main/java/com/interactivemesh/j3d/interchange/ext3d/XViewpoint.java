/*
 * Holds a camera viewpoint: center of rotation, axis-angle orientation, position, field of view
 * and a description. The defaults are the origin, no rotation about z, position (0, 0, 10) and
 * Math.PI / 4. Only package code can construct it, and the getters copy values into
 * caller-supplied objects, throwing NullPointerException for null targets, so the stored state
 * cannot be changed from outside.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public final class XViewpoint
{
    private Point3d     centerOfRotation    = new Point3d(0.0d, 0.0d, 0.0d);
    private AxisAngle4d orientation         = new AxisAngle4d(0.0d, 0.0d, 1.0d, 0.0d);
    private Point3d     position            = new Point3d(0.0d, 0.0d, 10.0d);
    private double      fieldOfView         = Math.PI / 4;
    private String      description         = null;
    
    private XViewpoint()
    {
    }
    
    XViewpoint(
                Point3d     center,
                AxisAngle4d rotation,
                Point3d     position,
                double      fieldOfView,
                String      description    )
    {
        this();
        
        // Values are copied into the existing fields rather than keeping the argument objects, so
        // later changes to the arguments do not reach this viewpoint.
        centerOfRotation.set(center);
        orientation.set(rotation);
        this.position.set(position);
        
        this.fieldOfView = fieldOfView;
        this.description = description;
    }
    
    public final String getDescription()
    {
        return description;
    }
    
    public final double getFieldOfView()
    {
        return fieldOfView;
    }
    
    public final void getCenterOfRotation(Point3d center)
    {
        if( center==null )
        {
            throw new NullPointerException("center is null !!");
        }
        
        center.set(centerOfRotation);
    }
    
    public final void getOrientation(AxisAngle4d rotation)
    {
        if( rotation==null )
        {
            throw new NullPointerException("rotation is null !!");
        }
        
        rotation.set(orientation);
    }

    public final void getPosition(Point3d position)
    {
        if( position==null )
        {
            throw new NullPointerException("position is null !!");
        }
        
        position.set(this.position);
    }

    public final void getViewingTransform(Transform3D transform)
    {
        if( transform==null )
        {
            throw new NullPointerException("transform is null !!");
        }
        
        // set(AxisAngle4d) replaces the whole matrix with the rotation and no translation, so it
        // must come before setTranslation; in the reverse order the position would be wiped. With
        // the defaults this gives the identity rotation translated to (0, 0, 10).
        transform.set(orientation);
        transform.setTranslation(new Vector3d(position));
    }
}
