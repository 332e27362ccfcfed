/*
 * Maps each Java 3D GeometryArray vertex-format flag to an enum constant that stores that flag's
 * bit value. getGeometryArrayBit turns a constant into its bit, and valueFor turns a bit back into
 * the constant.
 */
package com.interactivemesh.j3d;

import javax.media.j3d.GeometryArray;

public enum VertexFormat {
	COORDINATES(GeometryArray.COORDINATES),
	NORMALS(GeometryArray.NORMALS),
	COLOR_3(GeometryArray.COLOR_3),
	COLOR_4(GeometryArray.COLOR_4),
	TEXTURE_COORDINATE_2(GeometryArray.TEXTURE_COORDINATE_2),
	TEXTURE_COORDINATE_3(GeometryArray.TEXTURE_COORDINATE_3),
	TEXTURE_COORDINATE_4(GeometryArray.TEXTURE_COORDINATE_4),
	VERTEX_ATTRIBUTES(GeometryArray.VERTEX_ATTRIBUTES),
	USE_COORD_INDEX_ONLY(GeometryArray.USE_COORD_INDEX_ONLY),
	BY_REFERENCE(GeometryArray.BY_REFERENCE),
	BY_REFERENCE_INDICES(GeometryArray.BY_REFERENCE_INDICES),
	INTERLEAVED(GeometryArray.INTERLEAVED),
	USE_NIO_BUFFER(GeometryArray.USE_NIO_BUFFER);
	
	
	/**
	 * The Integer.MIN_VALUE start value is always replaced, because the only constructor assigns
	 * the flag bit passed in.
	 */
	private int geometryArrayBit = Integer.MIN_VALUE;
	
	private VertexFormat(int bit) { geometryArrayBit = bit; }

    
    /**
     * Returns enum instance for a specified bit value of a GeometryArray vertex component flag.
     */
	public static VertexFormat valueFor(int bit) {
		// Compares the argument against each flag in declaration order and returns on the first
		// match. The argument must equal a single flag exactly: a combined mask such as
		// COORDINATES | NORMALS matches no branch and throws IllegalArgumentException.
		if (bit == GeometryArray.COORDINATES)
			return VertexFormat.COORDINATES;
		else if (bit == GeometryArray.NORMALS)
			return VertexFormat.NORMALS;
		else if (bit == GeometryArray.COLOR_3)
			return VertexFormat.COLOR_3;
		else if (bit == GeometryArray.COLOR_4)
			return VertexFormat.COLOR_4;
		else if (bit == GeometryArray.TEXTURE_COORDINATE_2)
			return VertexFormat.TEXTURE_COORDINATE_2;
		else if (bit == GeometryArray.TEXTURE_COORDINATE_3)
			return VertexFormat.TEXTURE_COORDINATE_3;
		else if (bit == GeometryArray.TEXTURE_COORDINATE_4)
			return VertexFormat.TEXTURE_COORDINATE_4;
		else if (bit == GeometryArray.VERTEX_ATTRIBUTES)
			return VertexFormat.VERTEX_ATTRIBUTES;
		else if (bit == GeometryArray.USE_COORD_INDEX_ONLY)
			return VertexFormat.USE_COORD_INDEX_ONLY;
		else if (bit == GeometryArray.BY_REFERENCE)
			return VertexFormat.BY_REFERENCE;
		else if (bit == GeometryArray.BY_REFERENCE_INDICES)
			return VertexFormat.BY_REFERENCE_INDICES;
		else if (bit == GeometryArray.INTERLEAVED)
			return VertexFormat.INTERLEAVED;
		else if (bit == GeometryArray.USE_NIO_BUFFER)
			return VertexFormat.USE_NIO_BUFFER;
		else
			throw new IllegalArgumentException("bit doesn't specify an vertex component flag = "+bit+" !!");
	}
	
	/**
	 * Returns GeometryArray vertex component flag bit.
	 */
	public final int getGeometryArrayBit() { return geometryArrayBit; }
	
} // end enum VertexFormat
