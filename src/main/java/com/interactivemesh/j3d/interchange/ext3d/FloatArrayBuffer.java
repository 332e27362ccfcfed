/*
 * Records an element count in count; data and buffer start null and are left for package code to
 * fill.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.nio.FloatBuffer;

final class FloatArrayBuffer {
	
	int count = 0;
	
	float[] data = null;
	FloatBuffer buffer = null;
	
	
	FloatArrayBuffer(int size, String field, boolean alpha) {
		count = size;
	}
}
