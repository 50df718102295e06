/*
 * Holds writable image stream metadata and fills it from DOM trees in either of two layouts, each
 * chosen by a format name. mergeTree checks the format name and the root, then hands the root to
 * parseChildNodes for the flat layout or to parseNestedNodes for the grouped layout. Both write
 * the same inherited fields: version, screen size, color resolution, pixel aspect ratio,
 * background index, sort flag and color table. setFromTree runs reset first, while mergeTree alone
 * keeps earlier values for anything the tree leaves out. Every element name, attribute name and
 * message comes from decodeString, which decodes one entry of a static table on first use and
 * caches it.
 */
package app.imageio.tree;

import javax.imageio.metadata.IIOInvalidTreeException;

import org.w3c.dom.Node;

/**
 * ツリーから設定できる書き込み可能なメタデータ
 */
class TreeMetadataNode extends TreeNodeBase {

	/**
	 * Set as the last step of the static initializer, because decodeString needs both string
	 * tables to exist first.
	 */
	static final String rootTag;

	/**
	 * The 38 encoded entries built by the static initializer; decodeString picks one by index.
	 */
	private static final String[] encodedStrings;

	/**
	 * Cache that runs parallel to encodedStrings; a null slot means that entry has not been
	 * decoded yet.
	 */
	private static final String[] decodedStrings;

