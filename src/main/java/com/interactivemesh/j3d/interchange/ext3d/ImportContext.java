/*
 * Turns an X3D document, read from a file, a file name, a URL, a stream or a reader, into Java 3D
 * shapes, or only into appearances, or only into geometry arrays. Each load call resets the
 * per-import state and records a base location for relative references. Byte input is checked for
 * gzip and then parsed into a DOM, after which parseSource applies the import options and hands
 * the Scene element to parseChildren, which dispatches to one collect method. The shape,
 * appearance, geometry and metadata parsers share the DEF/USE caches in sharedContext and register
 * named results in nodesByDef while a parse runs. Inline elements are loaded by child contexts
 * whose named nodes and viewpoints are merged back into the parent, and results are read
 * afterwards through the getters.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import com.interactivemesh.j3d.OptionState;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.media.j3d.Appearance;
import javax.media.j3d.Bounds;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Node;
import javax.media.j3d.NodeComponent;
import javax.media.j3d.OrientedShape3D;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Shape3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Point3d;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses X3D documents into Java 3D shapes, appearances and geometries.
 */
class ImportContext {

	/**
	 * Receives onFileImported after a parse finishes; it is null for child contexts created for
	 * Inline loading, so those send no notification.
	 */
	private ImportReaderBase importListener = null;

	/**
	 * Set by parseSource when the options give a resource path or a resource URL; resolveUrls then
	 * resolves relative non-Inline references against the userBase parts instead of against the
	 * document's directory.
	 */
	private boolean userBaseEnabled = false;

	/**
	 * Parts of the user base URL taken from the options; the path ends with '/' so that
	 * resolveRelative can append child paths to it directly.
	 */
	private String userBaseProtocol = null;
	private String userBaseHost = null;
	private int userBasePort = -1;
	private String userBasePath = null;

	/**
	 * Protocol, host, port and directory path of the document being loaded; each load method sets
	 * them and cuts urlPath to end with '/', e.g. "/home/u/models/" for a file
	 * "/home/u/models/car.x3d".
	 */
	private String urlProtocol = null;
	private String urlHost = null;
	private int urlPort = -1;
	private String urlPath = null;

	/**
	 * Built once in the constructor and reused by every parse of this context; close sets it to
	 * null.
	 */
	private DocumentBuilder documentBuilder = null;
	/**
	 * Set by close; from then on checkOpen makes every load method throw.
	 */
	private boolean closed = false;

	/**
	 * Chosen per load call; parseChildren uses them to pick collectAppearances or
	 * collectGeometries, testing appearancesOnly first.
	 */
	private boolean appearancesOnly = false;
	private boolean geometriesOnly = false;

	/**
	 * Parses attribute text such as quoted url lists and number arrays for every parser in this
	 * context.
	 */
	ParseUtil valueParser = new ParseUtil();

	/**
	 * DEF/USE caches for appearances, geometries and metadata. parseChildren creates it before
	 * collecting and clears and nulls it afterwards, so the parse methods that read it only work
	 * while parseChildren runs.
	 */
	ImportCaches sharedContext = null;

	/**
	 * Import options; when null, parseSource keeps the defaults set by resetState and no user base
	 * is used.
	 */
	private XImportOptions options = null;

	/**
	 * j3dExtensions gates the reading of MetadataSet children; viewpointsEnabled makes
	 * parseChildren read top-level Viewpoint elements.
	 */
	boolean j3dExtensions = true;
	boolean viewpointsEnabled = false;

	/**
	 * Integer.MIN_VALUE marks a vertex format not given by the options, which lets a geometry's
	 * VertexFormat metadata decide; parseGeometry turns any value still negative into 0.
	 */
	private int vertexFormat = Integer.MIN_VALUE;
	/**
	 * Copied from the options: ON forces non-indexed geometry output, IGNORE lets each geometry's
	 * metadata decide, and any other state turns it off.
	 */
	private OptionState nonIndexedType = OptionState.IGNORE;
	OptionState shaderAppearance = OptionState.IGNORE;

	/**
	 * USE names of the Inline elements anywhere in the Scene, gathered by collectInlines before
	 * the children are parsed.
	 */
	ArrayList inlineUses = null;

	/**
	 * childLoader and parentLoader are set only by the private constructor; nested Inlines are
	 * then loaded against the parent so their named nodes and viewpoints reach the top-level
	 * context.
	 */
	boolean childLoader = false;
	private ImportContext parentLoader = null;

	/**
	 * Named Shape3D, Appearance and GeometryArray objects keyed by metadata name or DEF; created
	 * fresh by parseChildren, and a later entry with the same key replaces an earlier one.
	 */
	Map nodesByDef = null;
	/**
	 * Created only when the viewpoint option is ON; parseViewpoint appends to it.
	 */
	ArrayList viewpoints = null;

	/**
	 * Results of one import, filled by whichever collect method parseChildren chooses; the getters
	 * copy them into arrays.
	 */
	private ArrayList shapes = null;
	private ArrayList appearances = null;
	private ArrayList geometries = null;

	/**
	 * Read by getSharedGroups, which merges sharedGroups with every map in sharedGroupMaps;
	 * sharedGroupCount only serves as extra initial capacity for the merged map.
	 */
	HashMap sharedGroups = null;
	ArrayList sharedGroupMaps = null;
	int sharedGroupCount = 0;

	/**
	 * Meta tag name to content from the document head, filled only when the meta-tag option is ON.
	 */
	private Map metaTags = null;

	/**
	 * When true, parseChildren runs collectMultiGeometry, which merges matching geometry into a
	 * single Shape3D; it is set only through the private constructor, from the shapes flag of
	 * loadInline.
	 */
	private boolean multiGeometry = false;

	// *****************************************************************************************************
	// ImportContext Constructors *******************************************************************************************
	// *****************************************************************************************************

	/**
	 * ImportContext Constructor : build DocumentBuilder with LocalEntityResolver
	 *
	 * @param reader
	 *            ImportReaderBase : reader to notify when the import is finished (can be null)
	 */
	ImportContext(ImportReaderBase reader) {
		// Every factory or parser configuration failure is rethrown as an XImportException, so
		// callers see one exception type.
		try {
			// The factory produces a non-validating, non-namespace-aware DOM that keeps
			// element-content whitespace and drops comments.
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory
					.newInstance();
			builderFactory.setCoalescing(false);
			builderFactory.setExpandEntityReferences(false);
			builderFactory.setIgnoringComments(true);
			builderFactory.setIgnoringElementContentWhitespace(false);
			builderFactory.setNamespaceAware(false);
			builderFactory.setValidating(false);
			builderFactory.setXIncludeAware(false);
			// External general and parameter entities and external DTD loading are turned off; a
			// parser that does not know one of these features throws ParserConfigurationException,
			// which is wrapped below.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			documentBuilder = builderFactory.newDocumentBuilder();
			// Entity lookups that remain go to LocalEntityResolver, which is given a reference
			// back to this context.
			documentBuilder.setEntityResolver(new LocalEntityResolver(this));
		} catch (FactoryConfigurationError ex) {
			throw new XImportException(ex);
		} catch (ParserConfigurationException ex) {
			throw new XImportException(ex);
		}

		// Stored last; a null reader makes notifyImported do nothing.
		importListener = reader;
	}

	/**
	 * ImportContext Constructor : child ImportContext for Inline imports
	 *
	 * @param parent
	 *            ImportContext
	 * @param options
	 *            XImportOptions
	 * @param multiGeometry
	 *            boolean
	 */
	private ImportContext(ImportContext parent, XImportOptions options,
			boolean multiGeometry) {
		// Runs the public constructor with no listener, so the child gets its own DocumentBuilder
		// and never notifies anyone.
		this(null);

		childLoader = true;
		parentLoader = parent;
		this.multiGeometry = multiGeometry;

		// loadInline passes in the options of the context it loads for, so the child parses with
		// the same settings.
		this.options = options;
	}

	// *****************************************************************************************************
	// Reset & Close
	// *****************************************************************************************************

	/**
	 * reset : resets internal state
	 */
	final void reset() {
		// A reset context can load again, unlike one that was disposed.
		resetState();
	}

	/**
	 * dispose : disposes and detaches resources
	 */
	final void dispose() {
		// After close every load method throws, so a disposed context cannot be reused.
		close();
	}

	/**
	 * resetState : reset all internal states
	 */
	void resetState() {
		// appearancesOnly, geometriesOnly, the source URL parts and userBaseEnabled are not reset
		// here. Each load path and parseSource sets them again. multiGeometry keeps the value the
		// constructor gave it.
		userBaseProtocol = null;
		userBaseHost = null;
		userBasePort = -1;
		userBasePath = null;

		// These defaults stay in force unless parseSource finds options with a state other than
		// IGNORE.
		j3dExtensions = true;
		viewpointsEnabled = false;

		nonIndexedType = OptionState.IGNORE;
		shaderAppearance = OptionState.IGNORE;

		vertexFormat = Integer.MIN_VALUE;

		// Drops all results, so the getters return null until the next parse fills them again.
		clearCollections();
	}

	/**
	 * close : nulls all references so the object could be freed by the GarbageCollector
	 */
	void close() {
		// The flag is set first so that checkOpen rejects later loads even though documentBuilder
		// and options are already gone.
		closed = true;

		// Without documentBuilder this context cannot parse again; checkOpen stops every load
		// method before it would reach parseSource.
		documentBuilder = null;

		options = null;

		clearCollections();
	}

	/**
	 * checkOpen
	 *
	 * @return boolean
	 */
	private boolean checkOpen() {
		// Throws on a closed context; otherwise it returns false, so the early return in the load
		// methods is not taken and they go on.
		if (closed) {
			throw new XImportException("XMImporter is closed ! Can't be used anymore !");
		}
		return closed;
	}

	/**
	 * clearCollections : frees internal collections
	 */
	private void clearCollections() {
		// Each collection is emptied and then dropped, so the getters return null afterwards; the
		// copies the getters handed out earlier keep their entries.
		if (nodesByDef != null) {
			nodesByDef.clear();
			nodesByDef = null;
		}

		if (shapes != null) {
			shapes.clear();
			shapes = null;
		}

		if (geometries != null) {
			geometries.clear();
			geometries = null;
		}

		if (appearances != null) {
			appearances.clear();
			appearances = null;
		}

		if (sharedGroups != null) {
			sharedGroups.clear();
			sharedGroups = null;
		}

		if (sharedGroupMaps != null) {
			sharedGroupMaps.clear();
			sharedGroupMaps = null;
		}

		if (viewpoints != null) {
			viewpoints.clear();
			viewpoints = null;
		}

		if (inlineUses != null) {
			inlineUses.clear();
			inlineUses = null;
		}

		if (metaTags != null) {
			metaTags.clear();
			metaTags = null;
		}
	}

	/**
	 * clearShapes
	 */
	final void clearShapes() {
		// Drops only the shape list, leaving named nodes, viewpoints and the other results
		// readable.
		if (shapes != null) {
			shapes.clear();
			shapes = null;
		}
	}

	// *****************************************************************************************************
	// URL methods
	// *****************************************************************************************************

