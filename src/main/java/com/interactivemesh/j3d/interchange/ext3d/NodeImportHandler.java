/*
 * Builds a Java 3D scene graph from an XML scene document by walking its Transform, Shape, Group,
 * Switch, Billboard, LOD and Inline elements recursively. parseChildren first runs collectInlines
 * to record every USE name for each tag. It then sends each top-level element through importNode,
 * which creates the matching node, attaches it to its parent and recurses into the element's
 * children. A DEF whose name appears in those USE lists is wrapped in a SharedGroup and replaced
 * by a Link, and each later USE gets another Link to the same SharedGroup. Inline files are read
 * by nested handlers whose DEF names, shared groups and viewpoints are merged back into the
 * top-level importer.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import javax.media.j3d.BadTransformException;
import javax.media.j3d.Behavior;
import javax.media.j3d.Billboard;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DecalGroup;
import javax.media.j3d.DistanceLOD;
import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Node;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.ViewSpecificGroup;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.SingularMatrixException;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One instance does one import at a time. Its per-import state is the root list, the pending
 * behavior, the USE lists and the link counter, and resetState clears all of it before another
 * import. An instance made for an Inline keeps a reference to the importer above it and reports
 * its results there.
 */
final class NodeImportHandler extends ImportContext {
    

    /**
     * Set only by the child-loader constructor. A child handler passes this same reference on when
     * it loads a further Inline, so handlers at every nested level merge into the importer that
     * created the first child.
     */
    private NodeImportHandler   parentImporter = null;
    /**
     * Top-level nodes in document order, filled by parseChildren and by importInline for Inlines
     * that have no parent group. It stays null until parseChildren sees at least one child node.
     */
    private ArrayList           rootNodes = null;
    /**
     * Holds a Billboard or DistanceLOD behavior created at root level, where no parent group
     * exists to hold it. parseChildren moves it into rootNodes right after the node just returned
     * and then sets this back to null.
     */
    private Behavior            pendingBehavior = null;
    /**
     * One sphere at the origin with radius Double.MAX_VALUE, shared by every Billboard and
     * DistanceLOD made here. The behaviors therefore stay scheduled wherever the view is, unless
     * metadata SchedulingBounds replaces the bounds.
     */
    private BoundingSphere      schedulingBounds =
                                new BoundingSphere(new Point3d(), Double.MAX_VALUE);
    
    // use-flags
    private ArrayList           lodUseNames = null;
    /**
     * These lists, together with lodUseNames above, hold the USE names found by collectInlines,
     * one list per tag. A DEF is shared only when its name is in the list for its own tag, and a
     * list stays null when the document has no element of that tag.
     */
    private ArrayList           shapeUseNames = null;
    private ArrayList           transformUseNames = null;
    /**
     * StaticGroup and Collision names also go into this list, because importNode handles all three
     * tags in one branch and checks only this list.
     */
    private ArrayList           groupUseNames = null; // Groups(BranchGroups) & Collisions & StaticGroups
    private ArrayList           billboardUseNames = null;
    private ArrayList           switchUseNames = null;        
        
    /**
     * Gives each Link name made during one import a unique suffix. Every Link takes the current
     * value and then increments it: with the counter at 2, a link for wheel is named L_wheel_2 and
     * the counter becomes 3. resetState sets it back to 0.
     */
    private int                 linkCounter = 0;

    
    
    /**
     * Creates a top-level importer bound to the given reader.
     */
    NodeImportHandler(ImportReaderBase reader) {
        super(reader);
    }
    
    /**
     * Creates a handler for an Inline file. No reader is passed, childLoader marks the handler as
     * nested, and the given options are applied so the inline file is read with the same settings
     * as its parent.
     */
    private NodeImportHandler(NodeImportHandler parent, XImportOptions options) {
        super(null);
        childLoader = true;
        parentImporter = parent;
        setOptions(options);
    }

    /**
     * Empties the USE lists, root nodes and pending behavior, and restarts link numbering, before
     * the base class resets its own state.
     */
    @Override
    final void resetState() {
        clearCollections();
        linkCounter = 0;
        super.resetState();
    }

    /**
     * Drops the collections and the parent reference before the base class closes, so a closed
     * child handler no longer points at its parent.
     */
    @Override
    final void close() {
        clearCollections();
        parentImporter = null;
        super.close();
    }

    /**
     * Each list is cleared and then set to null, which returns the handler to its state before
     * collectInlines ran.
     */
    private void clearCollections() {
        if (rootNodes != null) {
            rootNodes.clear();
            rootNodes = null;
        }
        pendingBehavior = null;
        if (lodUseNames != null) {
            lodUseNames.clear();
            lodUseNames = null;
        }
        if (shapeUseNames != null) {
            shapeUseNames.clear();
            shapeUseNames = null;
        }
        if (transformUseNames != null) {
            transformUseNames.clear();
            transformUseNames = null;
        }
        if (groupUseNames != null) {
            groupUseNames.clear();
            groupUseNames = null;
        }
        if (billboardUseNames != null) {
            billboardUseNames.clear();
            billboardUseNames = null;
        }
        if (switchUseNames != null) {
            switchUseNames.clear();
            switchUseNames = null;
        }
    }

