package com.interactivemesh.j3d.interchange.ext3d;

/**
 * An internal type of Geometry node.
 */
enum EquiType {
    /**
     * The three geometry kinds: points, lines and polygons.
     */
    EQUI_POINT("Point GeometryArray"),
    EQUI_LINE("Line GeometryArray"),
    EQUI_POLYGON("Polygon GeometryArray");

    EquiType(String classTypeString) {}
}
