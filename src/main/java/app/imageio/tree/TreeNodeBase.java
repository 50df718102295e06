/*
 * Holds the values of a GIF stream's metadata (version, logical screen, global color table) and
 * builds the native metadata tree from them. getAsTree chooses between that tree and IIOMetadata's
 * standard tree by format name. The static helpers read attributes from a DOM node and check
 * presence, allowed values and integer ranges; any failure goes through fatal as an
 * IIOInvalidTreeException that names the node. Subclasses supply parseChildNodes and
 * parseNestedNodes.
 */
package app.imageio.tree;

import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

/**
 * GIFストリームのメタデータの値と、ツリーの属性を読み取る共通処理
 */
abstract class TreeNodeBase extends IIOMetadata {

	/**
	 * GIFのバージョン
	 */
	static final String[] versions = { "87a", "89a" };

	/**
	 * Written as the value attribute of the Version node.
	 */
	String version;

	/**
	 * The four logical screen values are written as decimal strings without range checks.
	 */
	int screenWidth;

	int screenHeight;

	int colorResolution;

	int pixelAspectRatio;

	/**
	 * backgroundColorIndex and sortFlag appear in the tree only when colorTable is not null.
	 */
	int backgroundColorIndex;

	boolean sortFlag;

	/**
	 * RGBの順に並べた色の表、またはnull
	 */
	byte[] colorTable;

	/**
	 * nativeMetadataFormatName is used as the name getAsTree matches and as the root node's name.
	 */
	protected TreeNodeBase(boolean standardMetadataFormatSupported, String nativeMetadataFormatName,
			String nativeMetadataFormatClassName, String[] extraMetadataFormatNames,
			String[] extraMetadataFormatClassNames) {
		super(standardMetadataFormatSupported, nativeMetadataFormatName, nativeMetadataFormatClassName,
				extraMetadataFormatNames, extraMetadataFormatClassNames);
	}

	protected abstract void parseChildNodes(Node root) throws IIOInvalidTreeException;

	protected abstract void parseNestedNodes(Node root) throws IIOInvalidTreeException;

	@Override
	public Node getAsTree(String formatName) {
		// A name matching neither format throws IllegalArgumentException.
		if (nativeMetadataFormatName.equals(formatName)) {
			return getNativeTree();
		} else if (IIOMetadataFormatImpl.standardMetadataFormatName.equals(formatName)) {
			// IIOMetadata builds this tree from its getStandard*Node methods.
			return getStandardTree();
		}
		throw new IllegalArgumentException("Not a recognized format: " + formatName);
	}

	private Node getNativeTree() {
		// Children follow in this order: Version, LogicalScreenDescriptor, then GlobalColorTable
		// when a table is set.
		IIOMetadataNode root = new IIOMetadataNode(nativeMetadataFormatName);
		IIOMetadataNode node = new IIOMetadataNode("Version");
		node.setAttribute("value", version);
		root.appendChild(node);

		node = new IIOMetadataNode("LogicalScreenDescriptor");
		node.setAttribute("logicalScreenWidth", Integer.toString(screenWidth));
		node.setAttribute("logicalScreenHeight", Integer.toString(screenHeight));
		node.setAttribute("colorResolution", Integer.toString(colorResolution));
		node.setAttribute("pixelAspectRatio", Integer.toString(pixelAspectRatio));
		root.appendChild(node);

		if (colorTable != null) {
			// Three bytes per entry: 768 bytes give 256 entries, and trailing bytes short of a
			// full entry are dropped.
			int numEntries = colorTable.length / 3;
			node = new IIOMetadataNode("GlobalColorTable");
			node.setAttribute("sizeOfGlobalColorTable", Integer.toString(numEntries));
			node.setAttribute("backgroundColorIndex", Integer.toString(backgroundColorIndex));
			node.setAttribute("sortFlag", sortFlag ? "TRUE" : "FALSE");
			for (int i = 0; i < numEntries; i++) {
				IIOMetadataNode entry = new IIOMetadataNode("ColorTableEntry");
				entry.setAttribute("index", Integer.toString(i));
				// The mask turns a stored byte of -56 back into 200.
				entry.setAttribute("red", Integer.toString(colorTable[3 * i] & 0xFF));
				entry.setAttribute("green", Integer.toString(colorTable[3 * i + 1] & 0xFF));
				entry.setAttribute("blue", Integer.toString(colorTable[3 * i + 2] & 0xFF));
				node.appendChild(entry);
			}
			root.appendChild(node);
		}
		return root;
	}

	/**
	 * Always throws; callers still need code after it only because the compiler cannot tell that.
	 */
	protected static void fatal(Node node, String reason) throws IIOInvalidTreeException {
		throw new IIOInvalidTreeException(reason, node);
	}