    /**
     * Copies rootNodes into a new array in document order. It returns null, not an empty array,
     * when parseChildren found no child nodes or no element produced a node, which is why
     * importInline checks for null.
     */
    final Node[] getRootNodes() {
        Node[] rootObjects = null;
        int len = 0;
        if ((rootNodes != null) && ((len = rootNodes.size()) > 0)) {
            rootObjects = new Node[len];
            for (int i=0; i<len; i++) {
                rootObjects[i] = (Node) rootNodes.get(i);
            }
        }
        return rootObjects;
    }

    
    @Override
    final void collectInlines(Element rootElem) {

        super.collectInlines(rootElem);
        
        NodeList list = null;
        int len = 0;
        Element e = null;
        String s = null;
        
        // Collect LOD-Switch USE's
        if (((list=rootElem.getElementsByTagName("LOD")) != null) &&
            (((len=list.getLength())) > 0)) {
            // The capacity assumes about half the elements are USEs, so 7 LOD elements give room
            // for 4 names. DOM getAttribute returns an empty string for a missing attribute, so
            // the length check, not the null check, is what skips elements without USE.
            lodUseNames = new ArrayList(len/2 + 1);
            for (int i=0; i<len; i++) {
                if (((s = (e=(Element)list.item(i)).getAttribute("USE")) != null) &&
                    (s.length() > 0)) {
                    // found USE. store name
                    lodUseNames.add(s);
                }
            }
            // Releases the unused capacity. A name can appear more than once here; that does no
            // harm because the lists are only queried with contains.
            lodUseNames.trimToSize();
        }

        // Collect Shape USE's
        if (((list=rootElem.getElementsByTagName("Shape")) != null) &&
            (((len=list.getLength())) > 0)) {
            // Same collection as for LOD; Shape USE names later decide whether importNode wraps a
            // parsed Shape3D in a SharedGroup.
            shapeUseNames = new ArrayList(len/2 + 1);
            for (int i=0; i<len; i++) {
                if (((s = (e=(Element)list.item(i)).getAttribute("USE")) != null) &&
                    (s.length() > 0)) {
                    // found USE. store name
                    shapeUseNames.add(s);
                }
            }
            shapeUseNames.trimToSize();
        }
        
        // Collect Transform USE's
        if (((list=rootElem.getElementsByTagName("Transform")) != null) &&
            (((len=list.getLength())) > 0)) {
            transformUseNames = new ArrayList(len/2 + 1);
            for (int i=0; i<len; i++) {
                if (((s = (e=(Element)list.item(i)).getAttribute("USE")) != null) &&
                    (s.length() > 0)) {
                    // found USE. store name
                    transformUseNames.add(s);
                }
            }
            transformUseNames.trimToSize();
        }
        
        // Collect Group USE's
        if (((list=rootElem.getElementsByTagName("Group")) != null) &&
            (((len=list.getLength())) > 0)) {
            groupUseNames = new ArrayList(len/2 + 1);
            for (int i=0; i<len; i++) {
                if (((s = (e=(Element)list.item(i)).getAttribute("USE")) != null) &&
                    (s.length() > 0)) {
                    // found USE. store name
                    groupUseNames.add(s);
                }
            }
            groupUseNames.trimToSize();
        }
        
        // Collect Billboard USE's
        if (((list=rootElem.getElementsByTagName("Billboard")) != null) &&
            (((len=list.getLength())) > 0)) {
            billboardUseNames = new ArrayList(len/2 + 1);
            for (int i=0; i<len; i++) {
                if (((s = (e=(Element)list.item(i)).getAttribute("USE")) != null) &&
                    (s.length() > 0)) {
                    // found USE. store name
                    billboardUseNames.add(s);
                }
            }
            billboardUseNames.trimToSize();
        }

        // Collect Switch USE's
        if (((list=rootElem.getElementsByTagName("Switch")) != null) &&
            (((len=list.getLength())) > 0)) {
            switchUseNames = new ArrayList(len/2 + 1);
            for (int i=0; i<len; i++) {
                if (((s = (e=(Element)list.item(i)).getAttribute("USE")) != null) &&
                    (s.length() > 0)) {
                    // found USE. store name
                    switchUseNames.add(s);
                }
            }
            switchUseNames.trimToSize();
        }
        
        // Collect StaticGroup USE's into the group use-flags
        if (((list=rootElem.getElementsByTagName("StaticGroup")) != null) &&
            (((len=list.getLength())) > 0)) {
            // Group elements may already have filled this list, so it is grown rather than
            // replaced; replacing it would lose those names.
            if (groupUseNames == null) {
                groupUseNames = new ArrayList(len/2 + 1);
            } else {
                groupUseNames.ensureCapacity(groupUseNames.size() + len/2 + 1);
            }
            for (int i=0; i<len; i++) {
                if (((s = (e=(Element)list.item(i)).getAttribute("USE")) != null) &&
                    (s.length() > 0)) {
                    // found USE. store name
                    groupUseNames.add(s);
                }
            }
            groupUseNames.trimToSize();
        }

        // Collect Collision USE's
        if (((list=rootElem.getElementsByTagName("Collision")) != null) &&
            (((len=list.getLength())) > 0)) {
            // Same merge as for StaticGroup, so names from Group, StaticGroup and Collision all
            // end up in one list.
            if (groupUseNames == null) {
                groupUseNames = new ArrayList(len/2 + 1);
            } else {
                groupUseNames.ensureCapacity(groupUseNames.size() + len/2 + 1);
            }
            for (int i=0; i<len; i++) {
                if (((s = (e=(Element)list.item(i)).getAttribute("USE")) != null) &&
                    (s.length() > 0)) {
                    // found USE. store name
                    groupUseNames.add(s);
                }
            }
            groupUseNames.trimToSize();
        }
        
    }
    
    
    /**
     * Runs one import over the children of the root element. The order of steps matters:
     * collectInlines must fill the USE lists before importNode reads them, and the DEF map, the
     * cache and the shared-group map must exist before the first element is imported.
     */
    @Override
    final void parseChildren(Element rootElem) {

        NodeList nodeList = null;
        int len = 0;

        // A root without child nodes skips everything. rootNodes stays null, and getRootNodes returns
        // null.
        if (((nodeList=rootElem.getChildNodes()) != null) &&
            ((len=nodeList.getLength()) > 0)) {
            
            collectInlines(rootElem);

            // Main Loop !
            rootNodes = new ArrayList(len);
            // nodesByDef and sharedGroups are created fresh on each call. sharedGroupMaps is
            // created only by the top-level importer, because child handlers add their shared maps
            // to the top-level importer's list instead of their own.
            nodesByDef = new HashMap();
            // The cache lives only for the loop below; it is cleared and dropped right after the
            // loop.
            sharedContext = new ImportCaches(j3dExtensions);
            sharedGroups = new HashMap();
            if (!childLoader) {
                sharedGroupMaps = new ArrayList();
            }
        
        
            for(int i=0; i<len; i++) {
                // Text and comment nodes between elements are skipped.
                if (nodeList.item(i) instanceof Element) {
                    // Function calls are cascading through XML document. Recursive behaviour !
                    Element e = (Element)nodeList.item(i);
                    // With viewpoints disabled, a Viewpoint element goes to importNode instead. No
                    // branch there matches it, so it returns null unless the element carries a
                    // USE.
                    if (viewpointsEnabled && (e.getTagName().equals("Viewpoint"))) {
                        parseViewpoint(e);
                    } else {
                        // Passing a null parentGroup makes importNode return the created node
                        // instead of attaching it, so the node can be added to rootNodes here.
                        Node n = importNode(null, e, true);
                        if (n != null) {
                            rootNodes.add(n);
                        }
                        // The behavior is added right after its Switch or TransformGroup, so
                        // rootNodes keeps each pair together in that order.
                        if (pendingBehavior != null) {
                            // Can be Billboard(Behavior) or DistanceLOD(Behavior)
                            rootNodes.add(pendingBehavior);
                            pendingBehavior = null;
                        }
                    }
                }
            }
            sharedContext.clearAll();
            sharedContext = null;

            // Runs only when the root had at least one child node; an empty root produces no
            // notification.
            notifyImported();
        }
    }


