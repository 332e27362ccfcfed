package com.interactivemesh.j3d.interchange.ext3d;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A named metadata node holding child nodes and attribute values, each list created on first add.
 */
final class ElementNode extends NamedMetaData {
	
	private XMetadataSet metadataSet = null;
	
	private ArrayList children = null;
	private ArrayList values = null;	
	
	
	ElementNode(String key, String name) {
		super(key, name);
	}
	
	
	/**
	 * @return The String representation.
	 */
	@Override
	public final String toString() {
		return "MetaDataSet Name = " + getName() + " !";
	}
	
	
	final XMetadataSet getMetadataSet() {
		return metadataSet;
	}
	
	
	/**
	 * @param value
	 */
	final void setMetadataSet(XMetadataSet value) {
		metadataSet = value;
	}
	
	
	/**
	 * Marks this node complete and its metadata set shared.
	 */
	@Override
	final void markComplete() {
		// The attached metadata set, if there is one, is marked shared.
		super.markComplete();
		
		if (metadataSet != null) {
			metadataSet.markShared();
		}
	}
	
	
	/**
	 * @param value
	 */
	final void addChild(ElementNode value) {
		
		// The list is created even for a null argument; nulls are never stored.
		if (children == null) {
			children = new ArrayList();
		}
		
		if (value != null) {
			children.add(value);
		}
	}
	
	
	/**
	 * @param value
	 */
	final void addValue(AttributeValue value) {
		if (values == null) {
			values = new ArrayList();
		}
		
		if (value != null) {
			values.add(value);
		}
	}
	
	
	/**
	 * @param name.
	 * @return The children List, or null if there are no children.
	 */
	final ArrayList getChildren(String name) {
		
		ElementNode child;
		
		ArrayList matches = null;
		
		// Returns null when the node has no children. Returns an empty list when it has children
		// but none match. A child with a null name throws NullPointerException.
		if ((children != null) && (!children.isEmpty())) {
			matches = new ArrayList();
			
			Iterator iter = children.iterator();
			
			while (iter.hasNext()) {
				if (((child = (ElementNode)iter.next()).getName()).equals(name)) {
					matches.add(child);
				}
			}
		}
		
		return matches;
	}
	
	
	/**
	 * @param name.
	 * @return The child or null if not found.
	 */
	final ElementNode getChild(String name) {
		
		ElementNode child;
		
		// Returns the first child whose name matches.
		if ((children != null) && (!children.isEmpty())) {
			
			Iterator iter = children.iterator();
			
			while (iter.hasNext()) {
				if (((child = (ElementNode)iter.next()).getName()).equals(name)) {
					return child;
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * @param name.
	 * @return The AttributeValue or null if not found.
	 */
	final AttributeValue getAttribute(String name) {
		
		AttributeValue attrValue;
		
		// Returns the first value whose name matches; a null name in the list throws
		// NullPointerException.
		if ((values != null) && (!values.isEmpty())) {
			
			Iterator iter = values.iterator();
			
			while (iter.hasNext()) {
				if (((attrValue = (AttributeValue)iter.next()).getName()).equals(name)) {
					return attrValue;
				}
			}
		}
		
		return null;
	}
}