	/**
	 * resolveUrls
	 *
	 * @param urlString
	 *            String
	 * @param readerName
	 *            String
	 * @param defString
	 *            String
	 * @param inline
	 *            boolean
	 * @return ArrayList
	 */
	final ArrayList resolveUrls(String urlString, String readerName,
			String defString, boolean inline) {
		// The url attribute holds quoted alternatives; the resolved URLs keep their order so that
		// loadInline can try them one after another.
		ArrayList urls = valueParser.parseQuotedStrings(urlString, false);
		if ((urls == null) || urls.isEmpty()) {
			throw new XImportException(readerName + ": No readable string for URL ! "
					+ " DEF = " + defString + " !");
		}

		ArrayList absUrls = new ArrayList(urls.size());
		URL aUrl = null;

		for (Iterator it = urls.iterator(); it.hasNext();) {
			String str = (String) it.next();
			// Backslashes become '/', so Windows-style relative paths resolve the same way, e.g.
			// "tex\a.png" becomes "tex/a.png".
			String path = str.replace('\\', '/');

			// toUrl returns null only for a relative path: no colon after the first character and
			// no leading '/'.
			aUrl = toUrl(path, readerName, defString);

			// not "file:/ ... or "jar:/... or "http ...
			if (aUrl == null) {
				// Inline references always resolve against the loaded document's directory; other
				// references use the user base only when the options enabled one. Example:
				// document directory "/home/u/m/" and entry "../tex/a.png" give
				// "/home/u/tex/a.png".
				if (inline || !userBaseEnabled) {
					// relative to the imported file
					try {
						aUrl = new URL(urlProtocol, urlHost, urlPort, resolveRelative(
								urlPath, path));
					} catch (MalformedURLException ex4) {
						throw new XImportException("\nCan't build URL for resource relative to file."
										+ "\nprotocol = " + urlProtocol + ", host = "
										+ urlHost + ", port = " + urlPort + "\nbasepath = "
										+ urlPath + "\nrelativePath = " + path);
					}
				} else {
					// The user base keeps its own protocol, host and port, so a relative texture
					// can resolve to a remote location while the document itself was local.
					try {
						aUrl = new URL(userBaseProtocol, userBaseHost, userBasePort,
								resolveRelative(userBasePath, path));
					} catch (MalformedURLException ex5) {
						throw new XImportException("\nCan't build URL for resource realtive to user base."
										+ "\nprotocol = " + userBaseProtocol + ", host = "
										+ userBaseHost + ", port = " + userBasePort
										+ "\nbasepath = " + userBasePath + "\nrelativePath = "
										+ path);
					}
				}
			}

			absUrls.add(aUrl);
		}

		if (absUrls.isEmpty()) {
			throw new XImportException(readerName + ": Can't create any URL !\n"
					+ " url string = " + urlString + "\nDEF = " + defString + " !");
		}

		return absUrls;
	}

	/**
	 * toUrl : "file:/ ... or "jar:/... or "http ...
	 *
	 * @param path
	 *            String
	 * @param readerName
	 *            String
	 * @param defString
	 *            String
	 * @return URL
	 */
	private static URL toUrl(String path, String readerName, String defString) {
		URL aUrl = null;
		// Only a colon after the first character counts as a scheme separator; a path starting
		// with ':' is handled like one without any colon.
		final int i = path.indexOf(":");
		try {
			if (i > 0) {
				String str = path.substring(0, i);
				str = str.toLowerCase(Locale.ENGLISH);
				// The prefix test runs on the lower-cased text before the colon, so "HTTP" and
				// "https" both match; such paths go through URI, which rejects spaces and other
				// characters that would need escaping.
				if (str.startsWith("jar") || str.startsWith("http")
						|| str.startsWith("file") || str.startsWith("ftp")) {
					final URI uri = new URI(path);
					aUrl = uri.toURL();
				} else {
					// Other text before the colon: a path with a leading '/' is parsed as a URI,
					// while anything else, such as the drive path "C:/models/a.x3d", becomes a
					// file URL with the path as given.
					if (path.charAt(0) == '/')
						aUrl = new URI(path).toURL();
					else
						aUrl = new URL("file", null, path);
				}
			} else {
				// Without a scheme, a leading '/' makes an absolute file URL and any other path
				// leaves the result null, so the caller resolves it against a base.
				if (path.charAt(0) == '/')
					aUrl = new URL("file", null, path);
			}
		} catch (URISyntaxException e) {
			// Both failures are rethrown with the reader name and DEF so the message points to the
			// element that held the path.
			throw new XImportException(readerName + ": Can't create URI !\nPath = "
					+ path + "\nDEF = " + defString + " !");
		} catch (MalformedURLException e1) {
			throw new XImportException(readerName + ": Can't create URL !\nPath = "
					+ path + "\nDEF = " + defString + " !");
		}

		return aUrl;
	}

	/**
	 * resolveRelative
	 *
	 * @param base
	 *            String
	 * @param child
	 *            String
	 * @return String
	 */
	private static String resolveRelative(String base, String child) {
		// Joins base, a directory path ending in '/', with child. The number of levels to climb
		// comes from where the last "../" starts, divided by 3 plus 1, which equals the count of
		// "../" segments when all of them lead the child.
		int i = 0;
		final int j = child.lastIndexOf("../");
		if (j >= 0) {
			i = j / 3 + 1;
		}

		if (i > 0) {
			// Searching from length-2 skips the trailing '/' of base, so m lands on the separator
			// before the last directory. Example: base "/home/u/models/x/" and child
			// "../../tex/a.png": j=3, i=2, m=14 and then 7, giving "/home/u/" + "tex/a.png".
			int m = base.lastIndexOf('/', base.length() - 2);
			// Climbing above the first '/' of base is rejected with an exception, as is each
			// further level in the loop below.
			if (m < 0) {
				throw new XImportException("normalizePath : lastBaseIndex < 0 ! "
						+ "\nbase = " + base + " child = " + child);
			}

			int k = i - 1;
			while (k > 0) {
				m = base.lastIndexOf('/', m - 1);
				if (m < 0) {
					throw new XImportException("normalizePath : lastBaseIndex < 0 ! "
							+ "\nbase = " + base + " child = " + child);
				}
				--k;
			}

			return new String(base.substring(0, m + 1)
					+ child.substring(j + 3));
		} else {
			// Without "../" the child is appended unchanged, e.g. "/home/u/m/" + "tex/a.png" gives
			// "/home/u/m/tex/a.png".
			return new String(base + child);
		}
	}

	// *****************************************************************************************************
	// Load Options (readers need them)
	// *****************************************************************************************************

	/**
	 * getOptions
	 *
	 * @return XImportOptions
	 */
	final XImportOptions getOptions() {
		// Child readers and the context itself read the options through this; it returns null
		// after close.
		return options;
	}

	/**
	 * setOptions
	 *
	 * @param options
	 *            XImportOptions
	 */
	final void setOptions(XImportOptions options) {
		this.options = options;
	}

	// *****************************************************************************************************
	// Getter for Imported Data
	// ******************************************************************************************************

	/**
	 * getNodes
	 *
	 * @return Map
	 */
	final Map getNodes() {
		// Returns a copy so callers keep their entries after clearCollections empties nodesByDef,
		// and null rather than an empty map when nothing was named; capacity len with load factor
		// 1.0 holds all entries without rehashing.
		Map m = null;

		int len = 0;
		if ((nodesByDef != null) && ((len = nodesByDef.size()) > 0)) {
			m = new HashMap(len, 1.0f);
			Map.Entry e = null;
			for (Iterator it = nodesByDef.entrySet().iterator(); it.hasNext();) {
				e = (Map.Entry) it.next();
				m.put(e.getKey(), e.getValue());
			}
		}

		return m;
	}

	/**
	 * getSharedGroups
	 *
	 * @return Map
	 */
	final Map getSharedGroups() {
		// Merges sharedGroups and every map in sharedGroupMaps into one new map; the result is
		// null when both are absent or empty.
		Map sg = null;

		int len = 0;
		if ((sharedGroups != null) && ((len = sharedGroups.size()) > 0)) {
			sg = new HashMap(len + sharedGroupCount, 1.0f);

			Map.Entry e = null;
			for (Iterator it = sharedGroups.entrySet().iterator(); it.hasNext();) {
				e = (Map.Entry) it.next();
				sg.put(e.getKey(), e.getValue());
			}
		}

		if ((sharedGroupMaps != null) && ((len = sharedGroupMaps.size()) > 0)) {
			// dupCount runs across all keys and maps, so suffixes keep rising: with "Tree"
			// present, a second "Tree" becomes "Tree_1", a third "Tree_2", and a colliding "Rock"
			// after them becomes "Rock_3".
			int dupCount = 1;
			if (sg == null) {
				sg = new HashMap(sharedGroupCount, 1.0f);
			}

			HashMap mapi = null;
			String key, newKey;
			Map.Entry e = null;
			for (int i = 0; i < len; i++) {
				mapi = (HashMap) sharedGroupMaps.get(i);
				for (Iterator it = mapi.entrySet().iterator(); it.hasNext();) {
					e = (Map.Entry) it.next();
					key = (String) e.getKey();

					// check for name collision
					if (sg.containsKey(key)) {
						newKey = new StringBuilder(String.valueOf(key)).append("_").append(dupCount).toString();
						dupCount++;

						// Skips suffixes already taken, e.g. when a map itself holds a key
						// "Tree_1".
						while (sg.containsKey(newKey)) {
							newKey = new StringBuilder(String.valueOf(key)).append("_").append(dupCount).toString();
							dupCount++;
						}
						key = newKey;
					}
					sg.put(key, e.getValue());
				}
			}
		}

		return sg;
	}

	/**
	 * getViewpoints
	 *
	 * @return XViewpoint[]
	 */
	final XViewpoint[] getViewpoints() {
		// Copies the list into an array in parse order; the result is null when viewpoints were
		// disabled or none were read.
		XViewpoint[] vps = null;

		int len = 0;
		if ((viewpoints != null) && ((len = viewpoints.size()) > 0)) {
			vps = new XViewpoint[len];

			for (int i = 0; i < len; i++) {
				vps[i] = (XViewpoint) viewpoints.get(i);
			}
		}

		return vps;
	}

	/**
	 * getMetaTags
	 *
	 * @return Map ; key = tag name ; value = content
	 */
	final Map getMetaTags() {
		// Copy of the head meta tags; the result is null when the option was off or the head had
		// no meta element with a name.
		HashMap m = null;

		int len = 0;
		if ((metaTags != null) && ((len = metaTags.size()) > 0)) {
			m = new HashMap(len, 1.0f);

			Map.Entry e = null;
			for (Iterator it = metaTags.entrySet().iterator(); it.hasNext();) {
				e = (Map.Entry) it.next();
				m.put(e.getKey(), e.getValue());
			}
		}

		return m;
	}

	/**
	 * getShapes
	 *
	 * @return Shape3D[]
	 */
	final Shape3D[] getShapes() {
		// Returns the shapes in collection order, with inlined shapes at the position of their
		// Inline; null when nothing was collected.
		Shape3D[] s3d = null;
		int len = 0;
		if ((shapes != null) && ((len = shapes.size()) > 0)) {
			s3d = new Shape3D[len];

			for (int i = 0; i < len; i++) {
				s3d[i] = (Shape3D) shapes.get(i);
			}
		}

		return s3d;
	}

	/**
	 * getAppearances
	 *
	 * @return Appearance[]
	 */
	final Appearance[] getAppearances() {
		// Filled only by imports with appearancesOnly set; null otherwise or when nothing was
		// found.
		Appearance[] a3d = null;
		int len = 0;
		if ((appearances != null) && ((len = appearances.size()) > 0)) {
			a3d = new Appearance[len];

			for (int i = 0; i < len; i++) {
				a3d[i] = (Appearance) appearances.get(i);
			}
		}

		return a3d;
	}

	/**
	 * getGeometries
	 *
	 * @return GeometryArray[]
	 */
	final GeometryArray[] getGeometries() {
		// Filled only by imports with geometriesOnly set; null otherwise or when nothing was
		// found.
		GeometryArray[] a3d = null;
		int len = 0;
		if ((geometries != null) && ((len = geometries.size()) > 0)) {
			a3d = new GeometryArray[len];

			for (int i = 0; i < len; i++) {
				a3d[i] = (GeometryArray) geometries.get(i);
			}
		}

		return a3d;
	}

	// *******************************************************************************************************************
	// External Notification
	// *******************************************************************************************************************

	/**
	 * notifyImported
	 */
	final void notifyImported() {
		// Called by parseChildren once collection is done, before the load method returns.
		if (importListener != null) {
			importListener.onFileImported();
		}
	}

	// *****************************************************************************************************
	// File Load
	// *****************************************************************************************************

