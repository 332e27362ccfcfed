package com.interactivemesh.j3d.interchange.ext3d;

/**
 * A float triple with open fields. add and normalize change its hashCode, so it must not be
 * mutated while it is a key in a hash map.
 */
final class FloatVector3 {
	
	float xValue = 0.0f;
	float yValue = 0.0f;
	float zValue = 0.0f;
	
	
	/**
	 * @param o
	 * @return True equal, false not.
	 */
	@Override
	public final boolean equals(Object o) {
		// o must be a FloatVector3; other types throw ClassCastException.
		FloatVector3 ref = (FloatVector3)o;
		
		return ((xValue == ref.xValue) && (yValue == ref.yValue) && (zValue == ref.zValue));
	}
	
	
    /**
     * @return The hashCode for the object.
     */
	@Override
	public final int hashCode() {
		long bits = 1L;
		
		bits = 31L * bits + Float.floatToRawIntBits(xValue);
		bits = 31L * bits + Float.floatToRawIntBits(yValue);
		bits = 31L * bits + Float.floatToRawIntBits(zValue);
		
		return (int)(bits ^ (bits >> 32));
	}


	/**
	 * @return The String.
	 */
	@Override
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("(");
		buf.append(xValue);
		buf.append(", ");
		buf.append(yValue);
		buf.append(", ");
		buf.append(zValue);
		buf.append(")");
		
		return buf.toString();
	}
	
    
	/**
	 * Stores the components, turning -0.0f into 0.0f.
	 */
	FloatVector3(GeometryOutput outer, float x, float y, float z) {
		
		// Like DoubleVector3, -0.0f is stored as 0.0f so that equal vectors hash alike.
		if (x == 0.0f) {
			xValue = 0.0f;
		}
		else {
			xValue = x;
		}
		
		if (y == 0.0f) {
			yValue = 0.0f;
		}
		else {
			yValue = y;
		}
		
		if (z == 0.0f) {
			zValue = 0.0f;
		}
		else {
			zValue = z;
		}
	}
	
	
	/**
	 * Adds the given components to this vector.
	 */
	final void add(float x, float y, float z) {
		xValue += x;
		yValue += y;
		zValue += z;
	}
	
	
	/**
	 * Scales this vector to unit length, unless its length is zero.
	 */
	final void normalize() {
		float length;
		
		// A zero-length vector is left unchanged. Example: (3, 4, 0) has length 5 and becomes
		// (0.6, 0.8, 0).
		if ((length = (float)Math.sqrt(xValue * xValue + yValue * yValue + zValue * zValue)) != 0.0f) {
			float scale = 1.0f / length;
			
			xValue *= scale;
			yValue *= scale;
			zValue *= scale;
		}
	}
}
