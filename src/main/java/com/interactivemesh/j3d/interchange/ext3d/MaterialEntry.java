/*
 * Holds the results of one material definition so that they can be reused together. The
 * constructor stores all three references as given, with no null check, and the getters return
 * them unchanged.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.TransparencyAttributes;

/**
 * Pairs a Material with its TransparencyAttributes and emissive ColoringAttributes.
 */
final class MaterialEntry {
	
	private Material material = null;
	private TransparencyAttributes transparency = null;
	private ColoringAttributes coloring = null;
	
	
	MaterialEntry(Material mat, TransparencyAttributes trans, ColoringAttributes col) {
		
		material = mat;
		transparency = trans;
		coloring = col;
	}
	
	
	final Material getMaterial() {
		return material;
	}
	
	
	final TransparencyAttributes getTransparencyAttributes() {
		return transparency;
	}
	
	
	final ColoringAttributes getColoringAttributes() {
		return coloring;
	}
}