	/**
	 * loadFile
	 *
	 * @param file
	 *            File
	 * @param appearancesOnly
	 *            boolean
	 * @param geometriesOnly
	 *            boolean
	 */
	final void loadFile(File file, boolean appearancesOnly, boolean geometriesOnly) {
		if (checkOpen())
			return;

		// Each check throws with stage FILE before resetState runs, so a rejected file leaves the
		// previous import's results readable.
		if (file == null) {
			throw new XImportException("File is null !").setStage(ImportStage.FILE);
		}

		if (!file.exists()) {
			throw new XImportException("File doesn't exist !").setStage(ImportStage.FILE);
		}

		if (file.isDirectory()) {
			throw new XImportException("File is directory !").setStage(ImportStage.FILE);
		}

		if (!file.canRead()) {
			throw new XImportException("File can't be read !").setStage(ImportStage.FILE);
		}

		// State is reset only after all checks passed.
		resetState();

		this.appearancesOnly = appearancesOnly;
		this.geometriesOnly = geometriesOnly;

		// set URL referencing by URL
		URL fileUrl = null;
		// The file's own URL supplies the base location for relative references.
		try {
			fileUrl = file.toURL();
			urlProtocol = fileUrl.getProtocol();
			urlHost = fileUrl.getHost();
			urlPort = fileUrl.getPort();
			urlPath = fileUrl.getPath();

			// Keeps everything up to and including the last '/', e.g. "/home/u/m/car.x3d" becomes
			// "/home/u/m/"; a path without '/' falls back to "/".
			int lastDirIdx = urlPath.lastIndexOf('/');
			if (lastDirIdx >= 0) {
				// cut all after dir. sep.
				urlPath = urlPath.substring(0, lastDirIdx + 1);
			} else if (lastDirIdx < 0) {
				urlPath = Character.toString('/');
			}
		} catch (MalformedURLException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		}

		// The stream is closed in finally even when parsing throws; IO failures, including one
		// from close, are rethrown with stage FILE.
		try {
			FileInputStream fis = new FileInputStream(file);
			try {
				parseStream(fis);
			} finally {
				fis.close();
			}
		} catch (IOException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		}
	}

	/**
	 * loadFileName
	 *
	 * @param fileName
	 *            String
	 * @param appearancesOnly
	 *            boolean
	 * @param geometriesOnly
	 *            boolean
	 */
	final void loadFileName(String fileName, boolean appearancesOnly,
			boolean geometriesOnly) {
		if (checkOpen())
			return;

		// An empty name is rejected like null, before any state is reset.
		if ((fileName == null) || (fileName.length() <= 0)) {
			throw new XImportException("read(fileName) : File name is null !")
					.setStage(ImportStage.FILE);
		}

		resetState();

		this.appearancesOnly = appearancesOnly;
		this.geometriesOnly = geometriesOnly;

		URL url = null;
		try {
			// replace file seperator
			String urlPath = fileName.replace('\\', '/');

			// Names with a scheme, a drive prefix or a leading '/' become URLs directly; relative
			// ones are resolved against the working directory. Example: "models\a.x3d" with
			// user.dir "/home/u" gives the file path "/home/u/models/a.x3d".
			url = toUrl(urlPath, "Read file name", "");

			if (url == null) {
				// relative to working dir
				final String userDir = System.getProperty("user.dir").replace('\\', '/');
				// An empty user.dir leaves url null, which is reported below as a failure.
				if (userDir.length() > 0) {
					String baseStr = userDir;
					// resolveRelative expects its base to end with '/', so one is added when
					// missing.
					if (baseStr.charAt(baseStr.length() - 1) != '/') {
						baseStr = new StringBuilder(baseStr).append('/').toString();
					}
					url = new URL("file", null, resolveRelative(baseStr, urlPath));
				}
			}

			if (url != null) {
				this.urlProtocol = url.getProtocol();
				this.urlHost = url.getHost();
				this.urlPort = url.getPort();
				this.urlPath = url.getPath();

				// As in loadFile, only the directory part is kept as the base for relative
				// references.
				int lastDirIdx = this.urlPath.lastIndexOf('/');
				if (lastDirIdx >= 0)
					//cut all after dir. sep.
					this.urlPath = this.urlPath.substring(0, lastDirIdx + 1);
				else if (lastDirIdx < 0)
					this.urlPath = Character.toString('/');
			} else {
				throw new XImportException("read(fileName) : Can' create URL f0r = \n"
						+ urlPath).setStage(ImportStage.FILE);
			}
		} catch (SecurityException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		} catch (MalformedURLException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		}

		// try to load
		try {
			// The stream is closed in finally whether or not parsing succeeds.
			InputStream is = url.openStream();
			try {
				parseStream(is);
			} finally {
				is.close();
			}
		} catch (IOException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		}
	}

	/**
	 * loadUrl
	 *
	 * @param url
	 *            URL
	 * @param appearancesOnly
	 *            boolean
	 * @param geometriesOnly
	 *            boolean
	 */
	final void loadUrl(URL url, boolean appearancesOnly, boolean geometriesOnly) {
		if (checkOpen())
			return;

		if (url == null) {
			throw new XImportException("url is null !").setStage(ImportStage.FILE);
		}

		resetState();

		this.appearancesOnly = appearancesOnly;
		this.geometriesOnly = geometriesOnly;

		// set URL referencing by URL
		urlProtocol = url.getProtocol();
		urlHost = url.getHost();
		urlPort = url.getPort();
		urlPath = url.getPath();

		int lastDirIdx = urlPath.lastIndexOf('/');
		if (lastDirIdx >= 0) {
			// cut all after dir. sep.
			urlPath = urlPath.substring(0, lastDirIdx + 1);
		} else {
			urlPath = Character.toString('/');
		}

		try {
			// InputSteam of URL automatically opens connection
			InputStream is = url.openStream();
			try {
				parseStream(is);
			} finally {
				is.close();
			}
		} catch (IOException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		}
	}

	/**
	 * loadStream
	 *
	 * @param inputStream
	 *            InputStream
	 * @param appearancesOnly
	 *            boolean
	 * @param geometriesOnly
	 *            boolean
	 */
	final void loadStream(InputStream inputStream, boolean appearancesOnly,
			boolean geometriesOnly) {
		// A stream has no location, so relative references resolve against the working directory,
		// with '/' appended when missing. The caller's stream is not closed here.
		if (checkOpen())
			return;

		if (inputStream == null) {
			throw new XImportException("Input stream is null !").setStage(ImportStage.FILE);
		}

		resetState();

		this.appearancesOnly = appearancesOnly;
		this.geometriesOnly = geometriesOnly;

		try {
			final String userDir = System.getProperty("user.dir").replace('\\', '/');
			final URL url = new URL("file", null, userDir);
			// set URL referencing by URL
			urlProtocol = url.getProtocol();
			urlHost = url.getHost();
			urlPort = url.getPort();
			urlPath = url.getPath();
			if (urlPath.length() > 0) {
				if (urlPath.charAt(urlPath.length() - 1) != '/') {
					urlPath += '/';
				}
			} else {
				urlPath = Character.toString('/');
			}
		} catch (SecurityException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		} catch (MalformedURLException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		}

		// parseStream still checks the stream for gzip before parsing.
		parseStream(inputStream);
	}

	/**
	 * loadReader
	 *
	 * @param reader
	 *            Reader
	 * @param appearancesOnly
	 *            boolean
	 * @param geometriesOnly
	 *            boolean
	 */
	final void loadReader(Reader reader, boolean appearancesOnly, boolean geometriesOnly) {
		// Same base as loadStream; the Reader is neither checked for gzip nor closed here.
		if (checkOpen())
			return;

		if (reader == null) {
			throw new XImportException("Reader is null !").setStage(ImportStage.FILE);
		}

		resetState();

		this.appearancesOnly = appearancesOnly;
		this.geometriesOnly = geometriesOnly;

		try {
			final String userDir = System.getProperty("user.dir").replace('\\', '/');
			final URL url = new URL("file", null, userDir);
			// set URL referencing by URL
			urlProtocol = url.getProtocol();
			urlHost = url.getHost();
			urlPort = url.getPort();
			urlPath = url.getPath();
			if (urlPath.length() > 0) {
				if (urlPath.charAt(urlPath.length() - 1) != '/') {
					urlPath += '/';
				}
			} else {
				urlPath = Character.toString('/');
			}
		} catch (SecurityException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		} catch (MalformedURLException ex) {
			throw new XImportException(ex).setStage(ImportStage.FILE);
		}

		InputSource input = null;
		// Readers that are not buffered are wrapped in a BufferedReader before parsing.
		if (!(reader instanceof BufferedReader)) {
			BufferedReader br = new BufferedReader(reader);
			input = new InputSource(br);
		} else {
			input = new InputSource(reader);
		}

		// Goes straight to parseSource because a Reader already delivers characters.
		parseSource(input);
	}

	/**
	 * parseStream : GZIP check and parse
	 *
	 * @param inputStream
	 *            InputStream
	 */
	private void parseStream(InputStream inputStream) {
		InputStream is = null;
		try {
			boolean gzipped = false;

			InputStream inStre = inputStream;
			// mark/reset is needed to peek at the header and rewind, so streams without mark
			// support are wrapped in a BufferedInputStream.
			if (!inStre.markSupported()) {
				BufferedInputStream bis = new BufferedInputStream(inputStream);
				inStre = bis;
			}

			try {
				// check if x3d file is compressed
				byte[] pkheader = new byte[20];
				inStre.mark(pkheader.length);
				inStre.read(pkheader, 0, pkheader.length);
				inStre.reset();

				// The later branches match the gzip signature 0x1F 0x8B followed by the deflate
				// method byte 0x08; the (byte) cast is needed because Java bytes are signed.
				if ((pkheader[0] == 0x25) && (pkheader[1] == 0xD5)
						&& (pkheader[2] == 0x08) && (pkheader[3] == 0x08)) {
					gzipped = true;
				} else if ((pkheader[0] == 0x1F) && (pkheader[1] == (byte) 0x8B)
						&& (pkheader[2] == 0x08) && (pkheader[3] == 0x08)) {
					gzipped = true;
				} else if ((pkheader[0] == 0x1F) && (pkheader[1] == (byte) 0x8B)
						&& (pkheader[2] == 0x08)) {
					gzipped = true;
				}
			} catch (IOException ex3) {
				// A failed peek is reported with stage FILE.
				throw new XImportException("Check for GZip failed !!")
						.setStage(ImportStage.FILE);
			}

			// load stream with or witout GZIP
			if (gzipped) {
				// compressed X3D file !
				try {
					is = new GZIPInputStream(inStre, 4096);
				} catch (IOException ex1) {
					is = inStre;
				}
			} else {
				is = inStre;
			}

			// is holds either a GZIPInputStream with a 4096-byte buffer over the buffered stream
			// or, when gzip was not detected or its header could not be read, the buffered stream
			// itself.
			InputSource input = new InputSource(is);

			parseSource(input);

		} catch (XImportException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other exception from the stream handling and from parseSource lands here and is
			// wrapped with stage FILE; an XImportException keeps its own stage.
			throw new XImportException(ex).setStage(ImportStage.FILE);
		}
	}

