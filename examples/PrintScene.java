/*
 * Reads a model file with XModelLoader and prints its scene graph as a tree, indented two more
 * spaces per level, naming each node by its class and its name if it has one. The recursive print
 * walks a Group's children and a Link's shared group. For a Shape3D it lists each geometry's
 * vertex count and whether the appearance has a material and a texture.
 */
import com.interactivemesh.j3d.interchange.ext3d.XModelLoader;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Link;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;

/**
 * Loads the X3D file named on the command line and prints the scene graph it gives.
 */
public class PrintScene {

	public static void main(String[] args) {
		// Needs the model path as the first argument; with no arguments args[0] throws.
		print(new XModelLoader().load(args[0]).getSceneGroup(), "");
	}

	static void print(Node node, String indent) {
		// An unnamed node prints its class alone; a named one prints, for example, Shape3D 'Ball'.
		String name = node.getName() != null ? " '" + node.getName() + "'" : "";
		System.out.println(indent + node.getClass().getSimpleName() + name);
		if (node instanceof Shape3D) {
			Shape3D shape = (Shape3D) node;
			Appearance app = shape.getAppearance();
			for (int i = 0; i < shape.numGeometries(); i++) {
				GeometryArray ga = (GeometryArray) shape.getGeometry(i);
				System.out.println(indent + "  " + ga.getClass().getSimpleName() + ", "
						+ ga.getVertexCount() + " vertices");
			}
			// A shape without an Appearance prints false for both instead of failing on the null.
			System.out.println(indent + "  material: " + (app != null && app.getMaterial() != null)
					+ ", texture: " + (app != null && app.getTexture() != null));
		} else if (node instanceof Link) {
			print(((Link) node).getSharedGroup(), indent + "  ");
		} else if (node instanceof Group) {
			for (int i = 0; i < ((Group) node).numChildren(); i++) {
				print(((Group) node).getChild(i), indent + "  ");
			}
		}
	}
}