    // (RE)Curse !
    private Node importNode(Group parentGroup, Element childElem, boolean latestChild) {

        // importNode creates the node for one element and recurses into the children of Transform,
        // Group, Switch, Billboard and LOD elements. When parentGroup is given, the node is
        // attached to it and null is returned, so only a root-level call gets the node back. Tags
        // with no branch, such as a Metadata element without USE, produce nothing.
        Object node = null;
        String name = null;

        String tagName = childElem.getTagName();
        
        // A USE can only resolve to a SharedGroup that an earlier DEF has already registered. A
        // DEF is registered only if its name was found in the matching use-name list built by
        // collectInlines before the main loop. A USE that comes before its DEF in document order
        // throws. A USE on a Metadata node is not a node USE and is not looked up here.
        if (((name = childElem.getAttribute("USE")) != null) &&
             (name.length() > 0) && (!tagName.startsWith("Metadata"))) {
            // If there is an USE, then create a Link to the shared subgraph
            SharedGroup shared = null;
            // The Link name carries the USE name and the running counter: USE wheel with the
            // counter at 5 gives L_wheel_5. Each USE gets its own Link, and all of them point at
            // one SharedGroup.
            if ((shared=(SharedGroup)sharedGroups.get(name)) != null) {
                Link link = new Link();
                link.setSharedGroup(shared);
                link.setName(new StringBuilder("L_").append(name).append("_").append(linkCounter)
                    .toString());
                linkCounter++;
                node = link;
            } else {
                throw new XImportException(new StringBuilder("Shared ").append(tagName)
                    .append(" not found: USE = ").append(name).append(" !").toString());
            }
        } else {
            // A missing DEF comes back from the DOM as an empty string, which every branch below
            // treats as unnamed.
            name = childElem.getAttribute("DEF");
            
            if (tagName.equals("Transform")) {
                TransformGroup transformGroup = null;

                NodeList nodeList = childElem.getChildNodes();
                ElementNode metadataSet = null;
                
                // The metadata set is searched for only when Java 3D extensions are on; otherwise
                // it stays null and defaults apply.
                if (j3dExtensions) {
                    // Recursive Search
                    metadataSet = findMetadataSet(nodeList);
                }
                
                // Create TransformGroup and apply metadata attributes
                transformGroup = createTransformGroup(childElem, metadataSet, name);
                // The children below are always added to transformGroup itself, even when node has
                // become a Link, because the Link points at a SharedGroup that holds
                // transformGroup.
                if ((name != null) && (name.length() > 0) && (transformUseNames.contains(name))) {
                    node = shareNode(transformGroup, name);
                } else {
                    node = transformGroup;
                }
                
                // Object done. Now, RE-CURSE !
                int len = 0;
                if ((nodeList != null) && ((len=nodeList.getLength()) > 0)) {
                    // child nodes
                    for (int i=0; i<len; i++) {
                        if (nodeList.item(i) instanceof Element) {
                            importNode(transformGroup, (Element)nodeList.item(i), true);
                        }
                    }
                }

            } else if (tagName.equals("Shape")) {
                Shape3D shape = null;
                // Parse Shape3D. No recursion needed !
                shape  = parseShape(childElem);
                if ((name != null) && (name.length() > 0) && (shapeUseNames.contains(name))) {
                    node = shareNode(shape, name);
                } else {
                    node = shape;
                }

            } else if (tagName.equals("Group") ||
                tagName.equals("StaticGroup") ||
                tagName.equals("Collision")) {
                
                boolean collideExt = false;
                ElementNode metadataSet = null;
                
                NodeList nodeList = childElem.getChildNodes();
                
                if (j3dExtensions) {
                    AttributeValue val = null;
                    metadataSet = findMetadataSet(nodeList);
                    if (metadataSet != null) {
                        // MultipleGeometry turns the whole group into a single Shape3D built from
                        // its child shapes, instead of a Group with children.
                        if ((val = metadataSet.getAttribute("MultipleGeometry")) != null) {
                            collideExt = val.getBoolean();
                        }
                    }
                }
                
                if (collideExt) {
                    int len = 0;
                    // Enable Collision support. Shapes are collected in shapes[]
                    if ((nodeList != null) && ((len=nodeList.getLength()) > 0)) {
                        
                        // collectMultiGeometry fills the inherited shape buffer that getShapes
                        // reads, and clearShapes empties it afterwards so the next group starts
                        // fresh. Only shapes[0] becomes the node. If no shape comes out, node
                        // stays null and nothing is attached.
                        collectMultiGeometry(nodeList, len);
                        
                        Shape3D[] shapes = null;
                        if (((shapes=getShapes()) != null) && (shapes.length > 0)) {
                            // shapes[0] == CollisionPart
                            Shape3D shape = shapes[0];
                            if ((name != null) && (name.length() > 0) && (groupUseNames.contains(name))) {
                                node = shareNode(shape, name); // !!! node is now a link !!!
                            } else {
                                node = shape;
                            }
                            clearShapes();
                        }
                    }
                } else {
                    // create Group node, apply metadata if not null
                    Group group = createGroup(name, metadataSet);
                    if ((name != null) && (name.length() > 0) && (groupUseNames.contains(name))) {
                        node = shareNode(group, name); // !!! node is now a link !!!
                    } else {
                        node = group;
                    }

                    // Object done. Now, RE-CURSE !
                    int len = 0;
                    if ((nodeList != null) && ((len=nodeList.getLength()) > 0)) {
                        // child nodes
                        for (int i=0; i<len; i++) {
                            if (nodeList.item(i) instanceof Element) {
                                importNode(group, (Element)nodeList.item(i), true);
                            }
                        }
                        // DecalGroup is a subclass of OrderedGroup in Java 3D, so the one cast
                        // covers both. The order is set only after all children are added, because
                        // Java 3D rejects an index array whose length differs from the number of
                        // children; three children need a permutation of 0, 1 and 2.
                        if ((group instanceof OrderedGroup) || (group instanceof DecalGroup)) {
                            if (metadataSet != null) {
                                AttributeValue val = metadataSet.getAttribute("ChildIndexOrder");
                                if (val != null) {
                                    int[] childIndex = (int[])val.getValue();
                                    try {
                                        ((OrderedGroup)group).setChildIndexOrder(childIndex);
                                    } catch (IllegalArgumentException e) {
                                        throw new XImportException(new StringBuilder("Ordered/DecalGroup: ChildIndexOrder failed ! DEF = ")
                                            .append(name).toString(), e);
                                    }
                                }
                            }
                        }
                    } // Children
                }
                
            } else if (tagName.equals("Inline")) {
                // isLoadEnabled decides whether the Inline is read at all. importInline attaches
                // the inline nodes itself, so node stays null here and nothing is left to add
                // below.
                if (isLoadEnabled(childElem)) {
                    if (parentGroup != null) {
                        importInline(null, parentGroup, childElem, name);
                    } else {
                        importInline(rootNodes, null, childElem, name);
                    }
                }

            } else if (tagName.equals("Switch")) {
                Switch switchNode = null;
                NodeList nodeList = childElem.getChildNodes();
                ElementNode metadataSet = null;
                
                if (j3dExtensions) {
                    metadataSet = findMetadataSet(nodeList);
                }
                
                // Create Switch-Group and apply metadata attributes
                switchNode = createSwitch(childElem, metadataSet, name);
                if ((name != null) && (name.length() > 0) && (switchUseNames.contains(name))) {
                    node = shareNode(switchNode, name);
                } else {
                    node = switchNode;
                }
                
                // Object done. Now, RE-CURSE !
                int len = 0;
                if ((nodeList != null) && ((len=nodeList.getLength()) > 0)) {
                    // child nodes
                    for (int i=0; i<len; i++) {
                        if (nodeList.item(i) instanceof Element) {
                            importNode(switchNode, (Element)nodeList.item(i), true);
                        }
                    }
                }

            } else if (tagName.equals("Billboard")) {
                // By this point createBillboard has attached the Billboard behavior to the parent
                // or stored it as pendingBehavior. The TransformGroup or Link returned here is
                // attached below like any other node.
                node = createBillboard(parentGroup, childElem); // returns (Node)link or (Node)TransformGroup
                
            } else if (tagName.equals("LOD")) {
                // By this point createLod has attached the DistanceLOD to the parent or stored it
                // as pendingBehavior. The Switch or Link returned is attached below.
                node = createLod(parentGroup, childElem, false); // returns (Node)link or (Node)Switch
            }
        }
        
        // Attaching here rather than in each branch lets every branch just set node. Returning
        // null afterwards tells the caller the node is already placed.
        if (parentGroup != null) {
            if (node != null) {
                parentGroup.addChild((Node)node);
            }
            node = null;
        }
        return (Node)node;
    }