	/**
	 * parseSource
	 *
	 * @param source
	 *            InputSource
	 */
	private void parseSource(InputSource source) {
		Element root = null;
		Document document = null;
		try {
			// documentBuilder is null after close, but the load methods call checkOpen first, so
			// this point is not reached then.
			document = documentBuilder.parse(source);
			root = document.getDocumentElement();
		} catch (SAXException ex) {
			// A SAX failure means the input is not well-formed XML; its stack trace is printed and
			// it is reported with stage FORMAT.
			ex.printStackTrace();
			throw new XImportException("Imported source is not a XML file !!")
					.setStage(ImportStage.FORMAT);
		} catch (IOException ex1) {
			throw new XImportException(ex1).setStage(ImportStage.FILE);
		} catch (Exception ex4) {
			throw new XImportException(ex4).setStage(ImportStage.FILE);
		}

		// A missing or non-X3D root is a FORMAT error, while a missing Scene below is a PARSE
		// error.
		if (root == null) { // root is the X3D element
			throw new XImportException("DocumentBuilder didn't return a document element !")
					.setStage(ImportStage.FORMAT);
		}

		// parse X3D element
		if (!root.getTagName().equals("X3D")) {
			throw new XImportException("Document element is not a X3D element !")
					.setStage(ImportStage.FORMAT);
		}

		// get Scene
		NodeList nl = root.getElementsByTagName("Scene");
		// getElementsByTagName searches the whole tree; the first Scene in document order is the
		// one parsed at the end of this method.
		if ((nl == null) || (nl.getLength() <= 0)) {
			throw new XImportException("No Scene element found !").setStage(ImportStage.PARSE);
		}

		// parse head meta tags
		NodeList nhl = root.getElementsByTagName("head");
		// Only the first head element is read.
		Element head = null;
		if ((nhl != null) && (nhl.getLength() > 0)) {
			head = (Element) nhl.item(0);
		} else {
			head = null;
		}

		int num = 0;
		Element metaEl = null;
		NodeList metaList = null;
		if ((head != null)
				&& ((metaList = head.getElementsByTagName("meta")) != null)
				&& ((num = metaList.getLength()) > 0)) {
			String metaName = null, content = null;
			metaEl = null;

			// With the meta-tag option ON every meta element with a non-empty name is stored; a
			// missing content becomes an empty string, and a repeated name keeps the last content.
			if ((options != null) && OptionState.isON(options.getMetaTagImportState())) {
				metaTags = new HashMap(num + 1, 1.0f);
				for (int m = 0; m < num; m++) {
					metaEl = (Element) metaList.item(m);
					if (((metaName = metaEl.getAttribute("name")) != null)
							&& (metaName.length() > 0)) {

						if (((content = metaEl.getAttribute("content")) == null)
								|| (content.length() <= 0)) {
							content = "";
						}

						metaTags.put(metaName, content);
						if (metaName.equals("xmodelimporterj3d")) {
						}

					}
				}
			} else {
				for (int m = 0; m < num; m++) {
					metaEl = (Element) metaList.item(m);
					if ((metaName = metaEl.getAttribute("name"))
							.equals("xmodelimporterj3d")) {
						if ((content = metaEl.getAttribute("content")) != null) {
							content.length();
						}
						break;
					}
				}
			}
		}

		// check Options
		userBaseEnabled = false;
		// userBaseEnabled is cleared before the options are read, so a user base from an earlier
		// parse does not carry over. The resource path wins over the resource URL when both are
		// set.
		if (options != null) { // options
			URL aUrl;
			if (options.getResourcePath() != null) {

				String basePath = options.getResourcePath();
				// An empty resource path leaves the user base off.
				if ((basePath != null) && (basePath.length() > 0)) {
					// The path is trimmed, backslashes become '/' and a trailing '/' is added, so
					// "C:\res" becomes "C:/res/"; a path without scheme, drive or leading '/'
					// becomes a file URL as given.
					basePath = basePath.trim();
					char fileSep = '/';
					String fs = basePath.replace('\\', fileSep);
					if (!fs.endsWith("/")) {
						fs = new StringBuilder(fs).append(Character.toString(fileSep))
								.toString();
					}

					aUrl = toUrl(fs, "UserBasePath", "");
					if (aUrl == null) { // not protocol
						try {
							aUrl = new URL("file", null, fs);
						} catch (MalformedURLException ex1) {
							throw new XImportException(ex1).setStage(ImportStage.FILE);
						}
					}

					userBaseProtocol = aUrl.getProtocol();
					userBaseHost = aUrl.getHost();
					userBasePort = aUrl.getPort();
					userBasePath = aUrl.getPath();
					userBaseEnabled = true;
				}

			} else if (options.getResourceUrl() != null) {
				aUrl = options.getResourceUrl();
				if (aUrl != null) {
					userBaseProtocol = aUrl.getProtocol();
					userBaseHost = aUrl.getHost();
					userBasePort = aUrl.getPort();
					userBasePath = aUrl.getPath();
					// The resource URL's path gets a trailing '/' so resolveRelative can append to
					// it.
					if (!userBasePath.endsWith("/")) {
						userBasePath = new StringBuilder(userBasePath).append("/")
								.toString();
					}
				}

				userBaseEnabled = true;
			}

			// The non-indexed type, shader appearance and vertex format are copied from the
			// options unconditionally; the extension and viewpoint states override the defaults
			// only when not IGNORE.
			OptionState optionState;
			// j3d extensions
			if (!OptionState.isIGNORE(optionState = options.getJ3DExtensionsState())) {
				j3dExtensions = OptionState.isON(optionState);
			}

			// viewpoints
			if (!OptionState.isIGNORE(optionState = options.getViewpointImportState())) {
				viewpointsEnabled = OptionState.isON(optionState);
				if (viewpointsEnabled) {
					// The list exists only while viewpoints are enabled, which is what
					// parseViewpoint relies on when it appends.
					viewpoints = new ArrayList();
				}
			}

			// tri strip & fan set
			nonIndexedType = options.getNonIndexedTypeState();

			// shader appearance
			shaderAppearance = options.getShaderAppearanceState();

			//vertex format
			vertexFormat = ParseUtil.byRefFormatSetBits
					(options.getVertexFormat());

		} // end options

		// parse Scene
		parseChildren((Element) nl.item(0)); // parse Scene Element
	}

	/**
	 * collectInlines
	 *
	 * @param scene
	 *            Element
	 */
	void collectInlines(Element scene) {
		// getElementsByTagName finds Inline elements at any depth, not only direct children of the
		// Scene.
		NodeList nl = scene.getElementsByTagName("Inline");

		String val = null;
		int num = 0;
		// A new list replaces the previous one on every parse, even when no Inline is found.
		inlineUses = new ArrayList();
		if ((nl != null) && ((num = nl.getLength()) > 0)) {
			// num/2+1 is only a starting capacity; trimToSize cuts the list to the USE names
			// actually found.
			inlineUses.ensureCapacity(num / 2 + 1);

			Element el = null;
			for (int i = 0; i < num; i++) {
				el = (Element) nl.item(i);
				// A USE value must be at least one character long to be recorded.
				if (((val = el.getAttribute("USE")) != null) && (val.length() > 0)) {
					inlineUses.add(val);
				}
			}
			inlineUses.trimToSize();
		}
	}

	/**
	 * parseChildren --------------- Parse Children of Scene
	 *
	 * @param scene
	 *            Element
	 */
	void parseChildren(Element scene) {

		// collect inlines at first
		collectInlines(scene);

		// Only direct children of the Scene are examined, so a Shape nested inside another element
		// such as a Transform is not collected by the loops below.
		NodeList nl = scene.getChildNodes();
		int cnt = 0;
		if ((nl == null) || ((cnt = nl.getLength()) <= 0)) {
			return;
		}

		// Viewpoints are read in a separate pass before nodesByDef and sharedContext exist, so
		// parseViewpoint uses neither.
		if (viewpointsEnabled) {
			String name = null;
			Element el = null;
			for (int i = 0; i < cnt; i++) {
				if (nl.item(i) instanceof Element) {
					el = (Element) nl.item(i);
					name = el.getTagName();
					if (name.equals("Viewpoint")) { // Viewpoint node
						parseViewpoint(el);
					}
				}
			}
		}

		// holds the named nodes of this import
		nodesByDef = new HashMap();
		// cache for shared members containing states of complex nodes (i.e. Appearance)
		sharedContext = new ImportCaches(j3dExtensions);

		// collect Appearances, Geometries or Shapes
		if (appearancesOnly) {
			// appearancesOnly is tested first, so it wins when both flags are set; multiGeometry
			// applies only to full shape imports.
			collectAppearances(nl, cnt);
		} else if (geometriesOnly) {
			collectGeometries(nl, cnt);
		} else {
			if (multiGeometry) {
				collectMultiGeometry(nl, cnt);
			} else {
				collectShapes(nl, cnt);
			}
		}

		// The caches are dropped once collection finishes, so DEF names of this document cannot be
		// USE'd by a later parse, while the collected results stay readable.
		sharedContext.clearAll();
		sharedContext = null;

		// Notification comes after the caches are cleared and before the load method returns;
		// child contexts have no listener.
		notifyImported();

	}