	static {
		// 暗号化された文字列表を復元する
		String[] strings = new String[38];
		// The loop reads data as a run of chunks; the character just after each chunk gives the
		// length of the next one.
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// Only the first chunk's length comes from a constant; every later length is read from
		// data.
		int chunkLength = '\u0017';
		int key = 76;
		boolean secondPart = false;
		int pos = -1;
		// Each pass decodes one chunk into the next slot of strings; it ends after the second data
		// part is used up.
		while (true) {
			// Starting at -1 puts the first chunk at index 0; on later passes this step skips the
			// length character that stands before each chunk.
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				// The salt repeats with period 7 over positions within a chunk.
				int salt = switch (k % 7) {
					case 0 -> 120;
					case 1 -> 56;
					case 2 -> 105;
					case 3 -> 110;
					case 4 -> 77;
					case 5 -> 44;
					default -> 18;
				};
				// Each character is XORed with key ^ salt; at k = 0 with key 76 the mask is 76 ^
				// 120 = 52.
				chars[k] = (char) (chars[k] ^ (key ^ salt));
			} while (++k < chars.length);
			// count only goes up, so more than 38 chunks across both parts would overflow the
			// strings array.
			strings[count++] = new String(chars).intern();
			// pos moves past the chunk and onto its trailing length character, which the pos++ at
			// the top of the loop then skips.
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
			} else if (!secondPart) {
				// The second part starts over with its own key, its own first chunk length and pos
				// reset to -1, and can only run once.
				data = "";
				dataLength = "".length();
				chunkLength = '\t';
				key = 55;
				pos = -1;
				secondPart = true;
			} else {
				break;
			}
		}
		encodedStrings = strings;
		// Created before rootTag is decoded because decodeString writes into this array.
		decodedStrings = new String[38];
		rootTag = decodeString(-19884, -32483);
	}

    public TreeMetadataNode() {
    	// The second argument uses the same key pair as the root-name check in parseChildNodes, so
    	// it is the same string. reset then puts every field into its unset state.
    	super(true, decodeString(-19888, 2617), decodeString(-19865, 22332), null, null);
    	reset();
    }

    @Override
    public boolean isReadOnly() {
    	// Returns false, so reset and the merge methods may change this node.
    	return false;
    }

    @Override
    public void mergeTree(String formatName, Node root) throws IIOInvalidTreeException {
    	// A null formatName throws NullPointerException here. Any name other than the two that are
    	// checked reaches the final IllegalArgumentException.
    	if(formatName.equals(decodeString(-19895, 9412))) {
    		if(root == null) {
    			// A null root is reported as IllegalArgumentException, not as
    			// IIOInvalidTreeException.
    			throw new IllegalArgumentException(decodeString(-19869, -26354));
    		}
    		parseChildNodes(root);
    	} else if(formatName.equals(decodeString(-19890, 11857))) {
    		if(root == null) {
    			throw new IllegalArgumentException(decodeString(-19882, 6531));
    		}
    		parseNestedNodes(root);
    	} else {
    		throw new IllegalArgumentException(decodeString(-19889, -18070));
    	}
    }

    @Override
    public void reset() {
    	// -1 marks screen size and color resolution as unset, since their parsed range starts at
    	// 1; aspect ratio and background index go back to 0 and the sort flag to false.
    	version = null;
    	screenWidth = -1;
    	screenHeight = -1;
    	colorResolution = -1;
    	pixelAspectRatio = 0;
    	backgroundColorIndex = 0;
    	sortFlag = false;
    	colorTable = null;
    }

    @Override
    protected void parseChildNodes(Node root) throws IIOInvalidTreeException {
    	// A wrong root name goes to fatal before any child is read.
    	if (!root.getNodeName().equals(decodeString(-19888, 2617))) {
    		fatal(root, decodeString(-19887, 28757));
    	}

    	// Children are handled in document order, so a repeated child overwrites what an earlier
    	// one set.
    	for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
    		String name = node.getNodeName();
    		if(name.equals(decodeString(-19880, -23374))) {
    			// The value must be one of the entries in the inherited versions list.
    			version = getStringAttribute(node, decodeString(-19881, -859), null, true, versions);
    		} else if(name.equals(decodeString(-19902, -26361))) {
    			// All four attributes are read with range checks: width and height 1..65535, color
    			// resolution 1..8 and aspect ratio 0..255.
    			screenWidth = getIntAttribute(node, decodeString(-19897, 30623), -1, true, true, 1, 65535);
    			screenHeight = getIntAttribute(node, decodeString(-19891, 15461), -1, true, true, 1, 65535);
    			colorResolution = getIntAttribute(node, decodeString(-19903, -13644), -1, true, true, 1, 8);
    			pixelAspectRatio = getIntAttribute(node, decodeString(-19892, -27597), 0, true, true, 0, 255);
    		} else if(name.equals(decodeString(-19878, -24048))) {
    			int value;
    			// The entry count must lie in 2..256 and, by the next check, be a power of two; 48
    			// passes the range but still goes to fatal.
    			value = getIntAttributeInRange(node, decodeString(-19876, -17687), true, 2, 256);
    			if(value != 2 && value != 4 && value != 8 && value != 16 && value != 32
    					&& value != 64 && value != 128 && value != 256) {
    				fatal(node, decodeString(-19899, 16065));
    			}
    			backgroundColorIndex = getIntAttribute(node, decodeString(-19875, -31651), 0, true, true, 0, 255);
    			sortFlag = getBooleanAttribute(node, decodeString(-19870, -7422), false, true);
    			// The count is checked before the table is read, so getColorTable gets a valid
    			// expected size.
    			colorTable = getColorTable(node, decodeString(-19873, -344), true, value);
    		} else {
    			// Unlike parseNestedNodes, any unknown child element goes to fatal.
    			fatal(node, decodeString(-19879, -14286));
    		}
	    }
    }

    @Override
    protected void parseNestedNodes(Node root) throws IIOInvalidTreeException {
    	if (!root.getNodeName().equals(decodeString(-19900, 24848))) {
    		fatal(root, decodeString(-19872, -28059));
    	}

    	// Unknown children and unknown grandchildren are skipped without error.
    	for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
    		String name = node.getNodeName();
    		if(name.equals(decodeString(-19883, 3290))) {
    			for (Node element = node.getFirstChild();
    					element != null; element = element.getNextSibling()) {
    				String elementName = element.getNodeName();
    				if (elementName.equals(decodeString(-19894, -21928))) {
    					// Passes false and -1 to getColorTable, where parseChildNodes passes true
    					// and the checked count.
    					colorTable = getColorTable(element, decodeString(-19896, -27771), false, -1);
    				} else if(elementName.equals(decodeString(-19871, 27551))) {
    					// The default is -1 here, while parseChildNodes uses 0.
    					backgroundColorIndex = getIntAttribute(element, decodeString(-19901, -24943), -1, true, true, 0, 255);
    				}
    			}
    		} else if(name.equals(decodeString(-19898, 8311))) {
    			for (Node element = node.getFirstChild();
    					element != null; element = element.getNextSibling()) {
    				String elementName = element.getNodeName();
    				// Only the first matching grandchild is used; the break skips any later ones.
    				if (elementName.equals(decodeString(-19893, 22885))) {
    					colorResolution = getIntAttribute(element, decodeString(-19881, -859), -1, true, true, 1, 8);
    					break;
    				}
    			}
    		} else if(name.equals(decodeString(-19866, -11748))) {
    			for (Node element = node.getFirstChild();
    					element != null; element = element.getNextSibling()) {
    				String elementName = element.getNodeName();
    				if (elementName.equals(decodeString(-19904, -5080))) {
    					// The key pair used for this attribute name is the same one used for the
    					// version attribute in parseChildNodes, and it is reused below.
    					float ratio = getFloatAttribute(element, decodeString(-19881, -859));
    					// 1.0は0、それ以外は (ratio * 64 - 15) を0〜255に収めた値
    					if (ratio == 1.0F) {
    						pixelAspectRatio = 0;
    					} else {
    						// Examples: 2.0 gives 128 - 15 = 113; 0.1 gives (int) -8.6 = -8, which
    						// is clamped to 0; 5.0 gives 305, which is clamped to 255.
    						pixelAspectRatio = Math.max(Math.min((int) (ratio * 64.0F - 15.0F), 255), 0);
    					}
    				} else if (elementName.equals(decodeString(-19877, 24411))) {
    					screenWidth = getIntAttribute(element, decodeString(-19881, -859), -1, true, true, 1, 65535);
    				} else if (elementName.equals(decodeString(-19886, 29192))) {
    					screenHeight = getIntAttribute(element, decodeString(-19881, -859), -1, true, true, 1, 65535);
    				}
    			}
    		} else if(name.equals(decodeString(-19885, -19037))) {
    			for (Node element = node.getFirstChild();
    					element != null; element = element.getNextSibling()) {
    				String elementName = element.getNodeName();
    				if (elementName.equals(decodeString(-19874, 9593))) {
    					// A value that is not in versions leaves version unchanged, and nothing is
    					// reported for it.
    					String value = getStringAttribute(element, decodeString(-19881, -859), null, true, null);
    					for (int i = 0; i < versions.length; i++) {
	    					if (value.equals(versions[i])) {
	    						version = value;
	    						break;
	    					}
	    				}
    					// The first matching grandchild ends the search, whether or not its value
    					// was accepted.
    					break;
    				}
    			}
    		}
	    }
    }

	/**
     * 初期化してからツリーの内容を反映する
     */
	@Override
	public void setFromTree(String formatName, Node root) throws IIOInvalidTreeException {
		// If mergeTree throws partway through, the fields hold the defaults plus whatever was
		// parsed before the failure.
		reset();
		mergeTree(formatName, root);
	}

	private static String decodeString(int key1, int key2) {
        // Only the low 16 bits of key1 XOR the constant form the index; for example -19884 is
        // 0xFFFFB254, which gives index 0x16 = 22.
        int hash = (key1 ^ 0xFFFFB242) & 0xFFFF;
        if (decodedStrings[hash] == null) {
            char[] chars = encodedStrings[hash].toCharArray();
            // The low byte of the first encoded character chooses a seed from the 256-case table;
            // that character is then decoded along with the rest.
            int alpha = chars[0] & 0xFF;
			int seed = switch (alpha) {
                case 0 -> 49;
                case 1 -> 32;
                case 2 -> 166;
                case 3 -> 228;
                case 4 -> 153;
                case 5 -> 197;
                case 6 -> 136;
                case 7 -> 116;
                case 8 -> 211;
                case 9 -> 202;
                case 10 -> 176;
                case 11 -> 41;
                case 12 -> 76;
                case 13 -> 79;
                case 14 -> 254;
                case 15 -> 174;
                case 16 -> 223;
                case 17 -> 109;
                case 18 -> 162;
                case 19 -> 72;
                case 20 -> 69;
                case 21 -> 179;
                case 22 -> 80;
                case 23 -> 215;
                case 24 -> 89;
                case 25 -> 16;
                case 26 -> 29;
                case 27 -> 5;
                case 28 -> 17;
                case 29 -> 195;
                case 30 -> 33;
                case 31 -> 220;
                case 32 -> 145;
                case 33 -> 230;
                case 34 -> 151;
                case 35 -> 39;
                case 36 -> 36;
                case 37 -> 66;
                case 38 -> 250;
                case 39 -> 192;
                case 40 -> 184;
                case 41 -> 243;
                case 42 -> 2;
                case 43 -> 232;
                case 44 -> 253;
                case 45 -> 37;
                case 46 -> 57;
                case 47 -> 187;
                case 48 -> 129;
                case 49 -> 238;
                case 50 -> 191;
                case 51 -> 193;
                case 52 -> 93;
                case 53 -> 47;
                case 54 -> 42;
                case 55 -> 128;
                case 56 -> 251;
                case 57 -> 94;
                case 58 -> 203;
                case 59 -> 31;
                case 60 -> 246;
                case 61 -> 40;
                case 62 -> 237;
                case 63 -> 97;
                case 64 -> 90;
                case 65 -> 135;
                case 66 -> 70;
                case 67 -> 134;
                case 68 -> 26;
                case 69 -> 142;
                case 70 -> 234;
                case 71 -> 104;
                case 72 -> 127;
                case 73 -> 122;
                case 74 -> 236;
                case 75 -> 35;
                case 76 -> 124;
                case 77 -> 227;
                case 78 -> 185;
                case 79 -> 77;
                case 80 -> 165;
                case 81 -> 138;
                case 82 -> 181;
                case 83 -> 23;
                case 84 -> 131;
                case 85 -> 171;
                case 86 -> 98;
                case 87 -> 194;
                case 88 -> 100;
                case 89 -> 168;
                case 90 -> 123;
                case 91 -> 53;
                case 92 -> 177;
                case 93 -> 102;
                case 94 -> 190;
                case 95 -> 225;
                case 96 -> 111;
                case 97 -> 169;
                case 98 -> 247;
                case 99 -> 216;
                case 100 -> 170;
                case 101 -> 242;
                case 102 -> 189;
                case 103 -> 34;
                case 104 -> 27;
                case 105 -> 19;
                case 106 -> 25;
                case 107 -> 139;
                case 108 -> 119;
                case 109 -> 78;
                case 110 -> 173;
                case 111 -> 152;
                case 112 -> 91;
                case 113 -> 92;
                case 114 -> 60;
                case 115 -> 10;
                case 116 -> 13;
                case 117 -> 114;
                case 118 -> 143;
                case 119 -> 68;
                case 120 -> 50;
                case 121 -> 161;
                case 122 -> 22;
                case 123 -> 209;
                case 124 -> 229;
                case 125 -> 218;
                case 126 -> 133;
                case 127 -> 175;
                case 128 -> 147;
                case 129 -> 44;
                case 130 -> 157;
                case 131 -> 146;
                case 132 -> 103;
                case 133 -> 208;
                case 134 -> 82;
                case 135 -> 52;
                case 136 -> 239;
                case 137 -> 205;
                case 138 -> 81;
                case 139 -> 214;
                case 140 -> 3;
                case 141 -> 155;
                case 142 -> 115;
                case 143 -> 144;
                case 144 -> 180;
                case 145 -> 110;
                case 146 -> 156;
                case 147 -> 206;
                case 148 -> 58;
                case 149 -> 87;
                case 150 -> 137;
                case 151 -> 107;
                case 152 -> 158;
                case 153 -> 62;
                case 154 -> 65;
                case 155 -> 105;
                case 156 -> 196;
                case 157 -> 59;
                case 158 -> 201;
                case 159 -> 18;
                case 160 -> 117;
                case 161 -> 120;
                case 162 -> 233;
                case 163 -> 164;
                case 164 -> 75;
                case 165 -> 56;
                case 166 -> 1;
                case 167 -> 159;
                case 168 -> 141;
                case 169 -> 163;
                case 170 -> 88;
                case 171 -> 11;
                case 172 -> 235;
                case 173 -> 54;
                case 174 -> 245;
                case 175 -> 0;
                case 176 -> 7;
                case 177 -> 149;
                case 178 -> 43;
                case 179 -> 74;
                case 180 -> 55;
                case 181 -> 178;
                case 182 -> 95;
                case 183 -> 8;
                case 184 -> 112;
                case 185 -> 219;
                case 186 -> 231;
                case 187 -> 86;
                case 188 -> 14;
                case 189 -> 182;
                case 190 -> 252;
                case 191 -> 172;
                case 192 -> 226;
                case 193 -> 249;
                case 194 -> 167;
                case 195 -> 84;
                case 196 -> 20;
                case 197 -> 24;
                case 198 -> 241;
                case 199 -> 199;
                case 200 -> 126;
                case 201 -> 224;
                case 202 -> 240;
                case 203 -> 148;
                case 204 -> 64;
                case 205 -> 101;
                case 206 -> 217;
                case 207 -> 222;
                case 208 -> 96;
                case 209 -> 48;
                case 210 -> 221;
                case 211 -> 207;
                case 212 -> 125;
                case 213 -> 67;
                case 214 -> 150;
                case 215 -> 204;
                case 216 -> 160;
                case 217 -> 99;
                case 218 -> 38;
                case 219 -> 6;
                case 220 -> 9;
                case 221 -> 15;
                case 222 -> 46;
                case 223 -> 132;
                case 224 -> 212;
                case 225 -> 244;
                case 226 -> 118;
                case 227 -> 51;
                case 228 -> 45;
                case 229 -> 12;
                case 230 -> 21;
                case 231 -> 121;
                case 232 -> 30;
                case 233 -> 61;
                case 234 -> 183;
                case 235 -> 71;
                case 236 -> 200;
                case 237 -> 130;
                case 238 -> 83;
                case 239 -> 85;
                case 240 -> 63;
                case 241 -> 248;
                case 242 -> 4;
                case 243 -> 186;
                case 244 -> 255;
                case 245 -> 188;
                case 246 -> 73;
                case 247 -> 28;
                case 248 -> 108;
                case 249 -> 198;
                case 250 -> 113;
                case 251 -> 154;
                case 252 -> 106;
                case 253 -> 140;
                case 254 -> 213;
                default -> 210;
            };

            // The low byte of key2 minus the seed, wrapped into 0..255, is the key for even
            // positions. For key2 = 2617 (0x0A39) and a seed of 60, this gives 57 - 60 + 256 =
            // 253.
            int k1 = (key2 & 0xFF) - seed;
            if (k1 < 0) {
                k1 += 256;
            }

            // The second byte of key2 gives the key for odd positions in the same way; with the
            // same values, 10 - 60 + 256 = 206.
            int k2 = ((key2 & 0xFFFF) >>> 8) - seed;
            if (k2 < 0) {
                k2 += 256;
            }

            for (int i = 0; i < chars.length; i++) {
                switch (i % 2) {
                    case 0 -> {
                        chars[i] = (char) (chars[i] ^ k1);
                        // After each character, its key is rotated left by 5 within 8 bits and
                        // XORed with the decoded character. Each result therefore depends on the
                        // earlier characters of the same parity.
                        k1 = ((k1 << 5 | k1 >>> 3) ^ chars[i]) & 0xFF;
                    }
                    default -> {
                        chars[i] = (char) (chars[i] ^ k2);
                        k2 = ((k2 << 5 | k2 >>> 3) ^ chars[i]) & 0xFF;
                    }
                }
            }

            // The interned result is cached, so each index is decoded at most once per cache slot,
            // and later calls return the same instance.
            decodedStrings[hash] = new String(chars).intern();
        }
        return decodedStrings[hash];
    }

}