    // Create the group type named in the metadata set (default: Group) and register it by name
    private Group createGroup(String name, ElementNode metadataSet) {

        // Builds the Group subclass named by the GroupType metadata, such as OrderedGroup, and
        // defaults to a plain Group; an unknown type name throws. A missing name becomes empty so
        // the length test below works. If the group already has a name after applyGroupAttributes,
        // that name is used over the DEF, and with neither name the group is not stored in
        // nodesByDef.
        if ((name == null) || (name.length() <= 0)) {
            name = "";
        }

        Group group = null;
        if (metadataSet != null) {
            AttributeValue val = metadataSet.getAttribute("GroupType");
            if (val != null) {
                String type = val.getString();
                if (type.equals("BranchGroup")) {
                    group = new BranchGroup();
                } else if (type.equals("OrderedGroup")) {
                    group = new OrderedGroup();
                } else if (type.equals("ViewSpecificGroup")) {
                    group = new ViewSpecificGroup();
                } else if (type.equals("DecalGroup")) {
                    group = new DecalGroup();
                } else if (type.equals("Group")) {
                    group = new Group();
                } else {
                    throw new XImportException(new StringBuilder("MetadataString GroupType: type is not correct = ")
                        .append(type).append(" ! \n Group DEF = ").append(name).append(" !").toString());
                }
            }
        }
        if (group == null) {
            group = new Group();
        }

        if (metadataSet != null) {
            applyGroupAttributes(group, metadataSet);
        }

        String nodeName = null;
        if (((nodeName=group.getName()) == null) && (name.length() > 0)) {
            nodeName = name;
            group.setName(nodeName);
        }
        if (nodeName != null) {
            nodesByDef.put(nodeName, group);
        }
        return group;
    }


    // return a link to the shared subgraph
    private Link shareNode(Node node, String name) {
        // Wraps node in a new SharedGroup named SG_ plus the DEF, and registers it under the plain
        // DEF so later USE elements find it. The returned Link takes the place of the DEF in the
        // tree. For example, DEF wheel with the counter at 2 yields SG_wheel and L_wheel_2, and
        // the counter becomes 3. A second DEF with the same name replaces the map entry, so later
        // USEs link to the newer one.
        SharedGroup shared = new SharedGroup();
        shared.setName(new StringBuilder("SG_").append(name).toString());
        sharedGroups.put(name, shared);
        // Create child node
        shared.addChild(node);

        Link link = new Link();
        link.setName(new StringBuilder("L_").append(name).append("_").append(linkCounter).toString());
        linkCounter++;
        link.setSharedGroup(shared);
        return link;
    }

    
    /**
     * Reads an Inline file with a nested handler and places its root nodes into rootObjects at
     * root level, or under parentGroup otherwise. One of the two must be non-null; with both null
     * it throws.
     */
    private void importInline(ArrayList rootObjects, Group parentGroup, Element inlineElem, String name) {

        if (rootObjects == null && parentGroup == null) {
            throw new XImportException(new StringBuilder("Inline: Neither rootNodes nor parentGroup != null !  DEF = ")
                .append(name).append(" !").toString());
        }
 
        Node[] inlineObjects = null;
        String url = null;
        
        // First, load the file
        if (((url = inlineElem.getAttribute("url")) != null) && (url.length() > 0)) {
            // resolveUrls turns the url attribute into a list of candidate URLs. A missing or
            // empty attribute skips loading entirely, so nothing is added.
            ArrayList urlList = resolveUrls(url, "Inline Model", name, true);
            
            NodeImportHandler inlineHandler = null;
            // A child handler passes on its own parentImporter, so handlers for nested Inlines all
            // point at the top-level importer and use its options.
            if (childLoader) {
                inlineHandler = new NodeImportHandler(parentImporter, parentImporter.getOptions());
            } else {
                inlineHandler = new NodeImportHandler(this, getOptions());
            }
            
            boolean imported = false;
            
            // Try to load one file
            int end = urlList.size();
            // URLs are tried in order, and the first one that loads without an XImportException
            // wins; its root nodes are taken and the loop stops. Only XImportException moves on to
            // the next URL. When every URL fails, the error below names the url attribute and the
            // DEF.
            for (int i=0; i<end; i++) {
                try {
                    inlineHandler.loadUrl((URL)urlList.get(i), false, false);
                    inlineObjects = inlineHandler.getRootNodes();
                    imported = true;
                    break; // ok
                } catch (XImportException ex) {
                    continue; // try next url
                }
            }
            
            if (!imported) {
                StringBuilder sb = new StringBuilder("Inline: Can't be imported !  Url = '")
                    .append(url).append("'");
                if ((name != null) && (name.length() > 0)) {
                    sb.append(" DEF = ").append(name).append(" !");
                }
                throw new XImportException(sb.toString());
            }

            if ((inlineObjects != null) && (inlineObjects.length > 0)) {
                // If a USE elsewhere names this Inline, all its root nodes go under one
                // SharedGroup and a single Link is placed in the tree. Otherwise the nodes are
                // added one by one in their own order.
                if ((name != null) && (name.length() > 0) && (inlineUses.contains(name))) {
                    SharedGroup sharedGroup = new SharedGroup();
                    sharedGroup.setName(new StringBuilder("SG_").append(name).toString());
                    sharedGroups.put(name, sharedGroup);
                    // copy
                    for (int i=0, len=inlineObjects.length; i<len; i++) {
                        sharedGroup.addChild(inlineObjects[i]);
                    }

                    Link link = new Link();
                    link.setName(new StringBuilder("L_").append(name).append("_").append(linkCounter)
                        .toString());
                    linkCounter++;
                    link.setSharedGroup(sharedGroup);

                    if (rootObjects != null) {
                        rootObjects.add(link);
                    } else if (parentGroup != null) {
                        parentGroup.addChild(link);
                    }

                } else if (rootObjects != null) {
                    for (int i=0, len=inlineObjects.length; i<len; i++) {
                        rootObjects.add(inlineObjects[i]);
                    }
                } else if (parentGroup != null) {
                    for (int i=0, len=inlineObjects.length; i<len; i++) {
                        parentGroup.addChild(inlineObjects[i]);
                    }
                }
            }

            // Merge nodesByDef-tables.
            Map defMap = null;
            // The nested handler's DEF map is merged into the top-level map, so that map also
            // holds names defined inside the inline file. A name already present is overwritten by
            // the inline's entry.
            if (((defMap=inlineHandler.nodesByDef) != null) && (!defMap.isEmpty())) {
                if (childLoader) {
                    parentImporter.nodesByDef.putAll(defMap);
                } else {
                    nodesByDef.putAll(defMap);
                }
            }
            
            // Merge shared groups (from USE)
            HashMap sharedMap = null;
            int len = 0;
            // The shared map is cloned before the nested handler is disposed, so the top-level
            // list holds its own map of those entries. sharedGroupCount grows by the number of
            // entries; three shared groups add 3.
            if (((sharedMap=inlineHandler.sharedGroups) != null) && ((len=sharedMap.size()) > 0)) {
                HashMap map = (HashMap) sharedMap.clone();
                if (childLoader) {
                    parentImporter.sharedGroupMaps.add(map);
                    parentImporter.sharedGroupCount += len;
                } else {
                    sharedGroupMaps.add(map);
                    sharedGroupCount += len;
                }
            }

            // Merge all the viewpoints found in other import files
            ArrayList importViewpoints = null;
            // Viewpoints from the inline file are appended after the ones already collected, in
            // the order the nested handler found them.
            if (((importViewpoints=inlineHandler.viewpoints) != null) && (!importViewpoints.isEmpty())) {
                if (childLoader) {
                    parentImporter.viewpoints.addAll(importViewpoints);
                } else {
                    viewpoints.addAll(importViewpoints);
                }
            }
            // The nested handler is disposed only after everything needed has been copied out of
            // it.
            inlineHandler.dispose();
        }
    }