	/**
	 * collectAppearances
	 *
	 * @param nl
	 *            NodeList
	 * @param cnt
	 *            int
	 */
	private void collectAppearances(NodeList nl, int cnt) {
		String nodeName = null;
		NodeList nl1 = null;
		Element el = null;
		appearances = new ArrayList(cnt);

		Ext3dAppearanceBuilder appBuilder = null;

		for (int i = 0; i < cnt; i++) {
			nl1 = null;
			appBuilder = null;
			// geoReader stays null here, so appearances are built without any geometry
			// information.
			GeometryElementReader geoReader = null;
			if (nl.item(i) instanceof Element) {
				el = (Element) nl.item(i);
				nodeName = el.getTagName();
				if (nodeName.equals("Shape")) { // Primitive
					// getElementsByTagName looks at all descendants of the Shape, and the first
					// Appearance found is used.
					if (((nl1 = el.getElementsByTagName("Appearance")) != null)
							&& (nl1.getLength() > 0)) {
						if ((appBuilder = parseAppearance((Element) nl1.item(0), geoReader)) != null) {
							// Only multi-texture appearances are resolved, with null standing for
							// the missing geometry reader.
							if (appBuilder.hasMultiTexture()) {
								appBuilder.resolveAppearance(null);
							}
							appearances.add(appBuilder.getAppearance());
						}
					}
				} else if (nodeName.equals("Inline")) { // Inline
					if (isLoadEnabled(el)) {
						Object o = null;
						// A child context passes its parent and the parent's options on, so nested
						// Inlines merge into the same top-level context.
						if (childLoader) {
							o = loadInline(el, parentLoader, parentLoader.options, true,
									false, false, nodeName);
						} else {
							o = loadInline(el, this, options, true, false, false, nodeName);
						}

						Appearance[] addApps = null;
						// An Inline that yields no appearances returns null and adds nothing.
						if ((o != null) && (o instanceof Appearance[])) {
							addApps = (Appearance[]) o;
							for (Appearance app : addApps) {
								appearances.add(app);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * collectGeometries
	 *
	 * @param nl
	 *            NodeList
	 * @param cnt
	 *            int
	 */
	private void collectGeometries(NodeList nl, int cnt) {
		String nodeName = null;
		NodeList nl1 = null;
		Element el = null;
		geometries = new ArrayList(cnt);
		GeometryElementReader geoReader = null;

		for (int i = 0; i < cnt; i++) {
			nl1 = null;
			geoReader = null;
			if (nl.item(i) instanceof Element) {
				el = (Element) nl.item(i);
				nodeName = el.getTagName();
				if (nodeName.equals("Shape")) { // Primitive
					// All direct child nodes go to parseGeometry, which picks the first geometry
					// set or primitive among them.
					if (((nl1 = el.getChildNodes()) != null) && (nl1.getLength() > 0)) {
						if ((geoReader = parseGeometry(nl1)) != null) {
							// A reader that built several arrays contributes all of them in order.
							if (geoReader.multipleGeometries) {
								GeometryArray[] addGeos = geoReader.getGeometryArrays();
								for (GeometryArray addGeo : addGeos) {
									geometries.add(addGeo);
								}
							} else {
								GeometryArray addGeo = geoReader.getGeometryArray();
								geometries.add(addGeo);
							}

							// Readers cached under a DEF are kept for later USE; others are
							// cleared once their arrays are taken.
							if (!geoReader.cached) {
								geoReader.clear();
							}
						}

					}
				} else if (nodeName.equals("Inline")) { // Inline
					if (isLoadEnabled(el)) {
						Object o = null;
						if (childLoader) {
							o = loadInline(el, parentLoader, parentLoader.options, false,
									true, false, nodeName);
						} else {
							o = loadInline(el, this, options, false, true, false, nodeName);
						}

						GeometryArray[] addGeos = null;
						// An Inline's result is used only when it is a GeometryArray array; null
						// adds nothing.
						if ((o != null) && (o instanceof GeometryArray[])) {
							addGeos = (GeometryArray[]) o;
							for (GeometryArray addGeo : addGeos) {
								geometries.add(addGeo);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * collectMultiGeometry : adds the geometries of all following Shapes and Inlines to the first Shape
	 *
	 * @param nl
	 *            NodeList
	 * @param cnt
	 *            int
	 */
	final void collectMultiGeometry(NodeList nl, int cnt) {
		String nodeName = null;
		NodeList nl1 = null;
		Element el = null;
		// At most one Shape3D results, and every accepted geometry is added to it.
		shapes = new ArrayList(1);

		Shape3D shape = null;
		EquiType eqType = null;

		// j becomes the index after the first Shape or loaded Inline, where the second pass
		// starts.
		int j = 0;
		for (int i = 0; i < cnt; i++) {

			if (nl.item(i) instanceof Element) {
				el = (Element) nl.item(i);
				nodeName = el.getTagName();
				if (nodeName.equals("Shape")) { // Primitive
					if ((shape = parseShape(el)) != null) {
						GeometryArray ga = null;
						// The first geometry's EquiType becomes the reference; later arrays are
						// added only when their EquiType is the same object under ==.
						if ((ga = (GeometryArray) shape.getGeometry(0)) != null) {
							eqType = ParseUtil.getEquiType(ga);

						} else {
							throw new XImportException("XShapeImport multi geometry : first Shape has no geometry !");
						}

						shapes.add(shape);
						j = i + 1;
					} else {
						throw new XImportException("XShapeImport multi geometry : can't read first Shape !");
					}

					// The first pass stops at the first Shape; a Shape that fails to parse or
					// lacks geometry ends the import with an exception.
					break;
				} else if (nodeName.equals("Inline")) { // Inline
					if (isLoadEnabled(el)) {
						Object o = null;
						// parentLoader is non-null exactly when childLoader is true, since both
						// are set only by the private constructor, so this test matches the one in
						// the other collect methods.
						if (parentLoader != null) {
							o = loadInline(el, parentLoader, parentLoader.options, false,
									false, true, nodeName);
						} else {
							o = loadInline(el, this, options, false, false, true, nodeName);
						}

						Shape3D[] addShapes = null;
						if ((o != null) && (o instanceof Shape3D[])) {
							addShapes = (Shape3D[]) o;
							shape = addShapes[0];
							GeometryArray ga = null;
							if ((ga = (GeometryArray) shape.getGeometry(0)) != null) {
								eqType = ParseUtil.getEquiType(ga);

							} else {
								throw new XImportException("XShapeImport multi geometry : first inlined Shape has no geometry !");
							}

							shapes.add(shape);
							j = i + 1;
						} else {
							throw new XImportException("XShapeImport multi geometry : can't read first Shape from inline !");
						}

						// A disabled Inline does not end the first pass; the search goes on with
						// the next child.
						break;
					}
				}
			}
		}

		GeometryElementReader geoReader = null;
		// Second pass: only geometry is taken from the remaining Shapes and Inlines, their
		// appearances are not parsed, and arrays with a different EquiType are skipped.
		for (int i = j; i < cnt; i++) {
			nl1 = null;
			geoReader = null;
			if (nl.item(i) instanceof Element) {
				el = (Element) nl.item(i);
				nodeName = el.getTagName();
				if (nodeName.equals("Shape")) { // Primitive
					if (((nl1 = el.getChildNodes()) != null) && (nl1.getLength() > 0)) {
						if ((geoReader = parseGeometry(nl1)) != null) {
							if (geoReader.multipleGeometries) {
								GeometryArray[] ga = geoReader.getGeometryArrays();
								for (GeometryArray g : ga) {
									if (eqType == ParseUtil.getEquiType(g)) {
										shape.addGeometry(g);
									}
								}
							} else {
								GeometryArray ga = geoReader.getGeometryArray();
								if (eqType == ParseUtil.getEquiType(ga)) {
									shape.addGeometry(ga);
								}
							}

							if (!geoReader.cached) {
								geoReader.clear();
							}
						}

					}
				} else if (nodeName.equals("Inline") && isLoadEnabled(el)) { // Inline
					Object o = null;
					if (parentLoader != null) {
						o = loadInline(el, parentLoader, parentLoader.options, false,
								true, false, nodeName);
					} else {
						o = loadInline(el, this, options, false, true, false, nodeName);
					}

					GeometryArray[] addGeos = null;
					if ((o != null) && (o instanceof GeometryArray[])) {
						addGeos = (GeometryArray[]) o;
						for (GeometryArray ga : addGeos) {
							// Inline results are checked for null entries before their EquiType is
							// compared.
							if ((ga != null) && (eqType == ParseUtil.getEquiType(ga))) {
								shape.addGeometry(ga);
							}
						}
					}

				}
			}
		}
	}

	/**
	 * collectShapes
	 *
	 * @param nl
	 *            NodeList
	 * @param cnt
	 *            int
	 */
	private void collectShapes(NodeList nl, int cnt) {
		// Keeps document order: each Shape is added as parsed and each loaded Inline's shapes are
		// added at its position.
		String nodeName = null;
		Element el = null;
		shapes = new ArrayList(cnt);
		Shape3D shape = null;

		for (int i = 0; i < cnt; i++) {

			if (nl.item(i) instanceof Element) {
				el = (Element) nl.item(i);
				nodeName = el.getTagName();
				if (nodeName.equals("Shape")) { // Primitive
					// parseShape builds a Shape3D even when the element has no usable geometry or
					// appearance.
					if ((shape = parseShape(el)) != null) {
						shapes.add(shape);
					}
				} else if (nodeName.equals("Inline")) { // Inline
					if (isLoadEnabled(el)) {
						Object o = null;
						if (childLoader) {
							o = loadInline(el, parentLoader, parentLoader.options, false,
									false, false, nodeName);
						} else {
							o = loadInline(el, this, options, false, false, false, nodeName);
						}

						Shape3D[] addShapes = null;
						if ((o != null) && (o instanceof Shape3D[])) {
							addShapes = (Shape3D[]) o;
							for (Shape3D s : addShapes) {
								shapes.add(s);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * parseViewpoint
	 *
	 * @param viewpoint
	 *            Element
	 */
	final void parseViewpoint(Element viewpoint) {

		// check if USE
		String s = new String();
		// A USE'd Viewpoint refers to one already read and is skipped, so each DEF adds one
		// XViewpoint.
		if (((s = viewpoint.getAttribute("USE")) != null) && (s.length() > 0)) {
			return;
		}

		// DEF name for error messages
		String defStr = "";
		// The DEF name only appears in error messages.
		if (((defStr = viewpoint.getAttribute("DEF")) != null) && (defStr.length() > 0)) {
		} else {
			defStr = "";
		}

		// default values
		Point3d centerOfRotation = new Point3d(0.0d, 0.0d, 0.0d);
		// Defaults for missing attributes: rotation centre at the origin, no rotation about +Z,
		// eye at (0, 0, 10) and a field of view of PI/4.
		AxisAngle4d orientation = new AxisAngle4d(0.0d, 0.0d, 1.0d, 0.0d);
		Point3d position = new Point3d(0.0d, 0.0d, 10.0d);
		double fieldOfView = Math.PI / 4.0d; // 45 degrees

		String description = null;

		double v[] = null;
		if (((s = viewpoint.getAttribute("centerOfRotation")) != null)
				&& (s.length() > 0)) {
			// Each vector attribute must parse to exactly the right count, 3 for points and 4 for
			// the axis-angle; e.g. "0 1 0" for orientation throws.
			if (((v = valueParser.parseDoubleArray(s)) == null) || (v.length != 3)) {
				throw new XImportException("Viewpoint: Can't create centerOfRotation! DEF = " + defStr + " !");
			} else {
				centerOfRotation.set(v[0], v[1], v[2]);
			}
		}

		if (((s = viewpoint.getAttribute("orientation")) != null) && (s.length() > 0)) {
			if (((v = valueParser.parseDoubleArray(s)) == null) || (v.length != 4)) {
				throw new XImportException("Viewpoint: Can't create orientation! DEF = " + defStr + " !");
			} else {
				// The four values are taken as axis x, y, z followed by the angle, the order
				// AxisAngle4d.set expects.
				orientation.set(v[0], v[1], v[2], v[3]);
			}
		}

		if (((s = viewpoint.getAttribute("position")) != null) && (s.length() > 0)) {
			if (((v = valueParser.parseDoubleArray(s)) == null) || (v.length != 3)) {
				throw new XImportException("Viewpoint: Can't create position! DEF = " + defStr + " !");
			} else {
				position.set(v[0], v[1], v[2]);
			}
		}

		if (((s = viewpoint.getAttribute("fieldOfView")) != null) && (s.length() > 0)) {
			// Double.parseDouble throws NumberFormatException for non-numeric text; NaN and
			// infinite values are rejected with an XImportException.
			if (!(Double.isNaN(fieldOfView = Double.parseDouble(s))
					|| Double.isInfinite(fieldOfView))) {
			} else {
				throw new XImportException("Viewpoint: Can't create fieldOfView! DEF = " + defStr + " !");
			}
		}

		if (((s = viewpoint.getAttribute("description")) != null) && (s.length() > 0)) {
			description = s;
		}

		XViewpoint vp = new XViewpoint(centerOfRotation, orientation, position,
				fieldOfView, description);
		// viewpoints is non-null here because parseChildren calls this only when viewpointsEnabled
		// is true, and parseSource creates the list whenever it sets that flag.
		viewpoints.add(vp);
	}

	/**
	 * isLoadEnabled
	 *
	 * @param el
	 *            Element
	 * @return boolean
	 */
	static boolean isLoadEnabled(Element el) {
		// Inline LOADING
		boolean loadEnabled = true;
		// A missing or empty load attribute means enabled; otherwise Boolean's string constructor
		// gives true only for "true" in any letter case, so "TRUE" loads while "yes" or "1" does
		// not.
		String val = null;
		if (((val = el.getAttribute("load")) != null) && (val.length() > 0)) {
			loadEnabled = new Boolean(val);
		}

		return loadEnabled;
	}

	/**
	 * loadInline
	 *
	 * @param el
	 *            Element
	 * @param parent
	 *            ImportContext
	 * @param options
	 *            XImportOptions
	 * @param appearances
	 *            boolean
	 * @param geometries
	 *            boolean
	 * @param shapes
	 *            boolean
	 * @param inlineDEF
	 *            String
	 * @return Object : Appearance[] or GeometryArray[] or Shape3D[]
	 */
	private Object loadInline(Element el, ImportContext parent, XImportOptions options,
			boolean appearances, boolean geometries, boolean shapes,
			String inlineDEF) {

		String val = null;
		// An Inline without url yields null, and the callers add nothing.
		if ((val = el.getAttribute("url")) == null || (val.length() <= 0)) {
			return null;
		}

		// Relative entries resolve against this document's directory because inline is true;
		// inlineDEF is used only in error messages.
		ArrayList urls = resolveUrls(val, "Inline Shape ", inlineDEF, true);

		// The child gets the given parent and options, and the shapes flag becomes its
		// multiGeometry setting.
		ImportContext inlineContext = new ImportContext(parent, options, shapes);

		boolean loadSuccess = false;

		Shape3D[] shps = null;
		GeometryArray[] geos = null;
		Appearance[] apps = null;

		// The alternatives are tried in order; an XImportException from one is dropped so the next
		// can be tried, and the first success ends the loop.
		for (Iterator it = urls.iterator(); it.hasNext();) {
			URL rUrl = (URL) it.next();
			try {
				inlineContext.loadUrl(rUrl, appearances, geometries);
				if (appearances) {
					apps = inlineContext.getAppearances();
				} else if (geometries) {
					geos = inlineContext.getGeometries();
				} else {
					shps = inlineContext.getShapes();
				}
				loadSuccess = true;
				break;
			} catch (XImportException ex0) {
			}
		}

		// Only when every URL failed is an error raised, naming the url attribute and inlineDEF.
		if (!loadSuccess) {
			String errStr = new StringBuilder("Inline: Can't be imported !  Url = '").append(val).append("'").toString();
			if ((inlineDEF != null) && (inlineDEF.length() > 0)) {
				errStr = new StringBuilder(errStr).append(" DEF = ").append(inlineDEF)
						.append(" !").toString();
			}
			throw new XImportException(errStr);
		}

		Map m = null;
		// Named nodes and viewpoints of the inlined document are merged into the parent; equal
		// keys replace the parent's entries.
		if (((m = inlineContext.nodesByDef) != null) && (!m.isEmpty())) {
			parent.nodesByDef.putAll(m);
		}

		ArrayList vps = null;
		if (((vps = inlineContext.viewpoints) != null) && (!vps.isEmpty())) {
			parent.viewpoints.addAll(vps);
		}

		// The child is closed once its results are taken; the arrays its getters returned are
		// unaffected.
		inlineContext.close();
		inlineContext = null;

		// Only the result type chosen by the flags is returned; the other two stay null.
		if (appearances) {
			return apps;
		} else if (geometries) {
			return geos;
		} else {
			return shps;
		}
	}

	// **********************************************************************************************
	// parseShape -------------- Shape nodes (Primitve focus)
	// ************************************************************************************************

	/**
	 * parseShape
	 *
	 * @param shape
	 *            Element
	 * @return Shape3D
	 */
	final Shape3D parseShape(Element shape) {

		NodeList nl = shape.getChildNodes();
		int cnt = 0;
		if (nl != null) {
			cnt = nl.getLength();
		}

		ElementNode elmNode = null;
		// Metadata is read only with the J3D extensions on, from the first MetadataSet child.
		if (j3dExtensions && (cnt > 0)) {
			elmNode = findMetadataSet(nl);
		}

		boolean orientationShape = false;
		AttributeValue attVal = null;
		if (elmNode != null) {
			// Shape3DType "OrientedShape3D" selects OrientedShape3D; any other value, or no
			// metadata, gives a plain Shape3D.
			if (((attVal = elmNode.getAttribute("Shape3DType")) != null)
					&& (attVal.getString().equals("OrientedShape3D"))) {
				orientationShape = true;
			} else {
				orientationShape = false;
			}
		} else {
			orientationShape = false;
		}

		Shape3D s3d = null;
		if (orientationShape) {
			s3d = new OrientedShape3D();
		} else {
			s3d = new Shape3D();
		}

		if (elmNode != null) {

			// Name, capability bits, user data, bounds and the collidable and pickable flags are
			// applied from the metadata first.
			applyNodeMetadata(s3d, elmNode);

			if ((attVal = elmNode.getAttribute("AppearanceOverrideEnable")) != null) {
				s3d.setAppearanceOverrideEnable(attVal.getBoolean());
			}

			if ((attVal = elmNode.getAttribute("CollisionBounds")) != null) {
				s3d.setCollisionBounds(attVal.getBounds());
			}

			if (orientationShape) {
				OrientedShape3D os3d = (OrientedShape3D) s3d;

				// Only the three OrientedShape3D mode names are accepted; any other AlignmentMode
				// text throws.
				if ((attVal = elmNode.getAttribute("AlignmentMode")) != null) {
					String str = attVal.getString();
					if (str.equals("ROTATE_ABOUT_POINT")) {
						os3d.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_POINT);
					} else if (str.equals("ROTATE_NONE")) {
						os3d.setAlignmentMode(OrientedShape3D.ROTATE_NONE);
					} else if (str.equals("ROTATE_ABOUT_AXIS")) {
						os3d.setAlignmentMode(OrientedShape3D.ROTATE_ABOUT_AXIS);
					} else {
						throw new XImportException("XShapeImport OrientedShape3D AlignmentMode not allowed !");
					}
				}

				if ((attVal = elmNode.getAttribute("AlignmentAxis")) != null) {
					float[] fa = null;
					// AlignmentAxis and RotationPoint must be float arrays of length 3.
					if (((fa = (float[]) attVal.getValue()) == null) || (fa.length != 3)) {
						throw new XImportException("XShapeImport OrientedShape3D AlignmentAxis can't be read !");
					}
					os3d.setAlignmentAxis(fa[0], fa[1], fa[2]);
				}

				if ((attVal = elmNode.getAttribute("RotationPoint")) != null) {
					float[] fa = null;
					if (((fa = (float[]) attVal.getValue()) == null) || (fa.length != 3)) {
						throw new XImportException("XShapeImport OrientedShape3D RotationPoint can't be read !");
					}
					os3d.setRotationPoint(fa[0], fa[1], fa[2]);
				}

				if ((attVal = elmNode.getAttribute("ConstantScaleEnable")) != null) {
					os3d.setConstantScaleEnable(attVal.getBoolean());
				}

				if ((attVal = elmNode.getAttribute("Scale")) != null) {
					os3d.setScale(attVal.getFloat());
				}
			}

		}

		String defStr = shape.getAttribute("DEF");
		String ns3d = new String();
		// A name from the metadata wins over the DEF; with neither, getName stays null and the
		// shape is not registered in nodesByDef.
		if (((ns3d = s3d.getName()) != null)) {
		} else if ((defStr.length() > 0)) {
			ns3d = defStr;
			s3d.setName(ns3d);
		}

		if (ns3d != null) {
			nodesByDef.put(ns3d, s3d);
		}

		if (cnt > 0) {

			// geometry
			GeometryElementReader geoReader = parseGeometry(nl);
			// Geometry is parsed before the appearance because the appearance builder receives the
			// reader; solid stays true when there is no geometry.
			boolean solid = true;
			if (geoReader != null) {
				solid = geoReader.isSolid();
			}

			//appearance
			Ext3dAppearanceBuilder appBuilder = null;
			Appearance app = null;
			Element el = null;
			// Only the first direct Appearance child is used.
			for (int j = 0; j < cnt; j++) {
				if ((nl.item(j) instanceof Element)
						&& ((el = (Element) nl.item(j)).getTagName()).equals("Appearance")) {
					appBuilder = null;
					if ((appBuilder = parseAppearance(el, geoReader)) != null) {
						app = appBuilder.getAppearance();
					}

					break;
				}
			}

			if (app != null) {
				Appearance resolvedApp = null;
				// resolveAppearance may replace the built appearance, while a null result keeps
				// the original.
				if ((resolvedApp = appBuilder.resolveAppearance(geoReader)) != null) {
					app = resolvedApp;
				}
				s3d.setAppearance(app);
			} else if (!solid) { //create an Appearance with PolygonAttributes
				// A non-solid geometry without an Appearance still gets one, built from the
				// geometry reader alone with no nodes, metadata or caches.
				appBuilder = new Ext3dAppearanceBuilder(this, null, null, geoReader, null, null);
				s3d.setAppearance(appBuilder.getAppearance());
			}

			if (geoReader != null) {

				if (geoReader.multipleGeometries) {
					GeometryArray[] gas = geoReader.getGeometryArrays();
					int geoCnt = gas.length;
					// With several arrays the first becomes geometry 0 and the rest are appended
					// in order.
					s3d.setGeometry(gas[0]);

					for (int gi = 1; gi < geoCnt; gi++) {
						s3d.addGeometry(gas[gi]);
					}
				} else {
					s3d.setGeometry(geoReader.getGeometryArray());
				}

				// Non-cached readers are cleared once the Shape3D holds their arrays.
				if (!geoReader.cached) {
					geoReader.clear();
				}
			}

		}

		return s3d;
	}

	// **********************************************************************************************
	// Appearance methods
	// **********************************************************************************************

	/**
	 * parseAppearance
	 *
	 * @param appEl
	 *            Element
	 * @param geomReader
	 *            GeometryElementReader
	 * @return Ext3dAppearanceBuilder
	 */
	private Ext3dAppearanceBuilder parseAppearance(Element appEl, GeometryElementReader geomReader) {

		String val = null;

		// check USE
		if (((val = appEl.getAttribute("USE")) != null) && (val.length() > 0)) {
			// A USE returns the builder cached for that DEF by an earlier Appearance; an unknown
			// name throws.
			Ext3dAppearanceBuilder appReader = (Ext3dAppearanceBuilder) sharedContext.appearanceBuilderCache.get(val);
			if (appReader != null) {
				return appReader;
			} else {
				throw new XImportException("Shared Appearance not found: USE = " + val + " !");
			}
		}

		// childElementMap gives the child elements for lookup; its MetadataSet entry supplies the
		// extension metadata when enabled.
		HashMap nodeMap = ParseUtil.childElementMap(appEl);

		ElementNode elmNode = null;
		Element elm = null;
		if (j3dExtensions && (nodeMap != null) && (nodeMap.size() > 0)) {
			//Metadata
			if ((elm = (Element) nodeMap.get("MetadataSet")) != null) {
				elmNode = parseMetadataSet(elm, "MetadataSet");
			}
		}

		// The builder gets the caches and nodesByDef, so nested DEF/USE parts of the appearance
		// are shared and registered.
		Ext3dAppearanceBuilder appReader = new Ext3dAppearanceBuilder(this, nodeMap, elmNode, geomReader, sharedContext, nodesByDef);
		Appearance app = appReader.getAppearance();

		if (elmNode != null) {
			// Metadata adds name, capability bits, user data and the DuplicateOnCloneTree flag to
			// the appearance.
			setupNodeComponent(app, elmNode);
		}

		//Name & DEF
		String defStr = appEl.getAttribute("DEF");
		String na = new String();
		// Naming follows parseShape: the metadata name first, then the DEF.
		if (((na = app.getName()) != null)) {
		} else if ((defStr != null) && defStr.length() > 0) {
			na = defStr;
			app.setName(na);
		}

		if (na != null) {
			nodesByDef.put(na, app);
		}

		if ((defStr != null) && (defStr.length() > 0)) {
			// The builder is cached under the DEF even when the metadata supplied another name,
			// because USE refers to the DEF.
			sharedContext.appearanceBuilderCache.put(defStr, appReader);
		}

		return appReader;
	}

	// **********************************************************************************************
	// Geometry Methods
	// **********************************************************************************************

	/**
	 * parseGeometry ------------------- check for USE & Geometry node ; parse geometry Metadata
	 *
	 * @param nl
	 *            NodeList
	 * @return GeometryElementReader
	 */
	private GeometryElementReader parseGeometry(NodeList nl) {
		if ((nl == null) || (nl.getLength() <= 0)) {
			return null;
		}

		// find first Geometry
		Element el = null;
		String nodeName = null;
		boolean noGeom = true;
		boolean primitive = false;
		// A geometry set is the first child element whose tag contains "Set" after its first
		// character and doesn't start with "Meta": "IndexedFaceSet" matches, "MetadataSet" does
		// not.
		for (int i = 0; i < nl.getLength(); i++) {
			if ((nl.item(i) instanceof Element)
					&& ((nodeName = (el = (Element) nl.item(i)).getTagName()).indexOf("Set") > 0)
					&& (!nodeName.startsWith("Meta"))) {
				noGeom = false;
				break;
			}
		}

		// check for primitives
		if (noGeom) {
			// Without a set, the first Box, Sphere, Cylinder or Cone child is taken as a
			// primitive.
			for (int i = 0; i < nl.getLength(); i++) {
				if ((nl.item(i) instanceof Element)
						&& (((nodeName = (el = (Element) nl.item(i)).getTagName()).equals("Box"))
								|| nodeName.equals("Sphere")
								|| nodeName.equals("Cylinder")
								|| nodeName.equals("Cone"))) {
					primitive = true;
					noGeom = false;
					break;
				}
			}
		}

		if (noGeom) {
			return null;
		}

		GeometryElementReader geoReader = null;

		// check for USE
		String val = null;
		// A USE returns the reader cached for that DEF, already created, and skips everything
		// below; an unknown name throws.
		if (((val = el.getAttribute("USE")) != null) && (val.length() > 0)) {
			if ((geoReader = (GeometryElementReader) sharedContext.geometryReaderCache.get(val)) != null) {
				return geoReader;
			} else {
				throw new XImportException("Shared Geometry not found: USE = " + val + " !");
			}
		}

		HashMap nodeMap = ParseUtil.childElementMap(el);

		// A set needs a Coordinate or CoordinateDouble child, and an Indexed set a coordIndex or
		// index attribute of at least two characters; otherwise null is returned and nothing is
		// created.
		if (!primitive) {
			if ((nodeMap == null) || nodeMap.isEmpty()) {
				return null;
			} else if ((nodeMap.get("Coordinate") == null)
					&& (nodeMap.get("CoordinateDouble") == null)) {
				return null;
			} else if ((nodeName.indexOf("Indexed") >= 0) && // indexed test
					(((val = el.getAttribute("coordIndex")) == null) || (val.length() < 2))
					&& (((val = el.getAttribute("index")) == null) || (val.length() < 2))) {
				return null;
			}
		}

		String elName = "MetadataSet";
		ElementNode elmNode = null;
		if (j3dExtensions && (nodeMap != null)) {
			// parseMetadataSet returns null when nodeMap holds no MetadataSet.
			elmNode = parseMetadataSet((Element) nodeMap.get(elName), elName);
		}

		// Local copies, so one geometry's metadata does not change the settings for the next one.
		int vertexFormat = this.vertexFormat;
		boolean useNonIndexedType = OptionState.isON(nonIndexedType);
		AttributeValue at = null;

		if (elmNode != null) {
			// FileImport Options winn over file Metadata
			if ((vertexFormat == Integer.MIN_VALUE)
					&& (((at = elmNode.getAttribute("VertexFormat")) != null))) {
				// Example: with no vertex format in the options the field is Integer.MIN_VALUE, so
				// the geometry's VertexFormat strings decide the bits.
				vertexFormat = ParseUtil.byRefFormatBits((String[]) at.getValue());
			}
			if (OptionState.isIGNORE(nonIndexedType)
					&& ((at = elmNode.getAttribute("NonIndexedType")) != null)) {
				useNonIndexedType = at.getBoolean();
			}

		}

		// A value still negative here, such as the unset Integer.MIN_VALUE, becomes 0 before it
		// reaches the readers.
		vertexFormat = (vertexFormat >= 0) ? vertexFormat : 0;

		//GeometrySets nodeName = el.getTagName() -----------------------------------------------
		if (primitive) {
			// Each recognised tag maps to one reader, and the indexed sets also get the
			// non-indexed flag; a tag that passed the "Set" test but is not listed leaves
			// geoReader null, so null is returned.
			if (nodeName.equals("Box")) { //PRIMITIVES
				geoReader = new BoxGeometry(el, nodeMap, elmNode, vertexFormat);
			} else if (nodeName.equals("Cone")) {
				geoReader = new ConeGeometry(el, nodeMap, elmNode, vertexFormat);
			} else if (nodeName.equals("Cylinder")) {
				geoReader = new CylinderGeometry(el, nodeMap, elmNode, vertexFormat);
			} else if (nodeName.equals("Sphere")) {
				geoReader = new SphereReader(el, nodeMap, elmNode, vertexFormat);
			}
		} else if (nodeName.equals("IndexedFaceSet")) { // GEOMETRY SETS

			geoReader = new IndexedFaceSetLoader(el, nodeMap, elmNode, vertexFormat, useNonIndexedType);

		} else if (nodeName.equals("TriangleSet")) {

			geoReader = new TriangleArrayReader(el, nodeMap, elmNode, vertexFormat);

		} else if (nodeName.equals("IndexedTriangleSet")) {

			geoReader = new IndexedTriangleSet(el, nodeMap, elmNode, vertexFormat, useNonIndexedType);

		} else if (nodeName.equals("TriangleStripSet")) {

			geoReader = new TriangleStripReader(el, nodeMap, elmNode, vertexFormat);

		} else if (nodeName.equals("IndexedTriangleStripSet")) {

			geoReader = new IndexedTriangleStripSet(el, nodeMap, elmNode, vertexFormat, useNonIndexedType);

		} else if (nodeName.equals("QuadSet")) {

			geoReader = new QuadSet(el, nodeMap, elmNode, vertexFormat);

		} else if (nodeName.equals("IndexedQuadSet")) {

			geoReader = new IndexedQuadSetLoader(el, nodeMap, elmNode, vertexFormat, useNonIndexedType);

		} else if (nodeName.equals("TriangleFanSet")) {

			geoReader = new TriangleFanReader(el, nodeMap, elmNode, vertexFormat);

		} else if (nodeName.equals("IndexedTriangleFanSet")) {

			geoReader = new IndexedTriangleFanSetLoader(el, nodeMap, elmNode, vertexFormat, useNonIndexedType);

		} else if (nodeName.equals("LineSet")) {

			geoReader = new LineSet(el, nodeMap, elmNode, vertexFormat);

		} else if (nodeName.equals("IndexedLineSet")) {

			geoReader = new IndexedLineSetLoader(el, nodeMap, elmNode, vertexFormat, useNonIndexedType);

		} else if (nodeName.equals("PointSet")) {

			// PointSet becomes an indexed point reader only when the metadata GeometryType is
			// "IndexedPointArray"; otherwise the plain PointSet reader is used.
			if ((elmNode != null) && ((at = elmNode.getAttribute("GeometryType")) != null)) {
				if (at.getString().equals("IndexedPointArray")) {
					geoReader = new IndexedPointSetLoader(el, nodeMap, elmNode, vertexFormat);
				}
			}
			if (geoReader == null) {
				geoReader = new PointSet(el, nodeMap, elmNode, vertexFormat);
			}
		}

		if (geoReader != null) {
			// Context and caches are handed over before create builds the arrays.
			geoReader.setContext(this);
			geoReader.setSharedDefinitions(sharedContext);
			geoReader.create();
			// A reader that produced no arrays is discarded before it could be cached.
			if (geoReader.multipleGeometries) {
				GeometryArray[] gas = geoReader.getGeometryArrays();
				if ((gas == null) || (gas.length <= 0)) {
					return null;
				}
			} else {
				GeometryArray ga = geoReader.getGeometryArray();
				if (ga == null) {
					return null;
				}
			}

			// set Name & DEF
			String na = null;
			String defStr = null;
			// Only DEF'd readers are marked and cached for USE. Callers clear readers that
			// aren't cached, so this flag must be set before the reader is returned.
			if (((defStr = el.getAttribute("DEF")) != null) && (defStr.length() > 0)) {
				geoReader.cached = true;
				sharedContext.geometryReaderCache.put(defStr, geoReader);
			}

			if (geoReader.multipleGeometries) {
				GeometryArray[] gas = geoReader.getGeometryArrays();

				if (elmNode != null) {
					// Metadata is applied to every array of a multi-array reader.
					for (GeometryArray ga : gas) {
						setupNodeComponent(ga, elmNode);
					}
				}

				// The base name comes from the first array's metadata name, else from the DEF.
				if (((na = gas[0].getName()) != null)) {
				} else if ((defStr != null) && defStr.length() > 0) {
					na = defStr;
				}

				if (na != null) {
					// Several arrays get the base name plus "_" and the reader's attribute name
					// for each, e.g. DEF "Mesh" with names {"a", "b"} yields "Mesh_a" and
					// "Mesh_b", each registered in nodesByDef; the name list must match the
					// geometry count.
					if (gas.length > 1) {
						if ((geoReader.attributeNames == null) || (geoReader.attributeNames.length != geoReader.geometries.length)) {
							throw new XImportException("GeometrySet.getMultiNameExts() multiNameExts == null || multiNameExts.length != geoms.length");
						} else { // apply
							String[] exts = geoReader.attributeNames;
							for (int i = 0; i < gas.length; i++) {
								gas[i].setName(new StringBuilder(na).append("_").append(exts[i]).toString());
								nodesByDef.put(gas[i].getName(), gas[i]); // populate nodesByDef
							}
						}
					} else { // 1 geom
						gas[0].setName(na);
					}
				}

			} else { // single geometry

				GeometryArray ga = geoReader.getGeometryArray();

				if (elmNode != null) {
					setupNodeComponent(ga, elmNode);
				}

				// A single array keeps its metadata name, else takes the DEF, and is registered
				// under it.
				if (((na = ga.getName()) != null)) {
				} else if ((defStr != null) && defStr.length() > 0) {
					ga.setName(na = defStr);
				}

				if (na != null) {
					nodesByDef.put(na, ga);
				}
			}

		}

		return geoReader;
	}

	// **********************************************************************************************
	// j3d extensions Nodes parse methods (MetadataSet,SceneGraphObject, etc.)
	// **********************************************************************************************

	static void applySceneGraphMetadata(SceneGraphObject from,
			ElementNode elmNode) {

		// Shared by applyNodeMetadata and setupNodeComponent for the properties every
		// SceneGraphObject has.
		AttributeValue at = null;
		if ((at = elmNode.getAttribute("Name")) != null) {
			from.setName(at.getString());
		}

		// -1 marks a missing bit set; capabilities are applied only when CapBits or FrqBits is
		// present, and both are parsed as decimal long text.
		long cap = -1;
		long frq = -1;
		// CapabilityBits
		if ((at = elmNode.getAttribute("CapBits")) != null) {
			cap = Long.parseLong(at.getString());
		}

		if ((at = elmNode.getAttribute("FrqBits")) != null) {
			frq = Long.parseLong(at.getString());
		}

		if ((cap >= 0) || (frq >= 0)) {
			CapabilityBits.applyCapabilities(from, cap, frq);
		}

		// UserData
		ElementNode udNode = null;
		// A UserData child becomes the object's user data as its XMetadataSet.
		if ((udNode = elmNode.getChild("UserData")) != null) {
			from.setUserData(udNode.getMetadataSet());
		}

	}

	/**
	 * Adds the Node-only properties on top of the common SceneGraphObject metadata.
	 */
	final void applyNodeMetadata(Node node, ElementNode elmNode) {

		applySceneGraphMetadata(node, elmNode);

		AttributeValue at = null;

		// A Bounds attribute that yields no Bounds throws instead of being ignored.
		if ((at = elmNode.getAttribute("Bounds")) != null) {
			Bounds b = at.getBounds();
			if (b != null) {
				node.setBounds(b);
			} else {
				throw new XImportException("XShapeImporter NodeMetadataProps : Bounds missing !");
			}
		}

		// BoundsAutoCompute
		if ((at = elmNode.getAttribute("BoundsAutoCompute")) != null) {
			node.setBoundsAutoCompute(at.getBoolean());
		}

		// Collidable
		if ((at = elmNode.getAttribute("Collidable")) != null) {
			node.setCollidable(at.getBoolean());
		}

		// Pickable
		if ((at = elmNode.getAttribute("Pickable")) != null) {
			node.setPickable(at.getBoolean());
		}

	}

	/**
	 * Adds the NodeComponent-only DuplicateOnCloneTree flag on top of the common metadata.
	 */
	final void setupNodeComponent(NodeComponent nodeComp, ElementNode elmNode) {

		applySceneGraphMetadata(nodeComp, elmNode);
		AttributeValue at = null;

		if ((at = elmNode.getAttribute("DuplicateOnCloneTree")) != null) {
			nodeComp.setDuplicateOnCloneTree(at.getBoolean());
		}

	}

	final ElementNode findMetadataSet(NodeList nl) {

		// Returns the parsed first direct MetadataSet child, or null when there is none.
		if ((nl == null) || (nl.getLength() <= 0)) {
			return null;
		}

		Element metaEl = null;
		String tag = null;
		int num = nl.getLength();
		for (int i = 0; i < num; i++) {
			if ((nl.item(i) instanceof Element)
					&& (((tag = (metaEl = (Element) nl.item(i)).getTagName())).equals("MetadataSet"))) {
				return parseMetadataSet(metaEl, tag);
			}
		}

		return null;
	}

	private ElementNode parseMetadataSet(Element metaEl, String tagName) {

		// Only MetadataSet elements are handled; null or any other tag gives null.
		if ((metaEl != null) && (tagName.equals("MetadataSet"))) {
		} else {
			return null;
		}

		// check if SceneGraphObject
		String str = null;
		// A set named "SceneGraphObject" carries the Java 3D properties and is parsed directly.
		if (((str = metaEl.getAttribute("name")) != null) && (str.equals("SceneGraphObject"))) {
			return parseSceneMetadataSet(metaEl);
		}

		// check if has USE
		str = metaEl.getAttribute("USE");
		ElementNode elmNode = null;
		// A USE that is not in the cache does not throw here; the search continues with the nested
		// sets.
		if ((str != null) && (str.length() > 0)) {
			elmNode = (ElementNode) sharedContext.metadataSetCache.get(str);
			if (elmNode != null) {
				elmNode.markComplete();
				return elmNode;
			}
		}

		// element node for multi MetadataSets

		NodeList metaList = metaEl.getElementsByTagName("MetadataSet");
		int num = 0;

		// Nested MetadataSets at any depth are scanned in document order; the first one named
		// "SceneGraphObject" or with a resolvable USE is returned, otherwise null.
		if ((metaList != null) && ((num = metaList.getLength()) > 0)) {

			for (int i = 0; i < num; i++) {
				if (((str = ((Element) metaList.item(i)).getAttribute("name")) != null)
						&& (str.equals("SceneGraphObject"))) {
					return parseSceneMetadataSet((Element) metaList.item(i)); // first use SceneGraphObject data
				}

				// use first set with USE
				if (((str = ((Element) metaList.item(i)).getAttribute("USE")) != null)
						&& (str.length() > 0)) {
					elmNode = (ElementNode) sharedContext.metadataSetCache.get(str);
					if (elmNode != null) {
						elmNode.markComplete();
						return elmNode;
					}
				}
			}
		} else {
			return null;
		}

		return null;
	}

	private ElementNode parseSceneMetadataSet(Element metaEl) {

		// check if has USE
		String str = new String();
		// Unlike parseMetadataSet, an unknown USE throws here; a found node is marked complete
		// before reuse.
		if (((str = metaEl.getAttribute("USE")) != null) && (str.length() > 0)) {
			ElementNode elmNode = (ElementNode) sharedContext.metadataSetCache.get(str);
			if (elmNode != null) {
				elmNode.markComplete();
				return elmNode;
			} else { //not found
				throw new XImportException("Shared MetadataSet not found ! USE = " + str);
			}
		}

		// DEF
		String defName = new String();
		// defName is null when the DEF attribute is missing or empty.
		if (((defName = metaEl.getAttribute("DEF")) != null) && (defName.length() > 0)) {
		} else {
			defName = null;
		}

		Element nodeEl = null;

		// name
		ElementNode elmNode = null;
		// A set without a name yields null even when it has a DEF, and nothing is cached for it.
		if (((str = metaEl.getAttribute("name")) != null) && (str.length() > 0)) {
			elmNode = new ElementNode(defName, str);

			if (defName != null) {
				// The node is cached under its DEF before its children are parsed.
				sharedContext.metadataSetCache.put(defName, elmNode);
			}

			// Only the top UserData set is passed with ud = true, which keeps it out of the
			// floatBufferAndUserDataSetCache. Nested sets are cached.
			if (str.equals("UserData")) {

				XMetadataSet userData = parseUserDataSet(metaEl, true);
				elmNode.setMetadataSet(userData);

			} else { // rest of children
				// Nested MetadataSets become child nodes and other Metadata* elements become
				// values; any other tag is skipped.
				NodeList nl = metaEl.getChildNodes();

				String nodeName = null;
				int len = 0;
				AttributeValue attVal = null;
				if ((nl != null) && ((len = nl.getLength()) > 0)) {

					for (int i = 0; i < len; i++) {
						if (nl.item(i) instanceof Element) {
							nodeEl = (Element) nl.item(i);
							nodeName = nodeEl.getTagName();
							if (nodeName.equals("MetadataSet")) {
								ElementNode child = parseSceneMetadataSet(nodeEl);
								if (child != null) {
									elmNode.addChild(child);
								}
							} else if (nodeName.startsWith("Metadata")) {
								if ((attVal = parseMetadataValue(nodeEl, nodeName)) != null) {
									elmNode.addValue(attVal);
								}
							}
						}
					}
				}
			}

			return elmNode;
		}

		return null;
	}

	private AttributeValue parseMetadataValue(Element nodeEl, String nodeName) {

		// check USE
		String str = new String();
		// A USE returns the value cached for that DEF, marked complete; an unknown name throws.
		if (((str = nodeEl.getAttribute("USE")) != null) && (str.length() > 0)) {
			AttributeValue attVal = (AttributeValue) sharedContext.doubleBufferAndMetadataValueCache.get(str);
			if (attVal != null) {
				attVal.markComplete();
				return attVal;
			} else {
				throw new XImportException("Shared " + nodeName + " not found ! USE = " + str);
			}
		}

		// DEF
		String defName = new String();
		if (((defName = nodeEl.getAttribute("DEF")) != null) && (defName.length() > 0)) {
		} else {
			defName = null;
		}

		// name & value
		AttributeValue attVal = null;
		// Name and value are both required; a missing name or an empty value returns null with
		// nothing cached.
		if (((str = nodeEl.getAttribute("name")) != null) && (str.length() > 0)) {

			String value = null;
			if (((value = nodeEl.getAttribute("value")) != null)
					&& (value.length() > 0)) {
			} else {
				return null;
			}

			// Values are parsed by tag: quoted strings, floats, ints or doubles; an empty or
			// unreadable list throws with the name and raw value.
			if (nodeName.equals("MetadataString")) { // string
				ArrayList qList = valueParser.parseQuotedStrings(value, true);
				int vals = 0;
				if ((qList != null) && ((vals = qList.size()) > 0)) {
					String valStr[] = new String[vals];
					for (int i = 0; i < vals; i++) {
						valStr[i] = (String) qList.get(i);
					}
					attVal = new AttributeValue(defName, str, valStr);
				} else {
					throw new XImportException("MetadataString can not be read ! \nname = " + str + ", value = " + value + " !");
				}

			} else if (nodeName.equals("MetadataFloat")) { // float

				float[] fa = null;
				if (((fa = valueParser.parseFloatArray(value)) != null)
						&& (fa.length > 0)) {
					attVal = new AttributeValue(defName, str, fa);
				} else {
					throw new XImportException("MetadataFloat can not be read ! \nname = " + str + ", value = " + value + " !");
				}

			} else if (nodeName.equals("MetadataInteger")) { // int

				int[] ia = null;
				if (((ia = valueParser.parseIntArray(value)) != null)
						&& (ia.length > 0)) {
					attVal = new AttributeValue(defName, str, ia);
				} else {
					throw new XImportException("MetadataInteger can not be read ! \nname = " + str + ", value = " + value + " !");
				}

			} else if (nodeName.equals("MetadataDouble")) { // double

				double[] da = null;
				if (((da = valueParser.parseDoubleArray(value)) != null)
						&& (da.length > 0)) {
					attVal = new AttributeValue(defName, str, da);
				} else {
					throw new XImportException("MetadataDouble can not be read ! \nname = " + str + ", value = " + value + " !");
				}

			} else { //not supported node name
				// Any other Metadata* tag throws, naming the tag.
				throw new XImportException("Not supported metadata tag name = " + nodeName + " !");
			}

			// DEF'd metadata values are cached in the map that USE looks up above.
			if (defName != null) {
				sharedContext.doubleBufferAndMetadataValueCache.put(defName, attVal);
			}

		}

		return attVal;
	}

	private XMetadataSet parseUserDataSet(Element uData, boolean ud) {

		// check if has USE
		String str = new String();
		// A USE returns the cached XMetadataSet marked as shared; an unknown name throws.
		if (((str = uData.getAttribute("USE")) != null) && (str.length() > 0)) {
			XMetadataSet set = (XMetadataSet) sharedContext.floatBufferAndUserDataSetCache.get(str);
			if (set != null) {
				set.markShared();
				return set;
			} else {
				throw new XImportException("Shared UserData MetadataSet not found ! USE = " + str);
			}
		}

		// DEF
		String defName = new String();
		if (((defName = uData.getAttribute("DEF")) != null) && (defName.length() > 0)) {
		} else {
			defName = null;
		}

		// name
		String setName = new String();
		// getAttribute returns an empty string for a missing name, so sets may be nameless.
		setName = uData.getAttribute("name");
		XMetadataSet set = new XMetadataSet(defName, setName);
		if ((defName != null) && !ud) {
			sharedContext.floatBufferAndUserDataSetCache.put(defName, set);
		}

		NodeList nl = uData.getChildNodes();
		Element nodeEl = null;
		String nodeName = null;
		int len = 0;
		XMetadataSet subSet = null;
		XMetadataValue uValue = null;
		if ((nl != null) && ((len = nl.getLength()) > 0)) {

			// Child sets recurse with ud false and are therefore cached under their DEF; Metadata*
			// children become values.
			for (int i = 0; i < len; i++) {
				if (nl.item(i) instanceof Element) {
					nodeEl = (Element) nl.item(i);
					nodeName = nodeEl.getTagName();
					if (nodeName.equals("MetadataSet")) {
						if ((subSet = parseUserDataSet(nodeEl, false)) != null) {
							set.addSet(subSet);
						}
					} else if (nodeName.startsWith("Metadata")) {
						if ((uValue = parseUserDataValue(nodeEl, nodeName)) != null) {
							set.addValue(uValue);
						}
					}
				}
			}
		}

		return set;
	}

	private XMetadataValue parseUserDataValue(Element nodeEl, String nodeName) {

		// check USE
		String str = new String();
		if (((str = nodeEl.getAttribute("USE")) != null) && (str.length() > 0)) {
			// DEF'd user-data values are stored in the same map this USE lookup reads.
			XMetadataValue uValue = (XMetadataValue) sharedContext.doubleArrayAndUserDataValueCache.get(str);
			// A reused value is marked shared before it is returned.
			if (uValue != null) {
				uValue.markShared();
				return uValue;
			} else {
				throw new XImportException("Shared UserData " + nodeName + " not found ! USE = " + str);
			}
		}

		// check DEF
		String defName = new String();
		if (((defName = nodeEl.getAttribute("DEF")) != null) && (defName.length() > 0)) {
		} else {
			defName = null;
		}

		String name = new String();
		// Name and value must both be non-empty, else null is returned and nothing is cached.
		if (((name = nodeEl.getAttribute("name")) != null) && (name.length() > 0)) {
		} else {
			return null;
		}

		String value = new String();
		if (((value = nodeEl.getAttribute("value")) != null) && (value.length() > 0)) {
		} else {
			return null;
		}

		XMetadataValue uValue = null;
		// Values are parsed by tag as in parseMetadataValue, but into XMetadataValue objects for
		// user data.
		if (nodeName.equals("MetadataString")) {

			ArrayList qList = valueParser.parseQuotedStrings(value, true);
			int vals = 0;
			if ((qList != null) && ((vals = qList.size()) > 0)) {
				String valStr[] = new String[vals];
				for (int i = 0; i < vals; i++) {
					valStr[i] = (String) qList.get(i);
				}
				uValue = new XMetadataValue(defName, name, valStr);
			} else {
				throw new XImportException("UserData MetadataString can not be read ! \n name = " + name + ", value = " + value + " !");
			}

		} else if (nodeName.equals("MetadataFloat")) {

			float[] fa = null;
			if (((fa = valueParser.parseFloatArray(value)) != null) && (fa.length > 0)) {
				uValue = new XMetadataValue(defName, name, fa);
			} else {
				throw new XImportException("UserData MetadataFloat can not be read ! \n name = " + name + ", value = " + value + " !");
			}

		} else if (nodeName.equals("MetadataInteger")) {

			int[] ia = null;
			if (((ia = valueParser.parseIntArray(value)) != null) && (ia.length > 0)) {
				uValue = new XMetadataValue(defName, name, ia);
			} else {
				throw new XImportException("UserData MetadataInteger can not be read ! \n name = " + name + ", value = " + value + " !");
			}

		} else if (nodeName.equals("MetadataDouble")) {

			double[] da = null;
			if (((da = valueParser.parseDoubleArray(value)) != null) && (da.length > 0)) {
				uValue = new XMetadataValue(defName, name, da);
			} else {
				throw new XImportException("UserData MetadataDouble can not be read ! \n name = " + name + ", value = " + value + " !");
			}

		} else { //not supported node name

			// Any other Metadata* tag throws, naming both the value and the tag.
			throw new XImportException("UserData Name = " + name + " has not supported tag name = " + nodeName + " !");
		}

		if (defName != null) {
			// Only a value that parsed is cached, so a failed one can never be found by USE.
			sharedContext.doubleArrayAndUserDataValueCache.put(defName, uValue);
		}

		return uValue;
	}

}
