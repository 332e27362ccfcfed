/*
 * Builds Java 3D geometry data from a parsed 3D geometry element and its child elements. load
 * records the element, its child-element map, its attribute node and the flags. It must run,
 * together with setSharedDefinitions and setContext, before createVertexComponents reads
 * coordinates, normals, colors, texture coordinates and vertex attributes into either direct NIO
 * buffers or Java arrays. The index helpers parse index strings, calculateIndexedNormals derives
 * normals, and convertToUnindexed expands indexed data into plain vertex order. Given a
 * GeometryArray in geometry, applyDataToGeometry and applyIndices copy or hand over the collected
 * data, while DEF and USE names share parsed data through the ImportCaches maps.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryStripArray;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.J3DBuffer;
import javax.media.j3d.TexCoordGeneration;
import javax.vecmath.Vector4f;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

////////////////////////////////////////////////////////////
// Parse 3D Geometry Elements for Java3D
////////////////////////////////////////////////////////////

abstract class GeometryElementReader {
	
	/**
	 * Taken from the import context by setContext; createTexCoordGeneration uses it to parse a
	 * generator's parameter list.
	 */
	ParseUtil parser = null;
	/**
	 * Caches keyed by DEF name: each DEF stores into them and each USE reads from them, so one
	 * parse can serve several geometries. createVertexComponents dereferences it for any USE or
	 * DEF, so it must be set first.
	 */
	private ImportCaches sharedDefs = null;
	Element geometryElement = null;
	/**
	 * Child elements keyed by tag name, such as Coordinate, Normal or ColorRGBA, as given to load;
	 * createVertexComponents looks components up here, except for FloatVertexAttribute elements,
	 * which it searches in the DOM.
	 */
	private HashMap elementMap = null;
	/**
	 * Optional node of typed attributes (array lengths, crease angle, normal generation, valid
	 * counts and initial indices); every method here that reads it checks it for null first.
	 */
	ElementNode attrs = null;
	private ImportContext context = null;

	/**
	 * For coordinates, normals, colors and texture coordinates, USE_NIO_BUFFER without INTERLEAVED
	 * selects the direct buffer fields (coordsBuffer, normalsBuffer, texCoordBufs, ...). Every
	 * other combination selects the Java array fields. Each method repeats this same test, so the
	 * two families are never mixed for one flags value.
	 */
	int flags = 0;
	
	/**
	 * Last NormalGeneration value seen; shouldGenerateNormals refreshes it on each call, and while
	 * it is true no normals are computed here.
	 */
	private boolean generateNormals = false;
	/**
	 * When true, non-indexed geometry falls back on the ValidIndexCount and InitialIndexIndex
	 * attributes in applyDataToGeometry.
	 */
	boolean useIndexCounts = false;
	/**
	 * Set by calculateIndexedNormals in vertex-normal mode; convertToUnindexed then skips the
	 * normal expansion.
	 */
	private boolean indexedNormals = false;
	
	/**
	 * Optional exact float counts read by load; a positive value lets the parsers fill an array of
	 * exactly that size instead of estimating one from the string length, and 0, the default,
	 * means unknown.
	 */
	private int colorArrayLength = 0;
	private int coordArrayLength = 0;
	private int normalArrayLength = 0;
	/**
	 * One length per texture coordinate element, consumed in document order; hasTexCoordLengths is
	 * true only for a non-null, non-empty array.
	 */
	private int[] texCoordArrayLengths = null;
	private int[] vertexAttrArrayLengths = null;
	private boolean hasTexCoordLengths = false;
	private boolean hasVertexAttrLengths = false;
	/**
	 * Exact index count; createLineTriangleFanStripIndices uses it only when
	 * stripIndexCountsLength is also positive.
	 */
	int indexArrayLength = 0;
	private int stripIndexCountsLength = 0;
	int stripVertexCountsLength = 0;
	
	int indexCount = 0;
	int primitiveCount = 0;
	/**
	 * Largest per-component element count found so far. Each component raises it with Math.max, so
	 * it can exceed coordCount, which holds the number of coordinate triples alone.
	 */
	int vertexCount = 0;
	int coordCount = 0;
	/**
	 * GeometryArray format bits accumulated with |= as components are found; no method here clears
	 * them.
	 */
	int vertexFormat = 0;
	int texCoordSetCount = 0;
	/**
	 * Maps each declared texture slot to its compacted set index, or to -1 for a slot without
	 * data; it starts empty, so geometry without texture data has a zero-length map.
	 */
	int[] texCoordIndexMap = new int[0];
	int vertexAttrCount = 0;
	int[] vertexAttrSizes = new int[0];
	
	int[] coordIndices = null;
	int[] normalIndices = null;
	int[] colorIndices = null;
	/**
	 * Per-component index lists, one int[] per texture set or vertex attribute, read by
	 * applyIndices and, outside indexedMode, by convertToUnindexed.
	 */
	ArrayList texCoordIndices = null;
	ArrayList vertexAttrIndices = null;
	private double[] coordsDouble = null;
	float[] coords = null;
	float[] normals = null;
	private float[] colors = null;
	/**
	 * Raw slot list with null for each generator slot and possibly the same array in several
	 * slots; texCoordFloats is its compacted form, one entry per distinct set, and that is what
	 * the geometry receives.
	 */
	private ArrayList texCoordArrays = null;
	ArrayList texCoordFloats = null;
	private ArrayList vertexAttrFloats = null;
	
	private DoubleBuffer coordsDoubleBuffer = null;
	FloatBuffer coordsBuffer = null;
	FloatBuffer normalsBuffer = null;
	private FloatBuffer colorsBuffer = null;
	/**
	 * Raw slot list in buffer form, with nulls for generator slots; texCoordBuffers holds the
	 * compacted distinct buffers handed to the geometry.
	 */
	private ArrayList texCoordBufs = null;
	ArrayList texCoordBuffers = null;
	private ArrayList vertexAttrBufs = null;

	/**
	 * In the multi-texture case it runs parallel to the slot lists: a TexCoordGeneration for a
	 * generator slot and null for a data slot.
	 */
	private ArrayList texCoordGenerations = null;

	boolean indexed = false;
	boolean doubleCoords = false;
	boolean singleTexCoord = false;
	
	/**
	 * 3 for Color, 4 for ColorRGBA and 0 without colors; it is the stride used when colors are
	 * expanded or interleaved.
	 */
	private int colorComponents = 0;
	int texCoordDim = 0;
	/**
	 * Floats per interleaved vertex: 3 for coordinates, plus 3 for normals, the color components,
	 * and texCoordSetCount*texCoordDim. Example: normals, RGBA color and two 2D sets give 3+3+4+4
	 * = 14.
	 */
	int floatsPerVertex = 0;
	
	/**
	 * Stays negative until readCreaseAngle finds a CreaseAngle attribute; it is passed unchanged
	 * to the normal calculators.
	 */
	float creaseAngle = -1f;
	/**
	 * From the ccw attribute; false negates every computed normal. solid comes from the solid
	 * attribute and is only reported through isSolid.
	 */
	private boolean ccw = true;
	private boolean solid = true;

	GeometryArray geometry = null;
	GeometryArray[] geometries = null;

	boolean multipleGeometries = false;
	String[] attributeNames = null;
	boolean cached = false;
	
	/**
	 * Also takes the value parser from the context. createTexCoordGeneration reads the context's
	 * extension flag and registers named generators in it, so this must precede reading any
	 * TextureCoordinateGenerator.
	 */
	final void setContext(ImportContext impCtx) {
		this.context = impCtx;
		this.parser = impCtx.valueParser;
	}

	final void setSharedDefinitions(ImportCaches caches) {
		this.sharedDefs = caches;
	}

	abstract void create();
	
	final GeometryArray getGeometryArray() {
		return this.geometry;
	}
	
	final GeometryArray[] getGeometryArrays() {
		return this.geometries;
	}

	/**
	 * Returns false here; the method is not final, so another reader may answer differently.
	 */
	boolean isStrip() {
		return false;
	}
	
	final boolean isSolid() {
		return this.solid;
	}

	final ArrayList getTexCoordGenerations() {
		return this.texCoordGenerations;
	}

	final Object getCoordsObject() {
		
		Object result = null;
		// Picks the coordinate source of the family chosen by flags, preferring float over double
		// data: the direct FloatBuffer then DoubleBuffer, or float[] then double[]. The caller
		// tells them apart by type. It throws when the chosen family holds no coordinates, even if
		// the other family does.
		if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
			if(this.coordsBuffer != null) {
				result = this.coordsBuffer;
			} else if(this.coordsDoubleBuffer != null) {
				result = this.coordsDoubleBuffer;
			}
		} else {
			if(this.coords != null) {
				result = this.coords;
			} else if(this.coordsDouble != null) {
				result = this.coordsDouble;
			}
		}
		if(result == null) {
			throw new XImportException("");
		}
		return result;
	}
	
	/**
	 * Returns the coordinate bounds as xMin, xMax, yMin, yMax, zMin, zMax.
	 */
	final float[] getBoundsFloat() {
		final float[] result;
		float xMin, xMax, yMin, yMax, zMin, zMax;
		int length, limiter;
		// Only float coordinates are read here, so geometry built from CoordinateDouble makes this
		// throw; getBoundsDouble serves that case.
		if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
			if(this.coordsBuffer == null) {
				throw new XImportException("");
			}
			// Absolute start, because a shared buffer may have been left at any position; the
			// reset after the loop leaves it at 0 for the next reader.
			this.coordsBuffer.position(0);
			xMin = xMax = this.coordsBuffer.get();
			yMin = yMax = this.coordsBuffer.get();
			zMin = zMax = this.coordsBuffer.get();
			limiter = this.coordsBuffer.limit();
			// Each pass reads one x, y, z triple, and at least one triple must exist. The first
			// triple seeds both min and max, so a value can only be new min or new max and else-if
			// is enough. Example: 1,5,-2 then 3,0,4 gives x 1..3, y 0..5, z -2..4.
			for(int i = 3; i < limiter; i += 3) {
				float x = this.coordsBuffer.get();
				float y = this.coordsBuffer.get();
				float z = this.coordsBuffer.get();
				if(x < xMin) {
					xMin = x;
				} else if (x > xMax) {
					xMax = x;
				}
				if(y < yMin) {
					yMin = y;
				} else if (y > yMax) {
					yMax = y;
				}
				if(z < zMin) {
					zMin = z;
				} else if (z > zMax) {
					zMax = z;
				}
			}
			this.coordsBuffer.position(0);
		} else {
			if(this.coords == null) {
				throw new XImportException("");
			}
			xMin = xMax = this.coords[0];
			yMin = yMax = this.coords[1];
			zMin = zMax = this.coords[2];
			length = this.coords.length;
			for(int i = 3; i < length; i += 3) {
				float x = this.coords[i];
				float y = this.coords[i + 1];
				float z = this.coords[i + 2];
				if(x < xMin) {
					xMin = x;
				} else if (x > xMax) {
					xMax = x;
				}
				if(y < yMin) {
					yMin = y;
				} else if (y > yMax) {
					yMax = y;
				}
				if(z < zMin) {
					zMin = z;
				} else if (z > zMax) {
					zMax = z;
				}
			}
		}
		result = new float[6];
		result[0] = xMin;
		result[1] = xMax;
		result[2] = yMin;
		result[3] = yMax;
		result[4] = zMin;
		result[5] = zMax;
		return result;
	}

	/**
	 * Returns the double coordinate bounds as xMin, xMax, yMin, yMax, zMin, zMax.
	 */
	final double[] getBoundsDouble() {
		final double[] result;
		double xMin, xMax, yMin, yMax, zMin, zMax;
		int length, limiter;
		// Mirror of getBoundsFloat for CoordinateDouble data; float coordinates make it throw,
		// because only the double fields are read.
		if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
			if(this.coordsDoubleBuffer == null) {
				throw new XImportException("");
			}
			this.coordsDoubleBuffer.position(0);
			xMin = xMax = this.coordsDoubleBuffer.get();
			yMin = yMax = this.coordsDoubleBuffer.get();
			zMin = zMax = this.coordsDoubleBuffer.get();
			limiter = this.coordsDoubleBuffer.limit();
			for(int i = 3; i < limiter; i += 3) {
				double x = this.coordsDoubleBuffer.get();
				double y = this.coordsDoubleBuffer.get();
				double z = this.coordsDoubleBuffer.get();
				if(x < xMin) {
					xMin = x;
				} else if (x > xMax) {
					xMax = x;
				}
				if(y < yMin) {
					yMin = y;
				} else if (y > yMax) {
					yMax = y;
				}
				if(z < zMin) {
					zMin = z;
				} else if (z > zMax) {
					zMax = z;
				}
			}
			this.coordsDoubleBuffer.position(0);
		} else {
			if(this.coordsDouble == null) {
				throw new XImportException("");
			}
			xMin = xMax = this.coordsDouble[0];
			yMin = yMax = this.coordsDouble[1];
			zMin = zMax = this.coordsDouble[2];
			length = this.coordsDouble.length;
			for(int i = 3; i < length; i += 3) {
				double x = this.coordsDouble[i];
				double y = this.coordsDouble[i + 1];
				double z = this.coordsDouble[i + 2];
				if(x < xMin) {
					xMin = x;
				} else if (x > xMax) {
					xMax = x;
				}
				if(y < yMin) {
					yMin = y;
				} else if (y > yMax) {
					yMax = y;
				}
				if(z < zMin) {
					zMin = z;
				} else if (z > zMax) {
					zMax = z;
				}
			}
		}
		result = new double[6];
		result[0] = xMin;
		result[1] = xMax;
		result[2] = yMin;
		result[3] = yMax;
		result[4] = zMin;
		result[5] = zMax;
		return result;
	}

	/**
	 * Drops every reference, including geometry and geometries, so results must be fetched first.
	 * Counts, flags, format bits and booleans keep their values.
	 */
	final void clear() {
		this.parser = null;
		this.sharedDefs = null;
		this.geometryElement = null;
		this.elementMap = null;
		this.attrs = null;
		this.context = null;

		this.texCoordIndexMap = null;
		this.vertexAttrSizes = null;
		this.coordIndices = null;
		this.normalIndices = null;
		this.colorIndices = null;
		this.texCoordIndices = null;
		this.vertexAttrIndices = null;
		this.coordsDouble = null;
		this.coords = null;
		this.normals = null;
		this.colors = null;
		this.texCoordArrays = null;
		this.texCoordFloats = null;
		this.vertexAttrFloats = null;
		this.coordsDoubleBuffer = null;
		this.coordsBuffer = null;
		this.normalsBuffer = null;
		this.colorsBuffer = null;
		this.texCoordBufs = null;
		this.texCoordBuffers = null;
		this.vertexAttrBufs = null;
		this.texCoordGenerations = null;
		this.geometry = null;
		this.geometries = null;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Load element data
	////////////////////////////////////////////////////////////////////////////////////
	
	final void load(Element geometryElement, HashMap elementMap, ElementNode attrs, int flags) {
		
		// Must run before createVertexComponents, which reads elementMap and flags. indexed must
		// already be set, because it decides which length attributes below are read.
		this.geometryElement = geometryElement;
		this.elementMap = elementMap;
		this.attrs = attrs;
		
		// get array lengths from attributes if set
		if(this.attrs != null) {
			AttributeValue attr;
			if((attr = this.attrs.getAttribute("ColorArrayLength")) != null) {
				this.colorArrayLength = attr.getInt();
			}
			if((attr = this.attrs.getAttribute("CoordArrayLength")) != null) {
				this.coordArrayLength = attr.getInt();
			}
			if((attr = this.attrs.getAttribute("NormalArrayLength")) != null) {
				this.normalArrayLength = attr.getInt();
			}
			if((attr = this.attrs.getAttribute("TexCoordArrayLengths")) != null) {
				// The attribute value is cast to int[]; an empty array counts as having no
				// lengths.
				this.texCoordArrayLengths = (int[])attr.getValue();
				this.hasTexCoordLengths = (this.texCoordArrayLengths != null && this.texCoordArrayLengths.length > 0);
			}
			if((attr = this.attrs.getAttribute("VertexAttrArrayLengths")) != null) {
				this.vertexAttrArrayLengths = (int[])attr.getValue();
				this.hasVertexAttrLengths = (this.vertexAttrArrayLengths != null && this.vertexAttrArrayLengths.length > 0);
			}
			// Indexed geometry takes index and strip-index lengths, non-indexed geometry only
			// strip-vertex lengths.
			if(this.indexed) {
				if((attr = this.attrs.getAttribute("IndexArrayLength")) != null) {
					this.indexArrayLength = attr.getInt();
				}
				if((attr = this.attrs.getAttribute("StripIndexCountsLength")) != null) {
					this.stripIndexCountsLength = attr.getInt();
				}
			} else {
				if((attr = this.attrs.getAttribute("StripVertexCountsLength")) != null) {
					this.stripVertexCountsLength = attr.getInt();
				}
			}
		}
		
		this.flags = flags;
		String ccwStr, solidStr;
		// An absent or empty attribute keeps the default true; any text other than true, in any
		// letter case, gives false, as Boolean(String) does.
		if((ccwStr = geometryElement.getAttribute("ccw")) != null && ccwStr.length() > 0) {
			ccw = new Boolean(ccwStr).booleanValue();
		}
		if((solidStr = geometryElement.getAttribute("solid")) != null && solidStr.length() > 0) {
			solid = new Boolean(solidStr).booleanValue();
		}

	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Apply loaded element data onto the geometry 
	////////////////////////////////////////////////////////////////////////////////////
	
	final void applyIndices() {
		
		// The cast means this may only be called for indexed geometry. With by-reference indices,
		// coordinate-index-only and by-reference data all set, the coordIndices array itself is
		// handed over; otherwise each index list is copied in from position 0.
		IndexedGeometryArray ga = (IndexedGeometryArray)this.geometry;
		if(
			(this.vertexFormat & GeometryArray.BY_REFERENCE_INDICES) != 0 && 
			(this.vertexFormat & GeometryArray.USE_COORD_INDEX_ONLY) != 0 && 
			(this.vertexFormat & GeometryArray.BY_REFERENCE) != 0
		) {
		    // Index lists shorter than two entries are skipped rather than applied.
		    if (this.coordIndices != null && this.coordIndices.length > 1) {
			    ga.setCoordIndicesRef(this.coordIndices);
			}
		} else {
		    if(this.coordIndices != null && this.coordIndices.length > 1) {
		    	ga.setCoordinateIndices(0, this.coordIndices);
		    }
	
		    // Normal, color, texture and attribute indices are set only when components have their
		    // own indices.
		    if((this.vertexFormat & GeometryArray.USE_COORD_INDEX_ONLY) == 0) {
			    if(this.normalIndices != null && this.normalIndices.length > 1) {
			    	ga.setNormalIndices(0, this.normalIndices);
			    }
			    
			    if(this.colorIndices != null && this.colorIndices.length > 1) {
			    	ga.setColorIndices(0, this.colorIndices);
			    }
	
			    if(this.texCoordSetCount > 0 && this.texCoordIndices != null && !this.texCoordIndices.isEmpty()) {
					// The set count is bounded by both texCoordSetCount and the stored lists, so
					// sets beyond the shorter of the two are not touched here.
					int setsCt = Math.min(this.texCoordSetCount, this.texCoordIndices.size());
					for(int i = 0; i < setsCt; i++) {
						int[] ta = (int[])this.texCoordIndices.get(i);
						if(ta != null && ta.length > 0) {
						    ga.setTextureCoordinateIndices(i, 0, ta);
						}
					}
				}
			    
			    if(this.vertexAttrCount > 0 && this.vertexAttrIndices != null && !this.vertexAttrIndices.isEmpty()) {
			    	int attrsCt = Math.min(this.vertexAttrCount, this.vertexAttrIndices.size());
			    	for(int i = 0; i < attrsCt; i++) {
			    		int[] attrInds = (int[])this.vertexAttrIndices.get(i);
			    		if(attrInds != null && attrInds.length > 0) {
			    			ga.setVertexAttrIndices(i, 0, attrInds);
			    		}
			    	}
			    }
		    }
		}
	}

	/**
	 * Rewrites each per-vertex component so that entry i holds the data for the i-th coordinate
	 * index; coordIndices itself is not changed. In indexedMode every component is indexed through
	 * coordIndices, and the component index fields are replaced by it; otherwise each component
	 * uses its own index list, which must hold at least as many entries. Example: coordIndices
	 * {0,1,2,2,3,0} over four points gives six coordinates, 18 floats.
	 */
	final void convertToUnindexed(boolean indexedMode) {

		if(this.coordIndices == null || this.coordIndices.length < 1) {
			throw new XImportException("convertToUnindexedData: (coordInds != null || coordInds.length < 1)");
		}
		int coordIndicesLength = this.coordIndices.length;
		
		////////////////////////////////////////////
		// Convert coords
		////////////////////////////////////////////
		
		if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
			if(this.coordsBuffer != null && this.coordsBuffer.limit() > 1) {
				FloatBuffer buf = ByteBuffer.allocateDirect(coordIndicesLength*3*4)
		        .order(ByteOrder.nativeOrder()).asFloatBuffer();
			    int index;
				for(int i = 0; i < coordIndicesLength; i++) {
					index = this.coordIndices[i]*3;
					// Each source triple is reached by absolute position, so indices may repeat
					// and come in any order; the new buffer is flipped to position 0 with limit
					// count*3, while the old one is dropped.
					this.coordsBuffer.position(index);
					buf.put(this.coordsBuffer.get());
					buf.put(this.coordsBuffer.get());
					buf.put(this.coordsBuffer.get());
			    }
				buf.flip();
				this.coordsBuffer = buf;
			} else if (this.coordsDoubleBuffer != null && this.coordsDoubleBuffer.limit() > 1) {
				DoubleBuffer buf = ByteBuffer.allocateDirect(coordIndicesLength*3*8)
		        .order(ByteOrder.nativeOrder()).asDoubleBuffer();
			    int index;
				for(int i = 0; i < coordIndicesLength; i++) {
					index = this.coordIndices[i]*3;
					this.coordsDoubleBuffer.position(index);
					buf.put(this.coordsDoubleBuffer.get());
					buf.put(this.coordsDoubleBuffer.get());
					buf.put(this.coordsDoubleBuffer.get());
			    }
				buf.flip();
				this.coordsDoubleBuffer = buf;
			}
		} else {
			if(this.coords != null && this.coords.length > 1) {
				int index;
				int ct = 0;
				float[] coordsNew = new float[coordIndicesLength*3];
				for(int i = 0; i < coordIndicesLength; i++) {
					index = this.coordIndices[i]*3;
					coordsNew[ct++] = this.coords[index];
					coordsNew[ct++] = this.coords[index + 1];
					coordsNew[ct++] = this.coords[index + 2];
				}
				this.coords = coordsNew;
			} else if (this.coordsDouble != null && this.coordsDouble.length > 1) {
				int index;
				int ct = 0;
				double[] coordsNew = new double[coordIndicesLength*3];
				for(int i = 0; i < coordIndicesLength; i++) {
					index = this.coordIndices[i]*3;
					coordsNew[ct++] = this.coordsDouble[index];
					coordsNew[ct++] = this.coordsDouble[index + 1];
					coordsNew[ct++] = this.coordsDouble[index + 2];
				}
				this.coordsDouble = coordsNew;
			}
		}
		
		////////////////////////////////////////////
		// Convert normals
		////////////////////////////////////////////
		
		if(!this.indexedNormals) {
			if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
				if(this.normalsBuffer != null && this.normalsBuffer.limit() > 1) {
				    // In indexedMode normals follow coordIndices; the assignment also changes the
				    // normalIndices that applyIndices reads later.
				    if(indexedMode) {
				    	this.normalIndices = this.coordIndices;
				    }
					FloatBuffer buf = ByteBuffer.allocateDirect(coordIndicesLength*3*4)
			        .order(ByteOrder.nativeOrder()).asFloatBuffer();
				    int index;
					for(int i = 0; i < coordIndicesLength; i++) {
						index = this.normalIndices[i]*3;
						this.normalsBuffer.position(index);
						buf.put(this.normalsBuffer.get());
						buf.put(this.normalsBuffer.get());
						buf.put(this.normalsBuffer.get());
				    }
					buf.flip();
					this.normalsBuffer = buf;
			    }
			} else {
				if(this.normals != null && this.normals.length > 1) {
				    if(indexedMode) {
				    	this.normalIndices = this.coordIndices;
				    }
					int index;
					int ct = 0;
					float[] normalsNew = new float[coordIndicesLength*3];
					for(int i = 0; i < coordIndicesLength; i++) {
						index = this.normalIndices[i]*3;
						normalsNew[ct++] = this.normals[index];
						normalsNew[ct++] = this.normals[index + 1];
						normalsNew[ct++] = this.normals[index + 2];
					}
					this.normals = normalsNew;
				}
			}
		}
		
		////////////////////////////////////////////
		// Convert colors
		////////////////////////////////////////////
		
		if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
			if(this.colorsBuffer != null && this.colorsBuffer.limit() > 1) {
			    if(indexedMode) {
			    	this.colorIndices = this.coordIndices;
			    }
				FloatBuffer buf = ByteBuffer.allocateDirect(coordIndicesLength*this.colorComponents*4)
		        .order(ByteOrder.nativeOrder()).asFloatBuffer();
			    int index;
				for(int i = 0; i < coordIndicesLength; i++) {
					// Colors move colorComponents floats at a time. Example: RGBA data and index 2
					// read floats 8 to 11.
					index = this.colorIndices[i]*this.colorComponents;
					this.colorsBuffer.position(index);
					for(int j = 0; j < this.colorComponents; j++) {
						buf.put(this.colorsBuffer.get());
					}
			    }
				buf.flip();
				this.colorsBuffer = buf;
			}
		} else {
			if(this.colors != null && this.colors.length > 1) {
			    if(indexedMode) {
			    	this.colorIndices = this.coordIndices;
			    }
				int index;
				int ct = 0;
				float[] colorsNew = new float[coordIndicesLength*this.colorComponents];
				for(int i = 0; i < coordIndicesLength; i++) {
					index = this.colorIndices[i]*this.colorComponents;
					for(int j = 0; j < this.colorComponents; j++) {
						colorsNew[ct++] = this.colors[index++];
					}
				}
				this.colors = colorsNew;
			}
		}
		
		////////////////////////////////////////////
		// Convert texCoords
		////////////////////////////////////////////

		if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
			if(this.texCoordSetCount > 0 && this.texCoordBuffers != null && this.texCoordBuffers.size() > 0) {
				int setsCt = Math.min(this.texCoordSetCount, this.texCoordBuffers.size());
				FloatBuffer buf;
				int[] indicesTC = null;
				// Each compacted set is rebuilt and replaced in its list position; outside
				// indexedMode set i uses texCoordIndices entry i, so that list must hold an array
				// for every set converted.
				for(int i = 0; i < setsCt; i++) {
					buf = (FloatBuffer)this.texCoordBuffers.get(i);
					if(indexedMode) {
						indicesTC = this.coordIndices;
					} else {
						indicesTC = (int[])this.texCoordIndices.get(i);
					}
					FloatBuffer bufNew = ByteBuffer.allocateDirect(coordIndicesLength*this.texCoordDim*4)
			        .order(ByteOrder.nativeOrder()).asFloatBuffer();
				    int index;
					for(int j = 0; j < coordIndicesLength; j++) {
						index = indicesTC[j]*this.texCoordDim;
						buf.position(index);
						for(int k = 0; k < this.texCoordDim; k++) {
							bufNew.put(buf.get());
						}
				    }
					bufNew.flip();
					this.texCoordBuffers.set(i, bufNew);
				}
			}
		} else {
			if(this.texCoordSetCount > 0 && this.texCoordFloats != null && this.texCoordFloats.size() > 0) {
				int setsCt = Math.min(this.texCoordSetCount, this.texCoordFloats.size());
				float[] fa;
				int[] indicesTC = null;
				for(int i = 0; i < setsCt; i++) {
					fa = (float[])this.texCoordFloats.get(i);
					if(indexedMode) {
						indicesTC = this.coordIndices;
					} else {
						indicesTC = (int[])this.texCoordIndices.get(i);
					}
				    float[] faNew = new float[coordIndicesLength*this.texCoordDim];
					int index;
					int ct = 0;
					for(int j = 0; j < coordIndicesLength; j++) {
						index = indicesTC[j]*this.texCoordDim;
						for(int k = 0; k < this.texCoordDim; k++) {
							faNew[ct++] = fa[index++];
						}
					}
					this.texCoordFloats.set(i, faNew);
			    }
			}
		}

		////////////////////////////////////////////
		// Convert vertex attributes
		////////////////////////////////////////////

		for(int i = 0; i < this.vertexAttrCount; i++) {
			int size = this.vertexAttrSizes[i];
			int[] indicesVA = null;
			if(indexedMode) {
				indicesVA = this.coordIndices;
			} else {
				indicesVA = (int[])this.vertexAttrIndices.get(i);
			}
			if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0) {
				FloatBuffer buf = (FloatBuffer)this.vertexAttrBufs.get(i);
				FloatBuffer bufNew = ByteBuffer.allocateDirect(coordIndicesLength*size*4)
		        .order(ByteOrder.nativeOrder()).asFloatBuffer();
				for(int j = 0; j < coordIndicesLength; j++) {
					for(int k = 0; k < size; k++) {
						// Absolute get, so the source buffer's position is not moved.
						bufNew.put(buf.get(indicesVA[j]*size + k));
					}
				}
				bufNew.flip();
				this.vertexAttrBufs.set(i, bufNew);
			} else {
				float[] fa = (float[])this.vertexAttrFloats.get(i);
				float[] faNew = new float[coordIndicesLength*size];
				for(int j = 0; j < coordIndicesLength; j++) {
					// Copies one tuple of size floats per index. Example: size 2 and index 3 copy
					// source floats 6 and 7 into slot j.
					System.arraycopy(fa, indicesVA[j]*size, faNew, j*size, size);
				}
				this.vertexAttrFloats.set(i, faNew);
			}
		}
	}
	
	final void applyDataToGeometry() {
		
		//////////////////////////////////////////
		// Data arrays
		//////////////////////////////////////////
		
		if((this.vertexFormat & GeometryArray.BY_REFERENCE) != 0) {
			
			////////////////////////////////////////////////
			// By reference, interleaved data 
			////////////////////////////////////////////////
			
			if((this.vertexFormat & GeometryArray.INTERLEAVED) != 0) {
				if((this.vertexFormat & GeometryArray.USE_NIO_BUFFER) != 0) {
					// One direct float buffer holds all vertices. Each component block is written
					// with a stride of floatsPerVertex from its running offset, in the order
					// texture sets, color, normal, coordinate. Example: one 2D set, RGB color,
					// normals and coordinates give a stride of 11 and offsets 0, 2, 5 and 8.
					FloatBuffer buf = ByteBuffer.allocateDirect(this.vertexCount*this.floatsPerVertex*4)
			        .order(ByteOrder.nativeOrder()).asFloatBuffer();
					float[] fa;
					int limiter;
					int ct = 0;
					int offset = 0;
					
					// tex coords
					if(this.texCoordSetCount > 0 && this.texCoordFloats != null && this.texCoordFloats.size() > 0) {
						for(int i = 0; i < this.texCoordSetCount; i++) {
							fa = (float[])this.texCoordFloats.get(i); 
							limiter = fa.length;
							for(int j = 0; j < limiter;) {
								// Absolute position per vertex, because consecutive vertices of
								// one component lie a stride apart.
								buf.position(ct);
								for(int k = 0; k < this.texCoordDim; k++) {
									buf.put(fa[j++]);
								}
								ct += this.floatsPerVertex;
							}
							offset += this.texCoordDim;
							// After each block, ct restarts at the next component's offset within
							// the first vertex.
							ct = offset;
						}
					}
		
					// colors
					if(this.colors != null && (limiter = this.colors.length) > 1) {
						for(int i = 0; i < limiter;) {
						    buf.position(ct);
							for(int j = 0; j < this.colorComponents; j++) {
								buf.put(this.colors[i++]);
							}
							ct += this.floatsPerVertex;
						}
						offset += this.colorComponents;
						ct = offset;
					}
		
					// normals
					if(this.normals != null && (limiter = this.normals.length) > 1) {
						for(int i = 0; i < limiter;) {
						    buf.position(ct);
						    buf.put(this.normals[i++]);
						    buf.put(this.normals[i++]);
						    buf.put(this.normals[i++]);
						    ct += this.floatsPerVertex;
						}
						offset += 3;
						ct = offset;
					}
		
					// coords
					if(this.coords != null && (limiter = this.coords.length) > 1) {
						for(int i = 0; i < limiter;) {
						    buf.position(ct);
						    buf.put(this.coords[i++]);
						    buf.put(this.coords[i++]);
						    buf.put(this.coords[i++]);
						    ct += this.floatsPerVertex;
						}
					} else if (
					    this.coordsDouble != null && 
					    (limiter = this.coordsDouble.length) > 1
					) {
						for(int i = 0; i < limiter;) {
						    buf.position(ct);
						    // Double coordinates are narrowed to float, since the interleaved data
						    // is a float buffer.
						    buf.put((float)this.coordsDouble[i++]);
						    buf.put((float)this.coordsDouble[i++]);
						    buf.put((float)this.coordsDouble[i++]);
						    ct += this.floatsPerVertex;
						}
					}
					
					J3DBuffer jbuf = new J3DBuffer(buf);
					this.geometry.setInterleavedVertexBuffer(jbuf);
				} else {
					float[] fa;
					int limiter;
					int ct = 0;
					int offset = 0;
					// Same layout as the buffer branch, built in a float array of
					// vertexCount*floatsPerVertex entries.
					float[] fData = new float[this.vertexCount*this.floatsPerVertex];
					
					// tex coords
					if(this.texCoordSetCount > 0 && this.texCoordFloats != null && this.texCoordFloats.size() > 0) {
						for(int i = 0; i < this.texCoordSetCount; i++) {
							fa = (float[])this.texCoordFloats.get(i); 
							limiter = fa.length;
							for(int j = 0; j < limiter;) {
								for(int k = 0; k < this.texCoordDim; k++) {
									fData[ct+k] = fa[j++];
								}
								ct += this.floatsPerVertex;
							}
							offset += this.texCoordDim;
							ct = offset;
						}
					}
		
					// colors
					if(this.colors != null && (limiter = this.colors.length) > 1) {
						for(int i = 0; i < limiter;) {
							for(int j = 0; j < this.colorComponents; j++) {
								fData[ct+j] = this.colors[i++];
							}
							ct += this.floatsPerVertex;
						}
						offset += this.colorComponents;
						ct = offset;
					}
		
					// normals
					if(this.normals != null && (limiter = this.normals.length) > 1) {
						for(int i = 0; i < limiter;) {
						    fData[ct] = normals[i++];
						    fData[ct+1] = normals[i++];
						    fData[ct+2] = normals[i++];
						    ct += this.floatsPerVertex;
						}
						offset += 3;
						ct = offset;
					}
		
					// coords
					if(this.coords != null && (limiter = this.coords.length) > 1) {
						for(int i = 0; i < limiter;) {
						    fData[ct] = this.coords[i++];
						    fData[ct+1] = this.coords[i++];
						    fData[ct+2] = this.coords[i++];
						    ct += this.floatsPerVertex;
						}
					} else if (
					    this.coordsDouble != null && 
					    (limiter = this.coordsDouble.length) > 1
					) {
						for(int i = 0; i < limiter;) {
						    fData[ct] = (float)this.coordsDouble[i++];
						    fData[ct+1] = (float)this.coordsDouble[i++];
						    fData[ct+2] = (float)this.coordsDouble[i++];
						    ct += this.floatsPerVertex;
						}
					}
					
					this.geometry.setInterleavedVertices(fData);
				}

			} else {
			
				//////////////////////////////////////////////////////////////
				// By reference, non interleaved data, with and without indices
				//////////////////////////////////////////////////////////////

				//////////////////////////////////////////////
				// Data by buffer reference 
				//////////////////////////////////////////////

				if((this.vertexFormat & GeometryArray.USE_NIO_BUFFER) != 0) {
					
					// coords
					if(this.coordsBuffer != null && this.coordsBuffer.limit() > 1) { 
						J3DBuffer jbuf = new J3DBuffer(this.coordsBuffer);
						this.geometry.setCoordRefBuffer(jbuf);
					} else if (this.coordsDoubleBuffer != null && this.coordsDoubleBuffer.limit() > 1) {
						J3DBuffer jbuf = new J3DBuffer(this.coordsDoubleBuffer);
						this.geometry.setCoordRefBuffer(jbuf);
					}
					
					// normals
					if(this.normalsBuffer != null && this.normalsBuffer.limit() > 1) {
						J3DBuffer jbuf = new J3DBuffer(this.normalsBuffer);
						this.geometry.setNormalRefBuffer(jbuf);
					}
					
					// colors
					if(this.colorsBuffer != null && this.colorsBuffer.limit() > 1) {
						J3DBuffer jbuf = new J3DBuffer(this.colorsBuffer);
						this.geometry.setColorRefBuffer(jbuf);
					}
					
					// tex coords
					if(
						this.texCoordSetCount > 0 &&
						this.texCoordBuffers != null &&
						this.texCoordBuffers.size() > 0
					) {
						// Sets are numbered by their compacted position in texCoordBuffers, not by
						// slot.
						for(int i = 0; i < this.texCoordSetCount; i++) {
							J3DBuffer jbuf = new J3DBuffer((Buffer)this.texCoordBuffers.get(i));
							this.geometry.setTexCoordRefBuffer(i, jbuf); 
						}
					}
					
					// vertex attributes
					for(int i = 0; i < this.vertexAttrCount; i++) {
						J3DBuffer jbuf = new J3DBuffer((Buffer)this.vertexAttrBufs.get(i));
						this.geometry.setVertexAttrRefBuffer(i, jbuf);
					}

				//////////////////////////////////////////////
				// Data by array reference
				//////////////////////////////////////////////

				} else {
					
					// coords
					if(this.coords != null && this.coords.length > 1) {
						// The arrays are set by reference, so the geometry and these fields share
						// the same data.
						this.geometry.setCoordRefFloat(this.coords);
					} else if(this.coordsDouble != null && this.coordsDouble.length > 1) {
						this.geometry.setCoordRefDouble(this.coordsDouble);
					}
					
					// normals
					if(this.normals != null && this.normals.length > 1) {
						this.geometry.setNormalRefFloat(this.normals);
					}
					
					// colors
					if(this.colors != null && this.colors.length > 1) {
						this.geometry.setColorRefFloat(this.colors);
					}
					
					// tex coords
					if(
						this.texCoordSetCount > 0 &&
						this.texCoordFloats != null &&
						this.texCoordFloats.size() > 0
					) {
						for(int i = 0; i < this.texCoordSetCount; i++) {
							this.geometry.setTexCoordRefFloat(i, (float[])this.texCoordFloats.get(i)); 
						}
					}
					
					// vertex attributes
					for(int i = 0; i < this.vertexAttrCount; i++) {
						this.geometry.setVertexAttrRefFloat(i, (float[])this.vertexAttrFloats.get(i));
					}
				}// if buffer reference
			}// if Interleaved

		} else {
			
			//////////////////////////////////////////////////////////////
			// By copy, non interleaved data, with and without indices
			//////////////////////////////////////////////////////////////
			
			// coords
			if(this.coords != null && this.coords.length > 1) {
				// By copy, each component is written starting at vertex 0, float coordinates
				// before double ones.
				this.geometry.setCoordinates(0, this.coords);
			} else if(this.coordsDouble != null && this.coordsDouble.length > 1) {
				this.geometry.setCoordinates(0, this.coordsDouble);
			}
			
			// normals
			if(this.normals != null && this.normals.length > 1) {
				this.geometry.setNormals(0, this.normals);
			}
			
			// colors
			if(this.colors != null && this.colors.length > 1) {
				this.geometry.setColors(0, this.colors);
			}
			
			// tex coords
			if(
				this.texCoordSetCount > 0 &&
				this.texCoordFloats != null &&
				this.texCoordFloats.size() > 0
			) {
				for(int i = 0; i < this.texCoordSetCount; i++) {
					this.geometry.setTextureCoordinates(i, 0, (float[])this.texCoordFloats.get(i)); 
				}
			}
			
			// vertex attributes
			for(int i = 0; i < this.vertexAttrCount; i++) {
				this.geometry.setVertexAttrs(i, 0, (float[])this.vertexAttrFloats.get(i));
			}
			
		} // if(by Reference)

		//////////////////////////////////////////
		// Various ValueAttributes
		//////////////////////////////////////////
		
		if (this.attrs != null) {
			IndexedGeometryArray iga = null;
			AttributeValue attr = null;
			
			// Indexed geometry takes ValidIndexCount, except for strip arrays, and
			// InitialIndexIndex.
			if(this.indexed) {
				iga = (IndexedGeometryArray)this.geometry;
				if(!(iga instanceof IndexedGeometryStripArray)) {
					if((attr = this.attrs.getAttribute("ValidIndexCount")) != null) {
						iga.setValidIndexCount(attr.getInt());
					}
				}
				if((attr = this.attrs.getAttribute("InitialIndexIndex")) != null) {
					iga.setInitialIndexIndex(attr.getInt());
				}
			} else {
				// Non-indexed, non-strip geometry takes ValidVertexCount, or ValidIndexCount when
				// useIndexCounts is set.
				if(!(this.geometry instanceof GeometryStripArray)) {
					if((attr = this.attrs.getAttribute("ValidVertexCount")) != null) {
						this.geometry.setValidVertexCount(attr.getInt());
					} else if (this.useIndexCounts && (attr = this.attrs.getAttribute("ValidIndexCount")) != null) {
						this.geometry.setValidVertexCount(attr.getInt());
					}
				}
				// -1 means no shared start; with useIndexCounts, InitialIndexIndex becomes the
				// fallback for every per-component start below.
				int initialIndex = -1;
				if(this.useIndexCounts && (attr = this.attrs.getAttribute("InitialIndexIndex")) != null) {
					initialIndex = attr.getInt();
				}
				// Per-component starts apply only to by-reference, non-interleaved data; other
				// formats use one initial vertex index. The fallback reaches colors only when
				// colors exist and normals only when NORMALS is in the format. Example:
				// InitialIndexIndex 4 alone makes coordinates, colors and every texture set start
				// at 4.
				if((this.vertexFormat & GeometryArray.BY_REFERENCE) != 0 && (this.vertexFormat & GeometryArray.INTERLEAVED) == 0) {
					if((attr = this.attrs.getAttribute("InitialColorIndex")) != null) {
						this.geometry.setInitialColorIndex(attr.getInt());
					} else if(initialIndex >= 0) {
						if(this.colorComponents > 0) {
							this.geometry.setInitialColorIndex(initialIndex);
						}
					}
					if((attr = this.attrs.getAttribute("InitialCoordIndex")) != null) {
						this.geometry.setInitialCoordIndex(attr.getInt());
					} else if(initialIndex >= 0) {
						this.geometry.setInitialCoordIndex(initialIndex);
					}
					if((attr = this.attrs.getAttribute("InitialNormalIndex")) != null) {
						this.geometry.setInitialNormalIndex(attr.getInt());
					} else if(initialIndex >= 0) {
						if((this.vertexFormat & GeometryArray.NORMALS) != 0) {
							this.geometry.setInitialNormalIndex(initialIndex);
						}
					}
					ArrayList attrList = null;
					// Each InitialTexCoordIndex child gives a set number and its start; without
					// such children every set takes the shared fallback.
					if((attrList = this.attrs.getChildren("InitialTexCoordIndex")) != null && attrList.size() > 0) {
						int pos1;
						int pos2;
						for(Iterator it = attrList.iterator(); it.hasNext(); ) {
							ElementNode eNode = (ElementNode)it.next();
							pos1 = -1;
							pos2 = -1;
							if((attr = eNode.getAttribute("TexCoordSet")) != null) {
								pos1 = attr.getInt(); 
							}
							if((attr = eNode.getAttribute("InitialIndex")) != null) {
								pos2 = attr.getInt(); 
							}
							this.geometry.setInitialTexCoordIndex(pos1, pos2);
						}
					} else if(
						this.texCoordSetCount > 0 &&
						initialIndex >= 0
					) {
						for(int i = 0; i < this.texCoordSetCount; i++) {
							this.geometry.setInitialTexCoordIndex(i, initialIndex);
						}
					}
					// Same pattern for vertex attributes: explicit children first, otherwise the
					// shared fallback for every attribute.
					if((attrList = this.attrs.getChildren("InitialVertexAttrIndex")) != null && attrList.size() > 0) {
						int pos1;
						int pos2;
						for(Iterator it = attrList.iterator(); it.hasNext(); ) {
							ElementNode eNode = (ElementNode)it.next();
							pos1 = -1;
							pos2 = -1;
							if((attr = eNode.getAttribute("VertexAttrNum")) != null) {
								pos1 = attr.getInt(); 
							}
							if((attr = eNode.getAttribute("InitialIndex")) != null) {
								pos2 = attr.getInt(); 
							}
							this.geometry.setInitialVertexAttrIndex(pos1, pos2);
						}
					} else if(
						this.vertexAttrCount > 0 &&
						initialIndex >= 0
					) {
						for(int i = 0; i < this.vertexAttrCount; i++) {
							this.geometry.setInitialVertexAttrIndex(i, initialIndex);
						}
					}
				} else {
					if((attr = this.attrs.getAttribute("InitialVertexIndex")) != null) {
						this.geometry.setInitialVertexIndex(attr.getInt());
					} else if(initialIndex >= 0) {
						this.geometry.setInitialVertexIndex(initialIndex);
					}
				}
			}
		}
	
	}
	
	/**
	 * createVertexComponents
	 * sets: vertexCount, floatsPerVertex, vertexFormat
	 * sets: coordCount, colorComponents, texCoordSetCount, texCoordGenerations
	 */
	final void createVertexComponents(boolean calcNormals) {
		
		Element el;
		String useName;
		String valStr;
		// floatsPerVertex is rebuilt from 0, while vertexFormat keeps earlier bits. Components are
		// read in the order coordinates, normals, colors, texture coordinates and vertex
		// attributes, and vertexCount ends as the largest count among them.
		this.floatsPerVertex = 0;

		////////////////////////////////////////////////////////////
		// Coords
		////////////////////////////////////////////////////////////
		
		if((el = (Element)this.elementMap.get("Coordinate")) != null) {
			// USE first reads the cache of the form the flags need and converts from the other
			// form only on a miss, so a definition stored as a buffer still serves array geometry
			// and the reverse.
			if((useName = el.getAttribute("USE")) != null && useName.length() > 0) {
				if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
					this.coordsBuffer = (FloatBuffer)this.sharedDefs.floatBufferAndUserDataSetCache.get(useName);
					if(this.coordsBuffer == null) {
						float[] fa = (float[])this.sharedDefs.floatArrayCache.get(useName);
						if(fa == null) {
							throw new XImportException("Shared Coordinate not found: USE = " + useName + " !");
						}
						this.coordsBuffer = toFloatBuffer(fa);
					}
				} else {
					this.coords = (float[])this.sharedDefs.floatArrayCache.get(useName);
					if(this.coords == null) {
						FloatBuffer buf = (FloatBuffer)this.sharedDefs.floatBufferAndUserDataSetCache.get(useName);
						if(buf == null) {
							throw new XImportException("Shared Coordinate not found: USE = " + useName + " !");
						}
						this.coords = toFloatArray(buf);
					}
				}
			} else  if((valStr = el.getAttribute("point")) != null && valStr.length() > 0) {
				// DEF stores the parsed result in the cache of the form just built.
				if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
					this.coordsBuffer = createVertComponentBuf(valStr, this.coordArrayLength, 3);
					if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
						this.sharedDefs.floatBufferAndUserDataSetCache.put(valStr, this.coordsBuffer);
					}
				} else {
					this.coords = createVertComponent(valStr, this.coordArrayLength, 3);
					if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
						this.sharedDefs.floatArrayCache.put(valStr, this.coords);
					}
				}
			}
			if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && this.coordsBuffer != null && (this.flags & GeometryArray.INTERLEAVED) == 0) {
				// Counted in triples: 12 floats give 4 vertices.
				this.vertexCount = this.coordsBuffer.limit()/3;
			} else if(this.coords != null) {
				this.vertexCount = this.coords.length/3;
			}
			this.coordCount = this.vertexCount;
		} else {
			if((el = (Element)this.elementMap.get("CoordinateDouble")) != null) {
				this.doubleCoords = true;
				if((useName = el.getAttribute("USE")) != null && useName.length() > 0) {
					if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
						this.coordsDoubleBuffer = (DoubleBuffer)this.sharedDefs.doubleBufferAndMetadataValueCache.get(useName);
						if(this.coordsDoubleBuffer == null) {
							double[] da = (double[])this.sharedDefs.doubleArrayAndUserDataValueCache.get(useName);
							if(da == null) {
								throw new XImportException("Shared CoordinateDouble not found: USE = " + useName + " !");
							}
							DoubleBuffer dBuf = ByteBuffer.allocateDirect(8*da.length).order(ByteOrder.nativeOrder()).asDoubleBuffer();
							dBuf.put(da);
							dBuf.flip();
							this.coordsDoubleBuffer = dBuf;
						}
					} else {
						this.coordsDouble = (double[])this.sharedDefs.doubleArrayAndUserDataValueCache.get(useName);
						if(this.coordsDouble == null) {
							DoubleBuffer dBuf = (DoubleBuffer)this.sharedDefs.doubleBufferAndMetadataValueCache.get(useName);
							if(dBuf == null) {
								throw new XImportException("Shared CoordinateDouble not found: USE = " + useName + " !");
							}
							double[] da = new double[dBuf.limit()];
							// Rewind before reading, since a shared buffer's position may be
							// anywhere.
							dBuf.rewind();
							dBuf.get(da);
							this.coordsDouble = da;
						}
					}
				} else  if((valStr = el.getAttribute("point")) != null && valStr.length() > 0) {
					if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
						int ct;
						double[] da;
						// With a known length the array is exactly that long and parsed in place;
						// otherwise splitDoubles reports the parsed count through ctArr[0], and
						// only that many values are used.
						if(this.coordArrayLength > 0) {
							ct = this.coordArrayLength;
							da = new double[this.coordArrayLength];
							ParseUtil.parseDoublesInto(valStr, da);
						} else {
							// estimated capacity, replaced by the parsed count
							int[] ctArr = {valStr.length()/15};
							da = ParseUtil.splitDoubles(valStr, ctArr);
							ct = ctArr[0];
						}
						if(da == null || ct <= 0) {
							throw new XImportException("GeometrySet createCoordsdBuf: Can't create coords !!");
						}
						// At least one triple and only whole triples: 7 values throw, 9 give three
						// points.
						if(ct < 3 || ct%3 != 0) {
							throw new XImportException("GeometrySet createCoordsdBuf: ct < 3 || ct%3 != 0 -> " + ct + " !!");
						}
						DoubleBuffer dBuf = ByteBuffer.allocateDirect(ct*8).order(ByteOrder.nativeOrder()).asDoubleBuffer();
						dBuf.put(da, 0, ct);
						dBuf.flip();
						this.coordsDoubleBuffer = dBuf;
						if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
							this.sharedDefs.doubleBufferAndMetadataValueCache.put(valStr, this.coordsDoubleBuffer);
						}
					} else {
						int ct = this.coordArrayLength;
						double[] da;
						if(ct > 0) {
							da = new double[ct];
							ParseUtil.parseDoublesInto(valStr, da);
						} else {
							int[] ctArr = {valStr.length()/15};
							double[] parsed = ParseUtil.splitDoubles(valStr, ctArr);
							ct = ctArr[0];
							if(parsed == null || ct <= 0) {
								throw new XImportException("GeometrySet createCoordsDouble: Can't create coords !!");
							}
							da = new double[ct];
							System.arraycopy(parsed, 0, da, 0, ct);
						}
						if(ct < 3 || ct%3 != 0) {
							throw new XImportException("GeometrySet createCoordsDouble: arrayLength < 3 || arrayLength%3 != 0 -> " + ct + " !!");
						}
						this.coordsDouble = da;
						if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
							this.sharedDefs.doubleArrayAndUserDataValueCache.put(valStr, this.coordsDouble);
						}
					}
				}
				if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && this.coordsDoubleBuffer != null&& (this.flags & GeometryArray.INTERLEAVED) == 0) {
					this.vertexCount = this.coordsDoubleBuffer.limit()/3;
				} else if(this.coordsDouble != null) {
					this.vertexCount = this.coordsDouble.length/3;
				}
				this.coordCount = this.vertexCount;
			} else {
				throw new XImportException("No Geometry: createVertexComponents, can't happen !!!!!!!!!!!!!");
			}
		}

		// Coordinates always add 3 floats and the COORDINATES bit.
		this.floatsPerVertex += 3;
		this.vertexFormat |= GeometryArray.COORDINATES;
		
		////////////////////////////////////////////////////////////
		// Normals
		////////////////////////////////////////////////////////////
		
		if((el = (Element)this.elementMap.get("Normal")) != null) {
			if((useName = el.getAttribute("USE")) != null && useName.length() > 0) {
				if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
					this.normalsBuffer = (FloatBuffer)this.sharedDefs.floatBufferAndUserDataSetCache.get(useName);
					if(this.normalsBuffer == null) {
						float[] fa = (float[])this.sharedDefs.floatArrayCache.get(useName);
						if(fa == null) {
							throw new XImportException("Shared Normal not found: USE = " + useName + " !");
						}
						this.normalsBuffer = toFloatBuffer(fa);
					}
				} else {
					this.normals = (float[])this.sharedDefs.floatArrayCache.get(useName);
					if(this.normals == null) {
						FloatBuffer buf = (FloatBuffer)this.sharedDefs.floatBufferAndUserDataSetCache.get(useName);
						if(buf == null) {
							throw new XImportException("Shared Normal not found: USE = " + useName + " !");
						}
						this.normals = toFloatArray(buf);
					}
				}
			} else if((valStr = el.getAttribute("vector")) != null && valStr.length() > 0) {
				if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
					this.normalsBuffer = createVertComponentBuf(valStr, this.normalArrayLength, 3);
					if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
						this.sharedDefs.floatBufferAndUserDataSetCache.put(valStr, this.normalsBuffer);
					}
				} else {
					this.normals = createVertComponent(valStr, this.normalArrayLength, 3);
					if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
						this.sharedDefs.floatArrayCache.put(valStr, this.normals);
					}
				}
			} else {
				// A Normal element needs USE or vector; otherwise it throws, naming its DEF or ??
				// when there is none.
				if((valStr = el.getAttribute("DEF")) == null || valStr.length() <= 0) {
					valStr = "??";
				}
				throw new XImportException("Normal: neither USE nor vector! DEF = " + valStr);
			}
			this.vertexFormat |= GeometryArray.NORMALS;
			this.floatsPerVertex += 3;
			if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && this.normalsBuffer != null && (this.flags & GeometryArray.INTERLEAVED) == 0) {
				this.vertexCount = Math.max(this.vertexCount, this.normalsBuffer.limit()/3);
			} else if(this.normals != null) {
				this.vertexCount = Math.max(this.vertexCount, this.normals.length/3);
			}
		} else if(calcNormals && !shouldGenerateNormals()) {
			GeometryOutput normalizer = createNormalizer();
			if(normalizer == null) {
				throw new XImportException("GeometrySet calcNormals: normalizer = null !!");
			}
			if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
				this.normalsBuffer = normalizer.getNormalBuffer();
				if(this.normalsBuffer == null) {
					throw new XImportException("GeometrySet calcNormals: normalsBuf = null !!");
				}
				this.vertexCount = Math.max(this.vertexCount, this.normalsBuffer.limit()/3);
				// ccw false negates every component, reversing each normal; absolute get and put
				// leave the position alone, and rewind sets it to 0.
				if(!this.ccw) {
					float f;
					int limiter = this.normalsBuffer.limit();
					for(int i = 0; i < limiter; i++) {
						f = this.normalsBuffer.get(i);
						this.normalsBuffer.put(i, -f);
					}
					this.normalsBuffer.rewind();
				}
			} else {
				this.normals = normalizer.getNormalArray();
				if(this.normals == null) {
					throw new XImportException("GeometrySet calcNormals: normals = null !!");
				}
				this.vertexCount = Math.max(this.vertexCount, this.normals.length/3);
				if(!this.ccw) {
					int length = this.normals.length;
					for(int i = 0; i < length; i++) {
						this.normals[i] = -this.normals[i];
					}
				}
			}
			normalizer.clear();
			this.vertexFormat |= GeometryArray.NORMALS;
			this.floatsPerVertex += 3;
		}

		////////////////////////////////////////////////////////////
		// Colors
		////////////////////////////////////////////////////////////
		
		this.colorComponents = 0;
		// Color wins over ColorRGBA, and el keeps pointing at the chosen element for the reads
		// below.
		if((el = (Element)this.elementMap.get("Color")) != null) {
			this.vertexFormat |= GeometryArray.COLOR_3;
			this.floatsPerVertex += 3;
			this.colorComponents = 3;
		} else if((el = (Element)this.elementMap.get("ColorRGBA")) != null) {
			this.vertexFormat |= GeometryArray.COLOR_4;
			this.floatsPerVertex += 4;
			this.colorComponents = 4;
		}
		if(this.colorComponents > 0) {
			if((useName = el.getAttribute("USE")) != null && useName.length() > 0) {
				if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
					this.colorsBuffer = (FloatBuffer)this.sharedDefs.floatBufferAndUserDataSetCache.get(useName);
					if(this.colorsBuffer == null) {
						float[] fa = (float[])this.sharedDefs.floatArrayCache.get(useName);
						if(fa == null) {
							throw new XImportException("Shared Color(RGBA) not found: USE = " + useName + " !");
						}
						this.colorsBuffer = toFloatBuffer(fa);
					}
				} else {
					this.colors = (float[])this.sharedDefs.floatArrayCache.get(useName);
					if(this.colors == null) {
						FloatBuffer buf = (FloatBuffer)this.sharedDefs.floatBufferAndUserDataSetCache.get(useName);
						if(buf == null) {
							throw new XImportException("Shared Color(RGBA) not found: USE = " + useName + " !");
						}
						this.colors = toFloatArray(buf);
					}
				}
			} else if((valStr = el.getAttribute("color")) != null && valStr.length() > 0) {
				if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
					this.colorsBuffer = createVertComponentBuf(valStr, this.colorArrayLength, this.colorComponents);
					if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
						this.sharedDefs.floatBufferAndUserDataSetCache.put(valStr, this.colorsBuffer);
					}
				} else {
					this.colors = createVertComponent(valStr, this.colorArrayLength, this.colorComponents);
					if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
						this.sharedDefs.floatArrayCache.put(valStr, this.colors);
					}
				}
			} else {
				throw new XImportException("Color/RGBA color attribute not found or is null !");
			}

			if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && this.colorsBuffer != null && (this.flags & GeometryArray.INTERLEAVED) == 0) {
				// Divided by the component count: 12 RGBA floats give 3 colors.
				this.vertexCount = Math.max(this.vertexCount, this.colorsBuffer.limit()/this.colorComponents);
			} else if(this.colors != null) {
				this.vertexCount = Math.max(this.vertexCount, this.colors.length/this.colorComponents);
			}
		}

		////////////////////////////////////////////////////////////
		// TexCoords
		////////////////////////////////////////////////////////////
		
		if((el = (Element)this.elementMap.get("MultiTextureCoordinate")) != null) {

			// Counts generator slots in a freshly parsed set and is stored with a DEF; a USE
			// leaves it at 0.
			int texCoordGenOffset = 0;
			if((useName = el.getAttribute("USE")) != null && useName.length() > 0) {
				// get from the shared definitions
				ShapeAttributes sa = (ShapeAttributes)this.sharedDefs.multiTextureCoordinateCache.get(useName);
				if(sa == null) {
					throw new XImportException("Shared MultiTextureCoordinate not found: USE = " + useName + " !");
				}
				int capacity = sa.capacity; 
				boolean byBuffer = sa.byBuffer;

				// A shared set brings its own dimension from the stored texCoordDim value.
				setTexCoordDim(sa.texCoordDim);
				
				// A shared set is rebuilt in the form these flags need: buffers reused as they are
				// or made from arrays, arrays reused or made from buffers. Null slots are kept, so
				// slot positions match the stored set.
				if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
					// texCoord by buffer reference
					this.texCoordBufs = new ArrayList(capacity);
					FloatBuffer buf = null;
					if(byBuffer && !sa.buffers.isEmpty()) {
						for(Iterator it = sa.buffers.iterator(); it.hasNext(); ) {
							buf = (FloatBuffer)it.next();
							this.texCoordBufs.add(buf);
						}
					} else {
						if(sa.values.isEmpty()) {
							throw new XImportException("Shared MultiTextureCoordinate no texCoords available: USE = " + useName + " !");
						}
						float[] fa;
						for(Iterator it = sa.values.iterator(); it.hasNext(); ) {
							if((fa = (float[])it.next()) != null) {
								this.texCoordBufs.add(toFloatBuffer(fa));
							} else {
								this.texCoordBufs.add(null);
							}
						}
					}
				} else {
					// texCoord by copy
					this.texCoordArrays = new ArrayList(capacity);
					FloatBuffer bb = null;
					if(byBuffer && !sa.buffers.isEmpty()) {
						for(Iterator it = sa.buffers.iterator(); it.hasNext(); ) {
							bb = (FloatBuffer)it.next();
							if(bb != null) {
								this.texCoordArrays.add(toFloatArray(bb));
							} else {
								this.texCoordArrays.add(null);
							}
						}
					} else {
						if(sa.values.isEmpty()) {
							throw new XImportException("Shared MultiTextureCoordinate no texCoords available: USE = " + useName + " !");
						}
						float[] fa;
						for(Iterator it = sa.values.iterator(); it.hasNext(); ) {
							fa = (float[])it.next();
							this.texCoordArrays.add(fa);
						}
					}
				}

				// Generation entries hold one item per slot, null for data slots, so a shared set
				// with none throws.
				if(sa.entries.isEmpty()) {
					throw new XImportException("Shared MultiTextureCoordinate no texCoordGen available: USE = " + useName + " !");
				}

				this.texCoordGenerations = new ArrayList(capacity);
				TexCoordGeneration tg = null;
				for(Iterator it = sa.entries.iterator(); it.hasNext(); ) {
					tg = (TexCoordGeneration)it.next();
					this.texCoordGenerations.add(tg);
				}
				
			} else {
				
				// process now
				boolean hasStoredDef = false;
				if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
					hasStoredDef = true;
				} else {
					valStr = "??";
				}
				int texCoordCount = 0;
				int texDim = 0;

				// iterate through textureCoordinate elements and create a list of tex coords
				NodeList nList = el.getChildNodes();
				int lengthIndex = 0;
				if(nList != null) {
					int length = nList.getLength();
					if(length > 0) {
						if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
							this.texCoordBufs = new ArrayList(length);
						} else {
							this.texCoordArrays = new ArrayList(length);
						}
						this.texCoordGenerations = new ArrayList(length);
						boolean validDim = false;
						
						for(int i = 0; i < length; i++) {
							if(!(nList.item(i) instanceof Element)) {
								continue;
							}
							el = (Element)nList.item(i);
							String tag = el.getTagName();
							// A generator takes a slot with no data plus a generation entry; a
							// data element takes a slot with data plus a null entry, so the lists
							// stay parallel.
							if(tag.equals("TextureCoordinateGenerator")) {
								if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
									this.texCoordBufs.add(null);
								} else {
									this.texCoordArrays.add(null);
								}
								TexCoordGeneration tg = this.createTexCoordGeneration(el);
								this.texCoordGenerations.add(tg);
								texCoordGenOffset++;
							} else {
								// The first element with a known tag fixes the dimension at 2, 3
								// or 4, and unknown tags before it are skipped. Once it is fixed,
								// any later non-generator element of another dimension throws.
								if(!validDim) {
									// check first texCoord dim
									texDim = parseTexCoordDim(tag);
									if(texDim < 2 || texDim > 4) {
										texDim = 0;
										continue;
									}
									validDim = true;
									setTexCoordDim(texDim);
								}
								if(parseTexCoordDim(tag) != texDim) {
									throw new XImportException("MultiTextureCoordinates have different dimensions: USE = " + valStr + " !");
								}
								
								boolean texCoordAdded;
								// Lengths are consumed one per data element in document order,
								// whether or not it yields data.
								if(this.hasTexCoordLengths) {
									texCoordAdded = this.addTexCoordinate(el, this.texCoordArrayLengths[lengthIndex++]);
								} else {
									texCoordAdded = this.addTexCoordinate(el, -1);
								}
								
								// A data element without USE or point adds nothing to either list.
								if(texCoordAdded) {
									this.texCoordGenerations.add(null);
									texCoordCount++;
								}
							}
						}
					}
				}

				// A DEF stores slots and generators as a ShapeAttributes entry, so a later USE
				// rebuilds the same slots in either form.
				if(hasStoredDef) {
					// store shape data if DEF
					ShapeAttributes sa = new ShapeAttributes(valStr, (this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0,
							this.texCoordDim, texCoordCount, texCoordGenOffset);
					if(texCoordCount > 0) {
						// store texCoords
						FloatBuffer buf = null;
						if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
							for(Iterator it = this.texCoordBufs.iterator(); it.hasNext(); ) {
								buf = (FloatBuffer)it.next();
								sa.buffers.add(buf);
							}
						} else {
							float[] fa;
							for(Iterator it = this.texCoordArrays.iterator(); it.hasNext(); ) {
								fa = (float[])it.next();
								sa.values.add(fa);
							}
						}
					}
					if(this.texCoordGenerations != null) {
						// store texCoordGens
						this.texCoordGenerations.trimToSize();
						TexCoordGeneration tg = null;
						for(Iterator it = this.texCoordGenerations.iterator(); it.hasNext(); ) {
							tg = (TexCoordGeneration)it.next();
							sa.entries.add(tg);
						}
					}
					this.sharedDefs.multiTextureCoordinateCache.put(sa.name, sa);
				}
				
			}
			
			// total texCoordSetCount
			int slotCount = 0;
			if(this.texCoordBufs != null) {
				slotCount = this.texCoordBufs.size();
			} else if (this.texCoordArrays != null) {
				slotCount = this.texCoordArrays.size();
			}
			int texGens = 0;
			if(this.texCoordGenerations != null) {
				texGens = this.texCoordGenerations.size();
			}

			////////////////////////////////////////////////////
			// TextureCoordinates
			////////////////////////////////////////////////////

			if(slotCount > 0) {
				this.texCoordSetCount = 0;
				// One map entry per declared slot, including generator slots. The entry is the
				// index of the slot's data in the compacted list, shared with an earlier slot
				// holding the same object, or -1 for a slot without data. Example: slots A, null,
				// A, B give {0, -1, 0, 1}, while texCoordBuffers keeps only A and B.
				this.texCoordIndexMap = new int[slotCount];
				if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
					// copy texCoords, by buffer reference
					this.texCoordBuffers = new ArrayList(slotCount);
					FloatBuffer tb;
					FloatBuffer tb2;
					// Duplicates are found by identity, so only the same object in two slots
					// counts; a match with an earlier slot removes the entry just added and reuses
					// that slot's index.
					for(int i = 0; i < slotCount; i++) {
						tb = (FloatBuffer)this.texCoordBufs.get(i);
						if(tb != null) {
							this.texCoordBuffers.add(tb);
							this.texCoordSetCount++;
							int j = this.texCoordSetCount - 1;
							for(int k = 0; k < i; k++) {
								tb2 = (FloatBuffer)this.texCoordBufs.get(k);
								if(tb == tb2) {
									j = this.texCoordIndexMap[k];
									this.texCoordBuffers.remove(this.texCoordSetCount - 1);
									this.texCoordSetCount--;
									break;
								}
							}
							this.texCoordIndexMap[i] = j;
						} else {
							this.texCoordIndexMap[i] = -1;
						}
					}
					this.texCoordBuffers.trimToSize();
				} else {
					// copy texCoords, by copy
					this.texCoordFloats = new ArrayList(slotCount);
					float[] fa;
					float[] fa2;
					for(int i = 0; i < slotCount; i++) {
						fa = (float[])this.texCoordArrays.get(i);
						if(fa != null) {
							this.texCoordFloats.add(fa);
							this.texCoordSetCount++;
							int j = this.texCoordSetCount - 1;
							for(int k = 0; k < i; k++) {
								fa2 = (float[])this.texCoordArrays.get(k);
								if(fa == fa2) {
									j = this.texCoordIndexMap[k];
									this.texCoordFloats.remove(this.texCoordSetCount - 1);
									this.texCoordSetCount--;
									break;
								}
							}
							this.texCoordIndexMap[i] = j;
						} else {
							this.texCoordIndexMap[i] = -1;
						}
					}
					this.texCoordFloats.trimToSize();
				}
				// Only distinct sets widen the stride: slots A, null, A, B with 2D data add 4
				// floats.
				this.floatsPerVertex += this.texCoordSetCount*this.texCoordDim;
			}
		} else if((el = (Element)this.elementMap.get("TextureCoordinateGenerator")) != null) {
			// create a texCoordGen
			this.texCoordGenerations = new ArrayList(1);
			TexCoordGeneration tg = this.createTexCoordGeneration(el);
			this.texCoordGenerations.add(tg);
		} else {
			// see if there's just one textureCoordinate
			int texDim = 0;
			
			if((el = (Element)this.elementMap.get("TextureCoordinate")) != null) {
				texDim = 2;
			} else if ((el = (Element)this.elementMap.get("TextureCoordinate3D")) != null) {
				texDim = 3;
			} else if ((el = (Element)this.elementMap.get("TextureCoordinate4D")) != null) {
				texDim = 4;
			}

			if(texDim > 0) {
				this.setTexCoordDim(texDim);
				// Both lists are created because addTexCoordinate picks one by the current flags.
				this.texCoordBufs = new ArrayList(1);
				this.texCoordArrays = new ArrayList(1);
				int texCoordLength = -1;
				if(this.hasTexCoordLengths) {
					texCoordLength = this.texCoordArrayLengths[0];
				}
				// texCoordSetCount, the buffer or float list, and singleTexCoord are set only when
				// data was read; the new map's single entry is 0, pointing at the only set.
				if(this.addTexCoordinate(el, texCoordLength)) {
					this.texCoordSetCount = 1;
					this.texCoordIndexMap = new int[1];
					if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
						// copy texCoords, by buffer reference
						this.texCoordBuffers = new ArrayList(1);
						this.texCoordBuffers.add(this.texCoordBufs.get(0));
					} else {
						// copy texCoords, by copy
						this.texCoordFloats = new ArrayList(1);
						this.texCoordFloats.add(this.texCoordArrays.get(0));
					}
					this.singleTexCoord = true;
				} 
				this.floatsPerVertex += this.texCoordDim;
			}
		}
		
		////////////////////////////////////////////////////////////
		// Vertex attributes
		////////////////////////////////////////////////////////////

		NodeList nList= this.geometryElement.getElementsByTagName("FloatVertexAttribute");
		// getElementsByTagName searches every descendant of the geometry element in document
		// order. The index i ties each attribute to vertexAttrArrayLengths and vertexAttrSizes.
		if(nList != null) {
			int nLength = nList.getLength();
			if(nLength > 0) {
				this.vertexAttrCount  = nLength;
				this.vertexAttrSizes = new int[this.vertexAttrCount];
				this.vertexAttrBufs = new ArrayList(nLength);
				this.vertexAttrFloats = new ArrayList(nLength);
				String name = null;
				int size = 0;
				this.vertexFormat |= GeometryArray.VERTEX_ATTRIBUTES;
				
				for(int i = 0; i < nLength; i++) {
					el = (Element)nList.item(i);
					FloatBuffer buf = null;
					float[] faValue = null;
					FloatArrayBuffer fab = null;
					if((useName = el.getAttribute("USE")) != null && useName.length() > 0) {
						fab = (FloatArrayBuffer)this.sharedDefs.vertexAttributeCache.get(useName);
						if(fab == null) {
							throw new XImportException("Shared FloatVertexAttribute not found: USE = " + useName + " !");
						}
						// A shared attribute brings its own component count.
						size = fab.count;
						// Vertex attributes test only USE_NIO_BUFFER to choose between buffer and
						// array.
						if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0) {
							buf = fab.buffer;
							if(buf == null) {
								float[] data = fab.data;
								if(data == null) {
									throw new XImportException("Shared FloatVertexAttribute not found: USE = " + useName + " !");
								}
								buf = toFloatBuffer(data);
							}
						} else {
							faValue = fab.data;
							if(faValue == null) {
								FloatBuffer dataBuf = fab.buffer;
								if(dataBuf == null) {
									throw new XImportException("Shared FloatVertexAttribute not found: USE = " + useName + " !");
								}
								faValue = toFloatArray(dataBuf);
							}
						}
					} else {
						// name
						name = null;
						if((valStr = el.getAttribute("name")) != null && valStr.length() > 0) {
							name = valStr;
						}
						size = 4;
						if((valStr = el.getAttribute("numComponents")) != null && valStr.length() > 0) {
							size = Integer.parseInt(valStr);
							// numComponents must lie in 1..4. Without the attribute, size is X3D's
							// default of 4.
							if(size <= 0 || size > 4) {
								throw new XImportException("FloatVertexAttribute illegal numComponents = " + size + ". " +
										"name = " + name + " !" );
							}
						}
						// Without a value attribute neither buf nor faValue is set, so no data is
						// added for this element, though its size is still recorded.
						if((valStr = el.getAttribute("value")) != null && valStr.length() > 0) {
							if(this.hasVertexAttrLengths) {
								if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0) {
									buf = this.createVertComponentBuf(valStr, this.vertexAttrArrayLengths[i], size);
								} else {
									faValue = this.createVertComponent(valStr, this.vertexAttrArrayLengths[i], size);
								}
							} else {
								if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0) {
									buf = this.createVertComponentBuf(valStr, -1, size);
								} else {
									faValue = this.createVertComponent(valStr, -1, size);
								}
							}
						}
						// DEF stores the attribute together with size, name and whether buffers
						// are in use, even when it carries no data.
						if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
							fab = new FloatArrayBuffer(size, name, (this.flags & GeometryArray.USE_NIO_BUFFER) != 0);
							fab.buffer = buf;
							fab.data = faValue;
							this.sharedDefs.vertexAttributeCache.put(valStr, fab);
						}
					}
					this.vertexAttrSizes[i] = size;
					if(buf != null) {
						this.vertexAttrBufs.add(buf);
						// Counted in tuples of size floats: 12 floats of size 3 give 4 vertices.
						this.vertexCount = Math.max(this.vertexCount, buf.limit()/size);
					} else if(faValue != null) {
						this.vertexAttrFloats.add(faValue);
						this.vertexCount = Math.max(this.vertexCount, faValue.length/size);
					}
				}
			}
		}
	}
	
	/**
	 * texDim is [0, 2, 3, 4]
	 */
	private static int parseTexCoordDim(String tagName) {
		int texDim = 0;
		if(tagName.equals("TextureCoordinate")) {
			texDim = 2;
		} else if(tagName.equals("TextureCoordinate3D")) {
			texDim = 3;
		} else if (tagName.equals("TextureCoordinate4D")) {
			texDim = 4;
		}
		return texDim;
	}

	private void setTexCoordDim(int texDim) {
		// Values other than 2, 3 or 4 set no format bit but are still stored.
		if(texDim == 2) {
			this.vertexFormat |= GeometryArray.TEXTURE_COORDINATE_2;
		} else if (texDim == 3) {
			this.vertexFormat |= GeometryArray.TEXTURE_COORDINATE_3;
		} else if (texDim == 4) {
			this.vertexFormat |= GeometryArray.TEXTURE_COORDINATE_4;
		}
		this.texCoordDim = texDim;
	}

	/**
	 * addTexCoordinate
	 */
	private boolean addTexCoordinate(Element el, int arrayLength) {
		String useName;
		String valStr;
		// Reads one texture coordinate element into texCoordBufs or texCoordArrays, chosen by
		// flags, so the chosen list must exist. It raises vertexCount and returns false when the
		// element has neither USE nor point. Example: 8 floats in 2D give 4 vertices.
		boolean coordAdded = true;
		FloatBuffer buf = null;
		float[] faValue = null;
		if((useName = el.getAttribute("USE")) != null && useName.length() > 0) {
			if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
				buf = (FloatBuffer)this.sharedDefs.floatBufferAndUserDataSetCache.get(useName);
				if(buf == null) {
					float[] shared = (float[])this.sharedDefs.floatArrayCache.get(useName);
					if(shared == null) {
						throw new XImportException("Shared TextureCoordinate not found: USE = " + useName + " !");
					}
					buf = toFloatBuffer(shared);
				}
			} else {
				faValue = (float[])this.sharedDefs.floatArrayCache.get(useName);
				if(faValue == null) {
					FloatBuffer sharedBuf = (FloatBuffer)this.sharedDefs.floatBufferAndUserDataSetCache.get(useName);
					if(sharedBuf == null) {
						throw new XImportException("Shared TextureCoordinate not found: USE = " + useName + " !");
					}
					faValue = toFloatArray(sharedBuf);
				}
			}
		} else  if((valStr = el.getAttribute("point")) != null && valStr.length() > 0) {
			if((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0) {
				buf = createVertComponentBuf(valStr, arrayLength, this.texCoordDim);
				if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
					this.sharedDefs.floatBufferAndUserDataSetCache.put(valStr, buf);
				}
			} else {
				faValue = createVertComponent(valStr, arrayLength, this.texCoordDim);
				if((valStr = el.getAttribute("DEF")) != null && valStr.length() > 0) {
					this.sharedDefs.floatArrayCache.put(valStr, faValue);
				}
			}
		}
		if(buf != null) {
			this.texCoordBufs.add(buf);
			this.vertexCount = Math.max(this.vertexCount, buf.limit()/this.texCoordDim);
		} else if(faValue != null) {
			this.texCoordArrays.add(faValue);
			this.vertexCount = Math.max(this.vertexCount, faValue.length/this.texCoordDim);
		} else {
			coordAdded = false;
		}
		return coordAdded;
	}

	/**
	 * createTexCoordGeneration
	 */
	private TexCoordGeneration createTexCoordGeneration(Element el) {
		String useName;
		TexCoordGeneration tg = null;

		// USE returns the cached instance itself, so every user of that name shares one
		// TexCoordGeneration.
		if((useName = el.getAttribute("USE")) != null && useName.length() > 0) {
			tg = (TexCoordGeneration)this.sharedDefs.texCoordGenerationCache.get(useName);
			if(tg == null) {
				throw new XImportException("Shared TexCoordinateGenerator not found: USE = " + useName + " !");
			}
		} else {
			String valStr = null;
			
			////////////////////////
			int gen = TexCoordGeneration.SPHERE_MAP;
			// A missing mode gives sphere mapping with 2 coordinates. An unknown mode throws.
			int format = TexCoordGeneration.TEXTURE_COORDINATE_2;
			if((valStr = el.getAttribute("mode")) != null && valStr.length() > 0) {
				if(valStr.equals("SPHERE")) {
					gen = TexCoordGeneration.SPHERE_MAP;
				} else if(valStr.equals("COORD")) {
					gen = TexCoordGeneration.OBJECT_LINEAR;
				} else if(valStr.equals("COORD-EYE")) {
					gen = TexCoordGeneration.EYE_LINEAR;
				} else if(valStr.equals("CAMERASPACENORMAL")) {
					gen = TexCoordGeneration.NORMAL_MAP;
					format = TexCoordGeneration.TEXTURE_COORDINATE_3;
				} else if(valStr.equals("CAMERASPACEREFLECTIONVECTOR")) {
					gen = TexCoordGeneration.REFLECTION_MAP;
					format = TexCoordGeneration.TEXTURE_COORDINATE_3;
				} else {
					throw new XImportException("");
				}
			}
			tg = new TexCoordGeneration(gen, format);

			if((valStr = el.getAttribute("parameter")) != null && valStr.length() > 0) {
				float[] fa = null;
				// parameter must hold 8, 12 or 16 floats, two to four planes of four. The plane
				// count then sets the format, replacing the one chosen by mode. Example:
				// CAMERASPACENORMAL with 8 floats ends as TEXTURE_COORDINATE_2.
				if((fa = this.parser.parseFloatArray(valStr)) == null || fa.length < 8 ||
						fa.length%4 != 0 ||
						(fa.length/4) < 2 || (fa.length/4) > 4) {
					throw new XImportException("");
				}
				Vector4f paramVec = new Vector4f();
				int fLength = fa.length/4;
				if(fLength >= 2) {
					paramVec.set(fa[0], fa[1], fa[2], fa[3]);
					tg.setPlaneS(paramVec);
					paramVec.set(fa[4], fa[5], fa[6], fa[7]);
					tg.setPlaneT(paramVec);
					tg.setFormat(TexCoordGeneration.TEXTURE_COORDINATE_2);
					if(fLength >= 3) {
						paramVec.set(fa[8], fa[9], fa[10], fa[11]);
						tg.setPlaneR(paramVec);
						tg.setFormat(TexCoordGeneration.TEXTURE_COORDINATE_3);
						if(fLength == 4) {
							paramVec.set(fa[12], fa[13], fa[14], fa[15]);
							tg.setPlaneQ(paramVec);
							tg.setFormat(TexCoordGeneration.TEXTURE_COORDINATE_4);
						}
					}
				}
			}
			////////////////////////
			
			ElementNode eNode = null;
			// Metadata is looked for only with extensions enabled. The name is read after the
			// metadata step, so a name already set there is kept and DEF only fills a missing one.
			if(this.context.j3dExtensions) {
				eNode = this.context.findMetadataSet(el.getChildNodes());
			}
			if(eNode != null) {
				this.context.applySceneGraphMetadata(tg, eNode);
			}
			
			// Register the DEF
			String defName = el.getAttribute("DEF");
			String name = tg.getName();
			if(name == null && defName != null && defName.length() > 0) {
				name = defName;
				tg.setName(name);
			}
			// nodesByDef is keyed by the final name, texCoordGenerationCache by the DEF, so the
			// two keys can differ.
			if(name != null) {
				this.context.nodesByDef.put(name, tg);
			}
			if(defName != null && defName.length() > 0) {
				this.sharedDefs.texCoordGenerationCache.put(defName, tg);
			}

			// ParseUtil.applyTexCoordGeneration runs last, after the generator has been registered
			// under its names.
			if(eNode != null) {
				ParseUtil.applyTexCoordGeneration(tg, eNode);
			}
		}
		return tg;
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// Create normals
	////////////////////////////////////////////////////////////////////////////////////
	
	final void readCreaseAngle() {
		// creaseAngle stays -1 when no attribute is present; this must run before
		// calculateIndexedNormals to take effect.
		if((this.attrs != null)) {
			AttributeValue cam = null;
			if((cam = this.attrs.getAttribute("CreaseAngle")) != null) {
				this.creaseAngle = cam.getFloat();
			}
		}
	}
	
	/**
	 * shouldGenerateNormals
	 */
	private boolean shouldGenerateNormals() {
		// Once an attribute sets true, the field stays true until an attribute says false; without
		// attrs it returns the last value, which starts false.
		if((this.attrs != null)) {
			AttributeValue gen = null;
			if((gen = this.attrs.getAttribute("NormalGeneration")) != null) {
				this.generateNormals = gen.getBoolean();
			}
		}
		return this.generateNormals;
	}

	/**
	 * createNormalizer
	 */
	GeometryOutput createNormalizer() {
		// Returns null here; createVertexComponents throws on null, so a reader that passes
		// calcNormals must override it.
		return null;
	}
	
    /**
     * calculateIndexedNormals
     * Calculates normals from the coordinates and coordinate indices.
     */
    final void calculateIndexedNormals(int stripDim, boolean noCreaseAngle, boolean indexedOnly, int[] stripIndexCounts, boolean explicitNormalIndices, boolean vertNormalMode) {
		// Only triangles and quads, dimension 3 or 4, are accepted. It returns without normals
		// when NormalGeneration is set; otherwise the normalizer method is picked in priority
		// order: vertNormalMode, then noCreaseAngle, then indexedOnly, then crease-angle
		// smoothing.
		if(!(stripDim == 3 || stripDim == 4)) {
			throw new XImportException("calculateIndexedNormals: primDim != 3 && primDim != 4");
		}
		boolean generate = shouldGenerateNormals();
		if(generate) {
			return;
		}
		// Same source choice as getCoordsObject: the flags pick the family, float before double.
		boolean useBuffers = ((this.flags & GeometryArray.USE_NIO_BUFFER) != 0 && (this.flags & GeometryArray.INTERLEAVED) == 0);
		Object coordsObject = null;
		if(useBuffers) {
			if(this.coordsBuffer != null) {
				coordsObject = this.coordsBuffer;
			} else if (this.coordsDoubleBuffer != null) {
				coordsObject = this.coordsDoubleBuffer;
			}
		} else {
			if(this.coords != null) {
				coordsObject = this.coords;
			} else if (this.coordsDouble != null) {
				coordsObject = this.coordsDouble;
			}
		}
		if(coordsObject == null) {
			throw new XImportException("GeometrySet calculateIndexedNormals : Coords object is null !!");
		}
		if(this.coordIndices == null) {
			throw new XImportException("GeometrySet calculateIndexedNormals : coordInds is null !!");
		}
		GeometryOutput normalizer = new GeometryOutput();
		if(vertNormalMode) {
			normalizer.computeAveragedNormals(coordsObject, this.coordCount, this.coordIndices, this.creaseAngle, stripDim);
			// indexedNormals makes convertToUnindexed leave these normals unexpanded.
			this.indexedNormals = true;
		} else if(noCreaseAngle) {
			normalizer.computeNormalsFromIndices(coordsObject, this.coordCount, this.coordIndices, stripIndexCounts);
		} else if(indexedOnly) {
			normalizer.computeNormalsFromIndicesSwapped(coordsObject, this.coordCount, this.coordIndices, stripIndexCounts);
		} else {
			normalizer.computeSmoothedNormals(coordsObject, this.coordCount, this.coordIndices, this.creaseAngle, stripDim, explicitNormalIndices);
		}

		if(useBuffers) {
			this.normalsBuffer = normalizer.getNormalBuffer();
			if(this.normalsBuffer == null) {
				throw new XImportException("GeometrySet calculateIndexedNormals: normalsBuf = null !!");
			}
			this.vertexCount = Math.max(this.vertexCount, this.normalsBuffer.limit()/3);
			if(!this.ccw) {
				float f;
				int limiter = this.normalsBuffer.limit();
				for(int i = 0; i < limiter; i++) {
					f = this.normalsBuffer.get(i);
					this.normalsBuffer.put(i, -f);
				}
				this.normalsBuffer.rewind();
			}
		} else {
			this.normals = normalizer.getNormalArray();
			if(this.normals == null) {
				throw new XImportException("GeometrySet calculateIndexedNormals: normals = null !!");
			}
			this.vertexCount = Math.max(this.vertexCount, this.normals.length/3);
			if(!this.ccw) {
				int length = this.normals.length;
				for(int i = 0; i < length; i++) {
					this.normals[i] = -this.normals[i];
				}
			}
		}
		// The normalizer's index map becomes normalIndices unless the caller supplies normal
		// indices or vertex-normal mode is used.
		if(!explicitNormalIndices && !vertNormalMode) {
			this.normalIndices = normalizer.getIndexMap();
			if(this.normalIndices == null) {
				throw new XImportException("GeometrySet calculateIndexedNormals: normalInds = null !!");
			}
		}
		normalizer.clear();
		// Adds the NORMALS bit and 3 floats per vertex, as the computed-normal path in
		// createVertexComponents does.
		this.vertexFormat |= GeometryArray.NORMALS;
		this.floatsPerVertex += 3;

    }

	////////////////////////////////////////////////////////////////////////////////////
	// Geometry Index creation
	////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * createTriQuadIndices
	 * sets coordIndices, indexCount 
	 */
	final void createTriQuadIndices(String valStr, int dim) {
		
		// With a known length the array is exact; otherwise the parsed count from ctArr[0]
		// decides. The count must be a positive multiple of dim: 6 indices form two triangles for
		// dim 3 but throw for dim 4.
		if(this.indexArrayLength > 0) {
			this.coordIndices = new int[this.indexArrayLength];
			this.indexCount = this.indexArrayLength;
			ParseUtil.parseIntsInto(valStr, this.coordIndices);
		} else {
			// estimated capacity, replaced by the parsed count
			int[] ctArr = {valStr.length()/5};
			int[] parsed = ParseUtil.splitInts(valStr, ctArr);
			int arrayCt = ctArr[0];
			if(parsed == null || arrayCt <= 0) {
				throw new XImportException("GeometrySet createTriQuadIndices: Can't create indices !!");
			}
			this.coordIndices = new int[arrayCt];
			this.indexCount = arrayCt;
			System.arraycopy(parsed, 0, this.coordIndices, 0, arrayCt);
		}
		if(this.indexCount < dim || this.indexCount%dim != 0) {
			throw new XImportException("GeometrySet createTriQuadIndices: indexCount < dim || indexCount%dim != 0 -> " + this.indexCount + " / " + dim + " !!");
		}
	}
	
	/**
	 * createLineTriangleFanStripIndices
	 * sets coordIndices, indexCount and returns the strip counts;
	 * -1 in the index list separates strips
	 */
	final int[] createLineTriangleFanStripIndices(String valStr, int dim) {

		// With both lengths known, parseIntsWithCounts fills indices and strip counts in one pass,
		// and no checks follow.
		if(this.indexArrayLength > 0 && this.stripIndexCountsLength > 0) {
			this.coordIndices = new int[this.indexArrayLength];
			this.indexCount = this.indexArrayLength;
			int[] sCounts = new int[this.stripIndexCountsLength];
			ParseUtil.parseIntsWithCounts(valStr, this.coordIndices, sCounts);
			return sCounts;
		}
		int[] ctArr = {valStr.length()/5};
		int[] parsed = ParseUtil.splitInts(valStr, ctArr);
		int arrayCt = ctArr[0];
		if(parsed == null || arrayCt <= 0) {
			throw new XImportException("GeometrySet createLineTriangleFanStripIndices: Can't create indices !!");
		}
		if(arrayCt < dim) {
			throw new XImportException("GeometrySet createLineTriangleFanStripIndices: ct < dim -> " + arrayCt + " / " + dim + " !!");
		}
		int indexCounter = 0;
		int counter = 0;
		int stripCount = 0;
		// Strip counts and indices go to temporary arrays, which are trimmed to their used length
		// at the end.
		int[] stripCountsTemp = new int[arrayCt/dim];
		int[] indicesTemp = new int[arrayCt];

	    int intTemp;
		int length = arrayCt - 1;
		// Every entry but the last either joins the current strip or, as -1, closes it. Example: 0
		// 1 2 -1 3 4 5 gives indices 0 to 5 and counts {3, 3}.
		for(int i = 0; i < length; i++) {
			intTemp = parsed[i];
			if (intTemp != -1) {
				indicesTemp[counter++] = intTemp;
				indexCounter++;
			} else {
				stripCountsTemp[stripCount++] = indexCounter;
				indexCounter = 0;
			}
		}
		// The last entry is handled apart, so a trailing -1 closes the final strip without an
		// empty one: 0 1 2 -1 gives counts {3}.
		if((intTemp = parsed[length]) != -1) {
			indicesTemp[counter++] = intTemp;
			indexCounter++;
		}
		stripCountsTemp[stripCount++] = indexCounter;
		this.coordIndices = new int[counter];
		this.indexCount = this.coordIndices.length;
		System.arraycopy(indicesTemp, 0, this.coordIndices, 0, counter);
		int[] stripCounts = new int[stripCount];
		System.arraycopy(stripCountsTemp, 0, stripCounts, 0, stripCount);
		return stripCounts;
	}
	
	////////////////////////////////////////////////////////////
	// Vertex component parsing
	////////////////////////////////////////////////////////////
	
	/**
	 * createVertComponent
	 */
	private float[] createVertComponent(String valStr, int arrayLength, int compDim) {
		// Parses a float list for a component of compDim floats per vertex. A known length gives
		// an exact array filled in place; otherwise the parsed count from ctArr[0] sizes a trimmed
		// copy. The count must be a positive multiple of compDim: 9 floats make three RGB colors,
		// 10 throw.
		float[] result;
		int arrayCt = arrayLength;
		if(arrayCt > 0) {
			result = new float[arrayCt];
			ParseUtil.parseFloatsInto(valStr, result);
		} else {
			// estimated capacity, replaced by the parsed count
			int[] ctArr = {valStr.length()/9};
			float[] parsed = ParseUtil.splitFloats(valStr, ctArr);
			arrayCt = ctArr[0];
			if(parsed == null || arrayCt <= 0) {
				throw new XImportException("GeometrySet createVertComponent: Can't create vertex component !!");
			}
			result = new float[arrayCt];
			System.arraycopy(parsed, 0, result, 0, arrayCt);
		}
		
		if(arrayCt < compDim || arrayCt%compDim != 0) {
			throw new XImportException("GeometrySet createVertComponent: arrayLength < compDim || arrayLength%compDim != 0 -> " + arrayCt + " / " + compDim + " !!");
		}
		return result;
	}

	/**
	 * createVertComponentBuf
	 */
	private FloatBuffer createVertComponentBuf(String valStr, int arrayLength, int compDim) {
		// Same parsing as createVertComponent, but the values go into a direct native-order buffer
		// of exactly ct floats; splitFloats may return a longer array, hence put(fa, 0, ct). After
		// flip the buffer reads from 0 to ct.
		int ct;
		float[] fa = null;
		if(arrayLength > 0) {
			ct = arrayLength;
			fa = new float[arrayLength];
			ParseUtil.parseFloatsInto(valStr, fa);
		} else {
		    int[] ct_ar = {valStr.length()/9};
			fa = ParseUtil.splitFloats(valStr, ct_ar);
			ct = ct_ar[0];
		}
		if(fa == null || ct <= 0) {
			throw new XImportException("GeometrySet createVertComponentBuf: Can't create vertex component !!");
		}
		if(ct < compDim || ct%compDim != 0) {
			throw new XImportException("GeometrySet createVertComponentBuf: ct < compDim || ct%compDim != 0 -> " + ct + " / " + compDim + " !!");
		}
		FloatBuffer buf = ByteBuffer.allocateDirect(ct*4)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
		buf.put(fa, 0, ct);
		buf.flip();
		return buf;
	}

	////////////////////////////////////////////////////////////
	// Utility
	////////////////////////////////////////////////////////////
	
	private static FloatBuffer toFloatBuffer(float[] arr) {
		// Copies the whole array into a new direct buffer in native byte order, flipped to
		// position 0 and limit arr.length, so later changes to arr do not reach it.
		FloatBuffer buffer = ByteBuffer.allocateDirect(4 * arr.length)
        .order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(arr);
		buffer.flip();
		return buffer;
	}

	/**
	 * Reads limit() floats from position 0, whatever the buffer's position, so a shared buffer
	 * converts again on each later use. The read leaves the position at the limit.
	 */
	private static float[] toFloatArray(FloatBuffer buffer) {
		float[] data = new float[buffer.limit()];
		buffer.rewind();
		buffer.get(data);
		return data;
	}

}