    /**
     * Builds a Switch, registers it by name the same way createGroup does, and sets which child is
     * shown. whichChoice is parsed from the element: any value below CHILD_NONE (-1), such as -5,
     * is clamped to -1, and a parse result of Integer.MIN_VALUE is treated as failure and throws.
     * Metadata WhichChild can then override the choice.
     */
    private Switch createSwitch(Element switchElem, ElementNode metadataSet, String name) {
        
        Switch switchNode = new Switch();
        
        AttributeValue val = null;

        if (name == null) {
            name = "";
        }
        
        if (metadataSet != null) {
            applyGroupAttributes(switchNode, metadataSet);
        }
        String nodeName = null;
        if (((nodeName=switchNode.getName()) == null) && (name.length() > 0)) {
            nodeName = name;
            switchNode.setName(nodeName);
        }
        if (nodeName != null) {
            nodesByDef.put(nodeName, switchNode);
        }

        // Standard-Parameter: whichChoice -> "-1" == CHILD_NONE
        String whichChoice = null;
        int choice = Switch.CHILD_NONE;
        
        if (((whichChoice = switchElem.getAttribute("whichChoice")) != null) &&
            (whichChoice.length() > 0)) {
            // get value
            if ((choice=ParseUtil.parseInteger(whichChoice)) <= Integer.MIN_VALUE) {
                throw new XImportException(new StringBuilder("Switch : Can't create whichChoice ! Name = ")
                    .append(name).append(" !").toString());
            }
            if (choice < Switch.CHILD_NONE) {
                choice = Switch.CHILD_NONE;
            }
        }
        
        // metadata-extension
        if (metadataSet != null) {
            if ((val = metadataSet.getAttribute("WhichChild")) != null) {
                String s = val.getString();
                if (s.equals("CHILD_MASK")) {
                    choice = Switch.CHILD_MASK;
                } else if (s.equals("CHILD_ALL")) {
                    choice = Switch.CHILD_ALL;
                } else if (s.equals("CHILD_NONE")) {
                    choice = Switch.CHILD_NONE;
                }
            }
            // Only entries equal to 1 set a bit, so [1, 0, 1] shows children 0 and 2, and any
            // other value such as 2 leaves the bit clear. The mask takes effect only when the
            // choice is CHILD_MASK.
            if ((val = metadataSet.getAttribute("ChildMask")) != null) {
                int[] childMask = (int[])val.getValue();
                int len = childMask.length;
                BitSet childBits = new BitSet(len);
                for (int i=0; i<len; i++) {
                    if (childMask[i] == 1) {
                        childBits.set(i); 
                    }
                }
                switchNode.setChildMask(childBits);
            }
        }
        // set Switch-choice
        switchNode.setWhichChild(choice);
        return switchNode;
    }

    
    /**
     * Builds a TransformGroup holding the element's children and a Billboard behavior that turns
     * that group toward the viewer. The behavior goes to parentGroup when there is one, or into
     * pendingBehavior for parseChildren otherwise. The TransformGroup, or a Link to it when a USE
     * names this DEF, is returned for importNode to attach.
     */
    private Node createBillboard(Group parentGroup, Element billboardElem) {
        
        // parentGroup might be null
        
        String use = null;
        if (((use = billboardElem.getAttribute("USE")) != null) &&
            (use.length() > 0)) {
            // Link to shared subgraph
            SharedGroup shared = null;
            Link link = null;
            if ((shared=(SharedGroup)sharedGroups.get(use)) != null) {
                link = new Link();
                link.setSharedGroup(shared);
                link.setName(new StringBuilder("L_").append(use).append("_").append(linkCounter)
                    .toString());
                linkCounter++;
                return link;
            } else {
                throw new XImportException(new StringBuilder("Shared Billboard-TransformGroup not found: USE = ")
                    .append(use).append(" !").toString());
            }
        }
        
        // Create a TransformGroup
        TransformGroup transformGroup = new TransformGroup();
        
        NodeList nodeList = null;
        ElementNode metadataSet = null;
        Behavior billboard = null;
        String name = null;

        // Configure the TransformGroup
        int nodeCount = 0;
        // Children are imported before the Billboard exists, so they sit directly under the
        // TransformGroup the behavior will rotate.
        if (((nodeList=billboardElem.getChildNodes()) != null) && ((nodeCount=nodeList.getLength()) > 0)) {

            if (j3dExtensions) {
                // Recursive Search
                metadataSet = findMetadataSet(nodeList);
            }
            
            // Import the child nodes into the target TransformGroup
            for (int i=0; i<nodeCount; i++) {
                if (nodeList.item(i) instanceof Element) {
                    importNode(transformGroup, (Element)nodeList.item(i), true);
                }
            }
        }
        
        String targetTG = null;
        
        // metadata-extension
        ElementNode targetData = null;
        // TargetTG metadata applies to the TransformGroup, while the other metadata keys apply to
        // the behavior below. A name set through TargetTG registers the TransformGroup in
        // nodesByDef under that name.
        if ((metadataSet != null) && ((targetData=metadataSet.getChild("TargetTG")) != null)) {
            applyGroupAttributes(transformGroup, targetData);
            if ((targetTG= transformGroup.getName()) != null) {
                nodesByDef.put(targetTG, transformGroup);
            }
        }
        
        // The Billboard writes this group's transform at run time, which Java 3D allows on a live
        // group only with this capability.
        transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        
        // Get the DEF-attribute
        if (((name = billboardElem.getAttribute("DEF")) == null) || (name.length() <= 0)) {
            name = "";
        }

        // set Behavior transform target
        String axisOfRotation = null;
        int alignmentMode = Billboard.ROTATE_ABOUT_AXIS;
        
        // X3D-Default-Values
        Point3f rotationPoint = new Point3f(0.0f, 0.0f, 1.0f);
        // These are X3D defaults: rotation about the Y axis, as for a sprite that turns only
        // around its vertical axis. rotationPoint is used only if the mode becomes
        // ROTATE_ABOUT_POINT.
        Vector3f axis = new Vector3f(0.0f, 1.0f, 0.0f);

        if (((axisOfRotation=billboardElem.getAttribute("axisOfRotation")) != null) &&
            (axisOfRotation.length() > 0)) {
            
            float[] axisArray = ParseUtil.parseFloatArray(axisOfRotation);
            // Anything other than exactly three numbers throws, for example 0 1 or a string that
            // cannot be parsed.
            if ((axisArray == null) || (axisArray.length != 3)) {
                throw new XImportException("Billboard: axisOfRotation == null || length != 3 !!");
            }
            // Java3D extension: a zero axis means rotate around point instead of axis
            if ((axisArray[0] == 0.0f) && (axisArray[1] == 0.0f) && (axisArray[2] == 0.0f)) {
                // An axis of 0 0 0 gives point mode around the origin; metadata RotationPoint
                // below can still move that point.
                alignmentMode = Billboard.ROTATE_ABOUT_POINT;
                rotationPoint.set(0.0f, 0.0f, 0.0f);
            } else {
                alignmentMode = Billboard.ROTATE_ABOUT_AXIS;
                axis.set(axisArray[0], axisArray[1], axisArray[2]);
            }
        }
        
        // metadata-extension
        if (metadataSet != null) {
            AttributeValue val = null;
            if ((val = metadataSet.getAttribute("AlignmentMode")) != null) {
                String s = null;
                if (((s=val.getString()) == null) || (s.length() <= 0)) {
                    throw new XImportException("Billboard: AlignmentMode == null !!");
                }
                // AlignmentMode metadata overrides whatever axisOfRotation chose. If it selects
                // ROTATE_ABOUT_POINT without a RotationPoint and without a zero axis, the point
                // stays at the default (0, 0, 1).
                if (s.equals("ROTATE_ABOUT_POINT")) {
                    alignmentMode = Billboard.ROTATE_ABOUT_POINT;
                } else if (s.equals("ROTATE_ABOUT_AXIS")) { // default
                    alignmentMode = Billboard.ROTATE_ABOUT_AXIS;
                } else {
                    throw new XImportException(new StringBuilder("Billboard: illegal AlignmentMode = ")
                        .append(s).append(" !!").toString());
                }
            }
            if ((val = metadataSet.getAttribute("RotationPoint")) != null) {
                float[] point = (float[])val.getValue();
                if ((point == null) || (point.length != 3)) {
                    throw new XImportException("Billboard: RotationPoint == null || length != 3 !!");
                }
                rotationPoint.set(point[0], point[1], point[2]);
            }
        }
        
        // alignmentMode can only be one of these two values here, because every other metadata
        // value throws above, so billboard is always assigned.
        if (alignmentMode == Billboard.ROTATE_ABOUT_AXIS) {
            billboard = new Billboard(transformGroup, alignmentMode, axis);
        } else if (alignmentMode == Billboard.ROTATE_ABOUT_POINT) {
            billboard = new Billboard(transformGroup, alignmentMode, rotationPoint);
        }

        billboard.setSchedulingBounds(schedulingBounds);
        // Without a parent group the Behavior is added to the root nodes
        if (parentGroup != null) {
            parentGroup.addChild(billboard);
        } else {
            pendingBehavior = billboard;
        }
        
        // Set attributes of metadata set. Needs to use Behavior methods
        if (metadataSet != null) {
            applyBehaviorAttributes(billboard, metadataSet);
        }
        
        String nodeName = null;
        // The behavior takes the DEF name unless metadata already named it. When no TargetTG name
        // was given, that name also names the TransformGroup with a _TargetTG suffix: DEF sign
        // puts sign and sign_TargetTG into nodesByDef.
        if (((nodeName=billboard.getName()) == null) && (name.length() > 0)) {
            nodeName = name;
            billboard.setName(nodeName);
        }
        
        if (nodeName != null) {
            nodesByDef.put(nodeName, billboard);
            if (targetTG == null) {
                // no target name in metadata set
                // store standard 'hidden' TG name to nodesByDef
                transformGroup.setName(new StringBuilder(nodeName).append("_TargetTG").toString());
                nodesByDef.put(new StringBuilder(nodeName).append("_TargetTG").toString(), transformGroup);
            }
        }

        // When shared, the SharedGroup holds only the TransformGroup. The Billboard stays outside
        // it, where the DEF appeared, and keeps the TransformGroup inside the SharedGroup as its
        // target.
        if ((name != null) && (name.length() > 0) && (billboardUseNames.contains(name))) {
            SharedGroup sg = new SharedGroup();
            sg.setName(new StringBuilder("SG_").append(name).toString());
            sharedGroups.put(name, sg);
            sg.addChild(transformGroup); // !!! use Transform as shared subgraph
            Link l = new Link();
            l.setName(new StringBuilder("L_").append(name).append("_").append(linkCounter).toString());
            linkCounter++;
            l.setSharedGroup(sg);
            return l;
        } else {
            return transformGroup; // !!! Transform-Behavior-Node !!!
        }
    }


