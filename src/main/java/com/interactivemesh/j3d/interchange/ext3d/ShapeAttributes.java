package com.interactivemesh.j3d.interchange.ext3d;

import java.util.ArrayList;

final class ShapeAttributes {
		
	String name = null;
	
	boolean byBuffer = false;
	
	int capacity = 0;
	int texCoordDim = 0;
	
	ArrayList values = null;
	ArrayList buffers = null;
	ArrayList entries = null;
	
	
	ShapeAttributes(String name, boolean byBuffer, int texCoordDim, int valueCount, int genCount) {
		this.name = name;
		this.byBuffer = byBuffer;
		this.texCoordDim = texCoordDim;
		
		capacity = valueCount + genCount;
		
		// Only one of buffers and values is created, depending on byBuffer; the other stays
		// null.
		if (byBuffer) {
			buffers = new ArrayList(capacity);
		}
		else {
			values = new ArrayList(capacity);
		}
		
		entries = new ArrayList(capacity);
	}
}
