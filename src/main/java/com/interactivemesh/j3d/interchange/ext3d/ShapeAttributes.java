package com.interactivemesh.j3d.interchange.ext3d;

import java.util.ArrayList;

final class ShapeAttributes {
		
	String name = null;
	
	boolean interleaved = false;
	
	int capacity = 0;
	int flags = 0;
	
	ArrayList values = null;
	ArrayList indexes = null;
	ArrayList entries = null;
	
	
	ShapeAttributes(String xname, boolean xinterleaved, int xflags, int valueCount, int indexCount) {
		name = xname;
		interleaved = xinterleaved;
		flags = xflags;
		
		// Example: 8 values and 12 indices give a capacity of 20.
		capacity = valueCount + indexCount;
		
		// Only one of indexes and values is created, depending on interleaved; the other stays
		// null.
		if (interleaved) {
			indexes = new ArrayList(capacity);
		}
		else {
			values = new ArrayList(capacity);
		}
		
		entries = new ArrayList(capacity);
	}
}