    /**
     * Creates the TransformGroup, names and registers it the same way createGroup does, then sets
     * its transform from the element's attributes. A transform that Java 3D rejects with
     * BadTransformException becomes an XImportException naming the DEF.
     */
    private TransformGroup createTransformGroup(Element transformElem, ElementNode metadataSet, String name) {

        TransformGroup transformGroup = new TransformGroup();
        
        if (metadataSet != null) {
            applyGroupAttributes(transformGroup, metadataSet);
        }

        String nodeName = null;
        if (((nodeName=transformGroup.getName()) == null) && (name.length() > 0)) {
            nodeName = name;
            transformGroup.setName(nodeName);
        }
        if (nodeName != null) {
            nodesByDef.put(nodeName, transformGroup);
        }
        
        // Set Transform3D
        Transform3D transform = parseTransform(transformElem, name);
        try {
            transformGroup.setTransform(transform);
        } catch (BadTransformException e) {
            throw new XImportException(new StringBuilder("Transform : Can't set Transform3D ! Name = ")
                .append(name).append(" !").toString());
        }
        return transformGroup;
    }

    // Creates a DistanceLOD behavior that drives a Switch holding the LOD children
    private Node createLod(Group parentGroup, Element lodElem, boolean latestChild) {
        
        // createLod puts the LOD children under a Switch and creates a DistanceLOD that picks one
        // child by viewer distance. The behavior goes to parentGroup or into pendingBehavior. The
        // Switch, or a Link to it when shared, is returned for importNode to attach.
        String use = null;
        if (((use = lodElem.getAttribute("USE")) != null) &&
            (use.length() > 0)) {
            // Link to shared subgraph
            SharedGroup shared = null;
            Link link = null;
            if ((shared=(SharedGroup)sharedGroups.get(use)) != null) {
                link = new Link();
                link.setSharedGroup(shared);
                link.setName(new StringBuilder("L_").append(use).append("_").append(linkCounter)
                    .toString());
                linkCounter++;
                return link;
            } else {
                throw new XImportException(new StringBuilder("Shared LOD-Switch not found: USE = ")
                    .append(use).append(" !").toString());
            }
        }
        
        // Create a Switch node
        Switch switchNode = new Switch();

        ElementNode metadataSet = null;
        String name = null;

        // Add its children
        int childCount = 0;
        NodeList nodeList = lodElem.getChildNodes();
        int len = 0;
        if ((nodeList != null) && ((len=nodeList.getLength()) > 0)) {
            
            if (j3dExtensions) {
                // Recursive Search
                metadataSet = findMetadataSet(nodeList);
            }
            
            for (int i=0; i<len; i++) {
                if (nodeList.item(i) instanceof Element) {
                    importNode(switchNode, (Element)nodeList.item(i), true);
                }
            }
            // childCount counts the Switch's children after import, so an element that produced no
            // node does not count toward the check below.
            childCount = switchNode.numChildren();
        }

        // Get the DEF attribute
        if (((name = lodElem.getAttribute("DEF")) == null) || (name.length() <= 0)) {
            name ="";
        }
        
        // Get/Create the center attribute
        Point3f center = new Point3f(0.0f, 0.0f, 0.0f);
        String centerString = null;
        if (((centerString = lodElem.getAttribute("center")) != null) &&
            (centerString.length() > 0)) {
            float[] centerArray = ParseUtil.parseFloatArray(centerString);
            if ((centerArray == null) || (centerArray.length != 3)) {
                throw new XImportException(new StringBuilder("LOD : can't create center! DEF = ")
                    .append(name).append(" !").toString());
            }
            center.set(centerArray[0], centerArray[1], centerArray[2]);
        }
        
        // Get the range attribute
        float[] rangeArray = null;
        int rangeLen = 0;
        String rangeString = null;
        // Ranges must start above zero and rise strictly: 10 20 50 passes, while 10 10 and 0 5
        // throw.
        if (((rangeString = lodElem.getAttribute("range")) != null) &&
            (rangeString.length() > 0)) {
            
            if (((rangeArray=ParseUtil.parseFloatArray(rangeString)) == null) ||
                ((rangeLen=rangeArray.length) <= 0)) {
                throw new XImportException(new StringBuilder("LOD : can't create range! DEF = ")
                    .append(name).append(" !").toString());
            }
            if (rangeArray[0] <= 0.0f) {
                throw new XImportException(new StringBuilder("LOD : range[0] <= 0! DEF = ")
                    .append(name).append(" !").toString());
            }
            for (int i=1; i<rangeLen; i++) {
                if (rangeArray[i] <= rangeArray[i-1]) {
                    throw new XImportException(new StringBuilder("LOD : range aren't monotonic increasing values! DEF = ")
                        .append(name).append(" !").toString());
                }
            }
        }
        
        // Ranges must exist and there must be more children than range values
        if (rangeArray == null) {
            throw new XImportException(new StringBuilder("LOD : can't create range! DEF = ")
                .append(name).append(" !").toString());
        }
        // N range values split distance into N+1 bands, one child each. Range 10 20 needs at least
        // 3 children and throws with exactly 2; children beyond N+1 are allowed.
        if (childCount <= rangeLen) {
            throw new XImportException(new StringBuilder("LOD : N+1 children nodes <= N range values! DEF = ")
                .append(name).append(" !").toString());
        }

        String targetSwitch = null;
        
        // metadata-extension
        ElementNode targetData = null;
        if ((metadataSet != null) && ((targetData=metadataSet.getChild("TargetSwitch")) != null)) {
            applyGroupAttributes(switchNode, targetData);
            if ((targetSwitch= switchNode.getName()) != null) {
                nodesByDef.put(targetSwitch, switchNode);
            }
        }
        
        // DistanceLOD changes the Switch's active child at run time, which needs this capability
        // once the Switch is live.
        switchNode.setCapability(Switch.ALLOW_SWITCH_WRITE);

        // Create the DistanceLOD Behavior
        DistanceLOD distanceLOD = new DistanceLOD(rangeArray, center);
        distanceLOD.setSchedulingBounds(schedulingBounds);
        
        // Without a parent group the Behavior is added to the root nodes
        if (parentGroup != null) {
            parentGroup.addChild(distanceLOD); // Behavior !
        } else {
            pendingBehavior = distanceLOD;
        }
            
        // Add the switch
        distanceLOD.addSwitch(switchNode);
        
        // Set attributes of metadata set. Use Behavior methods
        if (metadataSet != null) {
            applyBehaviorAttributes(distanceLOD, metadataSet);
        }
        
        String nodeName = null;
        // Named the same way as the Billboard: DEF trees puts trees and, when no TargetSwitch name
        // was given, trees_TargetSwitch into nodesByDef.
        if (((nodeName=distanceLOD.getName()) == null) && (name.length() > 0)) {
            nodeName = name;
            distanceLOD.setName(nodeName);
        }
        if (nodeName != null) {
            nodesByDef.put(nodeName, distanceLOD);
            if (targetSwitch == null) {
                // store standard 'hidden' switch name to nodesByDef
                switchNode.setName(new StringBuilder(nodeName).append("_TargetSwitch").toString());
                nodesByDef.put(new StringBuilder(nodeName).append("_TargetSwitch").toString(), switchNode);
            }
        }
        
        // Only the Switch is shared. The DistanceLOD stays where the DEF appeared and drives the
        // Switch inside the SharedGroup.
        if ((name != null) && (name.length() > 0) && (lodUseNames.contains(name))) {
            SharedGroup sg = new SharedGroup();
            sg.setName(new StringBuilder("SG_").append(name).toString());
            sharedGroups.put(name, sg);
            sg.addChild(switchNode); // Link only to Switch-Node
            Link l = new Link();
            l.setName(new StringBuilder("L_").append(name).append("_").append(linkCounter).toString());
            linkCounter++;
            l.setSharedGroup(sg);
            return l;
        } else {
            return switchNode;
        }
    }