	/**
	 * 属性の値を読み取る。rangeがnullでなければ、値はその中のどれかでなければならない
	 */
	protected static String getStringAttribute(Node node, String name, String defaultValue,
			boolean required, String[] range) throws IIOInvalidTreeException {
		Node attr = node.getAttributes().getNamedItem(name);
		// A missing attribute throws when required and otherwise yields defaultValue.
		if (attr == null) {
			if (required) {
				fatal(node, "Required attribute " + name + " not present");
			}
			return defaultValue;
		}
		String value = attr.getNodeValue();
		// Matching is exact and case-sensitive, so true is rejected where TRUE is allowed.
		if (range != null) {
			for (String allowed : range) {
				if (allowed.equals(value)) {
					return value;
				}
			}
			fatal(node, "Bad value for attribute " + name + ": " + value);
		}
		return value;
	}

	/**
	 * 整数の属性を読み取る。boundedなら値はminからmaxまででなければならない
	 */
	protected static int getIntAttribute(Node node, String name, int defaultValue, boolean required,
			boolean bounded, int min, int max) throws IIOInvalidTreeException {
		// A null default with no range lets a missing attribute show up as null here.
		String value = getStringAttribute(node, name, null, required, null);
		if (value == null) {
			return defaultValue;
		}
		// Initialised only to satisfy the compiler; fatal throws on a bad number.
		int intValue = defaultValue;
		try {
			intValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			fatal(node, "Bad value for attribute " + name + ": " + value);
		}
		// Both bounds are inclusive: with 0 to 255, 255 passes and 256 fails.
		if (bounded && (intValue < min || intValue > max)) {
			fatal(node, "Bad value for attribute " + name + ": " + value);
		}
		return intValue;
	}

	protected static int getIntAttributeInRange(Node node, String name, boolean required, int min, int max)
			throws IIOInvalidTreeException {
		// A missing, optional attribute yields -1.
		return getIntAttribute(node, name, -1, required, true, min, max);
	}

	/**
	 * The attribute is always required and its value is not range-checked.
	 */
	protected static float getFloatAttribute(Node node, String name) throws IIOInvalidTreeException {
		String value = getStringAttribute(node, name, null, true, null);
		float floatValue = 0;
		try {
			floatValue = Float.parseFloat(value);
		} catch (NumberFormatException e) {
			fatal(node, "Bad value for attribute " + name + ": " + value);
		}
		return floatValue;
	}

	protected static boolean getBooleanAttribute(Node node, String name, boolean defaultValue, boolean required)
			throws IIOInvalidTreeException {
		// Only TRUE or FALSE are accepted; a missing, optional attribute yields defaultValue.
		String value = getStringAttribute(node, name, null, required, new String[] { "TRUE", "FALSE" });
		return value == null ? defaultValue : value.equals("TRUE");
	}

	/**
	 * entryNameの子要素（index, red, green, blue）をRGBの並びに読み取る。
	 * lengthExpectedなら、色の数はexpectedLengthでなければならない
	 */
	protected static byte[] getColorTable(Node colorTableNode, String entryName, boolean lengthExpected,
			int expectedLength) throws IIOInvalidTreeException {
		// Scratch space for up to 256 entries; the 0 to 255 index check keeps 3 * index + 2 inside
		// it.
		byte[] table = new byte[3 * 256];
		int numEntries = 0;
		for (Node entry = colorTableNode.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
			if (!entry.getNodeName().equals(entryName)) {
				fatal(colorTableNode, "Only " + entryName + " may be a child of " + colorTableNode.getNodeName());
			}
			int index = getIntAttribute(entry, "index", -1, true, true, 0, 255);
			table[3 * index] = (byte) getIntAttribute(entry, "red", -1, true, true, 0, 255);
			table[3 * index + 1] = (byte) getIntAttribute(entry, "green", -1, true, true, 0, 255);
			table[3 * index + 2] = (byte) getIntAttribute(entry, "blue", -1, true, true, 0, 255);
			// The count is the highest index plus one, not the number of children. Entries 0 and 5
			// give 6 colors with 1 to 4 left at zero, and a repeated index overwrites the earlier
			// color.
			numEntries = Math.max(numEntries, index + 1);
		}
		// The expected length is checked against that highest index plus one.
		if (lengthExpected && numEntries != expectedLength) {
			fatal(colorTableNode, "Expected " + expectedLength + " colors, found " + numEntries);
		}
		// Trimmed to the entries in use.
		byte[] colorTable = new byte[3 * numEntries];
		System.arraycopy(table, 0, colorTable, 0, colorTable.length);
		return colorTable;
	}
}
