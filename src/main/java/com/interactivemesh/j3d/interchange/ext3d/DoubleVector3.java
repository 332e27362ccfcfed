/*
 * Immutable triple of doubles with value equality and a hash, so equal points can be matched as
 * keys in hashed collections. The constructor normalizes signed zero so that equals and hashCode
 * agree.
 */
package com.interactivemesh.j3d.interchange.ext3d;

final class DoubleVector3 {
	
	private double xValue = 0.0;
	private double yValue = 0.0;
	private double zValue = 0.0;
	
	
	/**
	 * @param o
	 * @return True equal, false not.
	 */
	@Override
	public final boolean equals(Object o) {
		DoubleVector3 ref = (DoubleVector3)o;
		
		// The == test counts -0.0 and 0.0 as equal, yet their raw bits differ, which is why the
		// constructor stores only positive zero.
		return ((xValue == ref.xValue) && (yValue == ref.yValue) && (zValue == ref.zValue));
	}
	
	
    /**
     * @return The hashCode for the object.
     */
	@Override
	public final int hashCode() {
		long bits = 1L;
		
		bits = 31L * bits + Double.doubleToRawLongBits(xValue);
		bits = 31L * bits + Double.doubleToRawLongBits(yValue);
		bits = 31L * bits + Double.doubleToRawLongBits(zValue);
		
		// Folds the 64-bit accumulator into 32 bits by XOR of its high and low halves.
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
	 * Stores the components, turning -0.0 into 0.0.
	 */
	DoubleVector3(GeometryOutput outer, double x, double y, double z) {
		
		// The test x == 0.0 also holds for -0.0, so assigning the literal 0.0 drops the sign bit.
		if (x == 0.0) {
			xValue = 0.0;
		}
		else {
			xValue = x;
		}
		
		if (y == 0.0) {
			yValue = 0.0;
		}
		else {
			yValue = y;
		}
		
		if (z == 0.0) {
			zValue = 0.0;
		}
		else {
			zValue = z;
		}
	}
}
