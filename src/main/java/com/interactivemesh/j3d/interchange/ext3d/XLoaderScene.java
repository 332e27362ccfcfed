/*
 * Wraps imported nodes as a Java 3D loader Scene. The nodes are placed under one new BranchGroup,
 * and the named-object map is kept for later copying. Every other Scene getter except
 * getNamedObjects returns null.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import com.sun.j3d.loaders.Scene;

import java.util.Hashtable;
import java.util.Map;

import javax.media.j3d.Background;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Fog;
import javax.media.j3d.Light;
import javax.media.j3d.Node;
import javax.media.j3d.Sound;
import javax.media.j3d.TransformGroup;

public final class XLoaderScene implements Scene {
	//members:
	private BranchGroup sceneGroup = null;
	private Map namedObjects = null;
	
	
	/**
	 * Only the array elements are added as children. A null or empty array gives an empty group.
	 */
	XLoaderScene(Node[] livenodes, Map namedObjects) {
		sceneGroup = new BranchGroup();
		if (livenodes != null && livenodes.length > 0) {
			for (Node n : livenodes) {
				sceneGroup.addChild(n);
			}
		}
	    this.namedObjects = namedObjects;
	}

    /* ----------  Scene interface implementation  --------------------------- */

	public final BranchGroup getSceneGroup() { return sceneGroup; }
	
    /**
     * Description, view groups, field-of-view values, lights, backgrounds, fog, behaviors and
     * sounds are not supplied, so each getter returns null.
     */
    public final String getDescription() { return null; }

    public final TransformGroup[] getViewGroups() { return null; }

	public final float[] getHorizontalFOVs() { return null; }
	
	public final Light[] getLightNodes() { return null; }

	public final Background[] getBackgroundNodes() { return null; }

	public final Fog[] getFogNodes() { return null; }

	
    /**
     * Copies the map into a new Hashtable sized to its entry count. A null or empty map gives null
     * rather than an empty table.
     */
    public final Hashtable getNamedObjects() {
		Hashtable result = null;
		if (namedObjects != null) {
			int count = namedObjects.size();
			if (count > 0) {
				result = new Hashtable(count, 1f);
				result.putAll(namedObjects);
			}
		}
		return result;
	}
	
    public final Behavior[] getBehaviorNodes() { return null; }

	public final Sound[] getSoundNodes() { return null; }

} // end class XLoaderScene
