package com.interactivemesh.j3d.interchange.ext3d;

/**
 * An internal type of Geometry node.
 */
enum EquiType {
    /**
     * Ordinals follow the declaration order: point 0, line 1, polygon 2.
     */
    EQUI_POINT("Point GeometryArray"),
    EQUI_LINE("Line GeometryArray"),
    EQUI_POLYGON("Polygon GeometryArray");

    EquiType(String classTypeString) {}
}