    /**
     * Builds one Transform3D from the center, rotation, scale, scaleOrientation and translation
     * attributes. A missing attribute contributes nothing, so an element with none of them yields
     * the identity. A present attribute with the wrong count of numbers throws, naming the tag and
     * the DEF.
     */
    private Transform3D parseTransform(Element groupElem, String name) {

        String tag = groupElem.getTagName();
        String s = null;
        
        // Set Transform3D
        Transform3D translation = null;
        Transform3D centerIn = null;
        Transform3D centerOut = null;
        Transform3D rotation = null;
        Transform3D scaleOrient = null;
        Transform3D scale = null;
        boolean noFactorYet = false;
        
        // 1) Center 1
        if (((s = groupElem.getAttribute("center")) != null) &&
            (s.length() > 0)) {
            double[] centerD = ParseUtil.parseDoubleArray(s);
            if ((centerD == null) || (centerD.length != 3)) {
                throw new XImportException(new StringBuilder(tag)
                    .append(" : Can't create center ! Name = ").append(name).append(" !").toString());
            }
            // center needs both C and C^-1, built here as opposite translations: center 1 2 3
            // gives a shift of +1, +2, +3 and one of -1, -2, -3.
            centerIn = new Transform3D();
            centerIn.setTranslation(new Vector3d(centerD[0], centerD[1], centerD[2]));
            centerOut = new Transform3D();
            centerOut.setTranslation(new Vector3d(-centerD[0], -centerD[1], -centerD[2]));
        }
        
        // 2) Rotation
        if (((s = groupElem.getAttribute("rotation")) != null) &&
            (s.length() > 0)) {
            double[] rotationD = ParseUtil.parseDoubleArray(s);
            if ((rotationD == null) || (rotationD.length != 4)) {
                throw new XImportException(new StringBuilder(tag)
                    .append(" : Can't create rotation ! Name = ").append(name).append(" !").toString());
            }
            // The four numbers are the axis x, y, z and the angle. AxisAngle4d takes the angle in
            // radians, so 0 1 0 1.5708 is a quarter turn about Y.
            AxisAngle4d aa4d = new AxisAngle4d(rotationD[0], rotationD[1], rotationD[2], rotationD[3]);
            Matrix3d m3d = new Matrix3d();
            m3d.set(aa4d); 
            rotation = new Transform3D();
            rotation.set(m3d);
        }
        
        // 3) Scale
        if (((s = groupElem.getAttribute("scale")) != null) &&
            (s.length() > 0)) {
            double[] scaleD = ParseUtil.parseDoubleArray(s);
            if ((scaleD == null) || (scaleD.length != 3)) {
                throw new XImportException(new StringBuilder(tag)
                    .append(" : Can't create scale ! Name = ").append(name).append(" !").toString());
            }
            Vector3d scale3d = new Vector3d(scaleD[0], scaleD[1], scaleD[2]);
            scale = new Transform3D();
            // setScale takes per-axis factors, so 2 1 1 stretches only along X.
            scale.setScale(scale3d);
        }
        
        // 4) ScaleOrientation
        if (((s = groupElem.getAttribute("scaleOrientation")) != null) &&
            (s.length() > 0)) {
            double[] orientD = ParseUtil.parseDoubleArray(s);
            if ((orientD == null) || (orientD.length != 4)) {
                throw new XImportException(new StringBuilder(tag)
                    .append(" : Can't create scaleOrientation ! Name = ").append(name).append(" !").toString());
            }
            AxisAngle4d scaleOrient4d = new AxisAngle4d(orientD[0], orientD[1], orientD[2], orientD[3]);
            Matrix4d m4d = new Matrix4d();
            m4d.set(scaleOrient4d);
            // Kept as its own object because it is used twice: first as SR, and after invert as
            // SR^-1 at the end.
            scaleOrient = new Transform3D(m4d);
        }
        
        // 5) Translation
        if (((s = groupElem.getAttribute("translation")) != null) &&
            (s.length() > 0)) {
            double[] translationD = ParseUtil.parseDoubleArray(s);
            if ((translationD == null) || (translationD.length != 3)) {
                throw new XImportException(new StringBuilder(tag)
                    .append(" : Can't create translation ! Name = ").append(name).append(" !").toString());
            }
            Vector3d translation3d = new Vector3d(translationD[0], translationD[1], translationD[2]);
            translation = new Transform3D();
            translation.setTranslation(translation3d);
        }

        // Combine all collected Transform3D into ONE ! 
        Transform3D transform3d = null;
        // The parts are combined in the order X3D defines for Transform: T * C * R * SR * S *
        // SR^-1 * C^-1. A point is therefore scaled first, then rotated, then moved by center and
        // translation. Each factor is multiplied on the right, so the order of these blocks must
        // not change. noFactorYet stays true until a factor is placed, so the first factor present
        // is copied in with set() instead of being multiplied.
        noFactorYet = true;
        try {
            if (translation != null) {
                // The translation Transform3D itself becomes the accumulator, so the
                // multiplications that follow change it.
                transform3d = translation;
                noFactorYet = false;
            } else {
                transform3d = new Transform3D();
            }
            if (centerIn != null) {
                if (noFactorYet) {
                    transform3d.set(centerIn);
                    noFactorYet = false;
                } else {
                    transform3d.mul(centerIn); // y = x * y
                }
            }
            if (rotation != null) {
                if (noFactorYet) {
                    transform3d.set(rotation);
                    noFactorYet = false;
                } else {
                    transform3d.mul(rotation); // y = x * y
                }
            }
            if (scaleOrient != null) {
                if (noFactorYet) {
                    transform3d.set(scaleOrient);
                    noFactorYet = false;
                } else {
                    transform3d.mul(scaleOrient); // y = x * y
                }
            }
            if (scale != null) {
                if (noFactorYet) {
                    transform3d.set(scale);
                } else {
                    transform3d.mul(scale); // y = x * y
                }
            }
            if (scaleOrient != null) {
                // invert changes scaleOrient in place; the product is unaffected because the
                // earlier mul used its values before they changed.
                scaleOrient.invert();
                transform3d.mul(scaleOrient);
            }
            if (centerIn != null) {
                // centerOut exists exactly when centerIn does, so testing centerIn is enough.
                transform3d.mul(centerOut);
            }
        } catch (SingularMatrixException e) {
            throw new XImportException(new StringBuilder(tag)
                .append(" : Can't create Transform3D ! Name = ").append(name).append(" !").toString(), e);
        }
    
        // Example: translation 1 0 0 with scale 2 2 2 gives T*S, so the point (1, 0, 0) is scaled
        // to (2, 0, 0) and then moved to (3, 0, 0).
        return transform3d;
    }


