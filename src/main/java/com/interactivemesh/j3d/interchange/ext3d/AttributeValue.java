/*
 * Holds one metadata attribute whose value is kept as an Object and cast on each read. The scalar
 * getters each cast it to an array of the matching type and return element 0, so the caller must
 * know the stored type. getBounds reads a double array as a sphere, a box or a polytope, and keeps
 * the result only when the entry has a key.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import javax.media.j3d.BoundingBox;
import javax.media.j3d.BoundingPolytope;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.vecmath.Point3d;
import javax.vecmath.Vector4d;

final class AttributeValue extends NamedMetaData {
	
	private Object value = null;
	private Bounds bounds = null; // as a local cache
	
	
	AttributeValue(String key, String name, Object value) {	
		super(key, name);
		
		this.value = value;
	}
	
	
	/**
	 * @return The String representation.
	 */
	@Override
	public final String toString() {
		return "MetaDataOne Name = " + getName() + " !";
	}
	
	
	final Object getValue() {
		return value;
	}


	final boolean getBoolean() {
		// Only "true" in any letter case yields true; any other text yields false.
		return (new Boolean(((String[])value)[0])).booleanValue();
	}
	
	
	final double getDouble() {
		return ((double[])value)[0];
	}
	
	
	final float getFloat() {
		return ((float[])value)[0];	
	}
	
	
	final int getInt() {
		return ((int[])value)[0];	
	}
	
	
	final String getString() {
		return ((String[])value)[0];	
	}
	

	/**
	 * Builds a sphere (4 values), a box (6 values) or a polytope (multiples of 4, at least 16).
	 * 
	 * @return The Bounds; throws XImportException for any other length.
	 */
	final Bounds getBounds() {
		if (bounds != null) {
			return bounds;
		}
		else {
			double[] values = (double[])value;
			
			Bounds newBounds = null;
			
			int len = values.length;
			
			if (len == 4) {
				newBounds = new BoundingSphere(new Point3d(values[0], values[1], values[2]), values[3]);
			}
			else if (len == 6) {
				newBounds = new BoundingBox(new Point3d(values[0], values[1], values[2]), new Point3d(values[3], values[4], values[5]));
			}
			else if ((len >= 16) && ((len % 4) == 0)) {
				// Walks the flat array four values at a time, one plane per group; 24 values give
				// 6 planes (a, b, c, d).
				int index = 0;
				
				// len becomes the plane count from here on.
				Vector4d[] planes = new Vector4d[len /= 4];
				
				for (int i = 0; i < len; i++) {
					planes[i] = new Vector4d(values[index++], values[index++], values[index++], values[index++]);
				}
				
				newBounds = new BoundingPolytope(planes);
			}
			
			// Reached with a null result for any other length, such as 5 or 12, since 12 is below
			// the polytope minimum of 16.
			if (newBounds == null) {
				throw new XImportException("Metadata Bounds failed: length = " + len + " !!");
			}
			
			// Entries without a key rebuild their Bounds on every call.
			if (getId() != null) {
				bounds = newBounds;
			}
			
			return newBounds;
		}
	}
}