    /**
     * Applies the common node metadata first, then the keys that only a Behavior has. A key that
     * is absent leaves the current value, such as the shared scheduling bounds, unchanged.
     */
    private void applyBehaviorAttributes(Behavior node, ElementNode metadataSet) {
        
        applyNodeMetadata(node, metadataSet);
        
        // Parse fields only for Behavior
        AttributeValue val = null;

        if ((val=metadataSet.getAttribute("Enable")) != null) {
            node.setEnable(val.getBoolean());
        }
        if ((val=metadataSet.getAttribute("SchedulingBounds")) != null) {
            node.setSchedulingBounds(val.getBounds());
        }
        if ((val=metadataSet.getAttribute("SchedulingInterval")) != null) {
            node.setSchedulingInterval(val.getInt());
        }
    }

    
    /**
     * Used for Group, Switch and TransformGroup creation and for the TargetTG and TargetSwitch
     * subsets. It applies the common node metadata first, then the group keys. The two reporting
     * keys set or clear a capability bit, so false removes a capability even if it was set
     * earlier.
     */
    private void applyGroupAttributes(Group node, ElementNode metadataSet) {
        
        applyNodeMetadata(node, metadataSet);
        
        // Check additional metadata set entries
        AttributeValue val = null;
        
        if ((val=metadataSet.getAttribute("AlternateCollisionTarget")) != null) {
            node.setAlternateCollisionTarget(val.getBoolean());
        }
        if ((val=metadataSet.getAttribute("CollisionBounds")) != null) {
            node.setCollisionBounds(val.getBounds());
        }
        if ((val=metadataSet.getAttribute("CollisionReporting")) != null) {
            // Warning: capability manipulation
            if (val.getBoolean()) {
                node.setCapability(Group.ENABLE_COLLISION_REPORTING);
            } else {
                node.clearCapability(Group.ENABLE_COLLISION_REPORTING);
            }
        }
        if ((val=metadataSet.getAttribute("PickReporting")) != null) {
            // Warning: capability manipulation
            if (val.getBoolean()) {
                node.setCapability(Group.ENABLE_PICK_REPORTING);
            } else {
                node.clearCapability(Group.ENABLE_PICK_REPORTING);
            }
        }        
    }

}
