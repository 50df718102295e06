/*
 * Encodes 8-bit raster data as JPEG through a javax.imageio writer chosen by native metadata
 * format, for subclasses to build on. configureWriter must run before writeRaster: it picks or
 * keeps the ImageIO writer, sets whether bytes go straight to the inherited output stream, and
 * fixes the JPEGImageWriteParam. writeRaster wraps the caller's bytes in a BufferedImage, attaches
 * cached default metadata pruned to a fixed set of node names, and writes either directly or
 * through an in-memory ImageBuffer that is then copied to the output. Every literal string comes
 * from decodeString, which decodes entries of a table built once in the static initializer and
 * caches the results.
 */
package app.jpeg.writer;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Node;

import app.core.image.io.writer.BaseImageWriter;

/**
 * Common functionalities of the JPEG writers. 
 *
 */
public abstract class AbstractJpegWriter extends BaseImageWriter {

	/**
	 * Table of still-encoded strings filled by the static initializer; decodeString picks an entry
	 * by index and must not run before this is assigned.
	 */
	private static final String[] encodedStrings;
	/**
	 * Per-index cache of decoded strings, the same length as the table (25); an entry stays null
	 * until decodeString first decodes that index.
	 */
	private static final String[] decodedCache;
	/**
	 * Decoded once during class initialization and exposed to subclasses as constants.
	 */
	protected static final String PRIMARY_CONSTANT;
	protected static final String SECONDARY_CONSTANT;
	private static final boolean DEBUG = false;
    
    /**
     * Decodes the string table and the class constants.
     */
    static {
    	// Holds up to 25 entries; a larger total chunk count across both streams would overflow
    	// this array during class initialization.
    	String[] strings = new String[25];
    	int stringsIndex = 0;
    	String stream = "";
    	int decodeLength = stream.length();
    	// Length of the first chunk in a stream; after that, each chunk's length is read from the
    	// single char that comes right before it.
    	int decodeEnd = 33;
    	// Starts at -1 so that the increment at the top of the loop lands on the first chunk's
    	// start.
    	int index = -1;
    	boolean secondStream = false;
    	// Each pass cuts one chunk, decodes it into one table entry, then either reads the next
    	// length char or switches to the second stream; the loop ends only after the second stream
    	// is used up.
    	while (true) {
    		index = index + 1;
    		// The chunk runs from index up to index + decodeEnd, so the length char is skipped by
    		// the earlier increment.
    		String chunk = stream.substring(index, index + decodeEnd);
    		char chars[] = chunk.toCharArray();
    		int chunkPos = 0;
    		do {
    			int key;
    			// The key depends only on the position within the chunk and repeats every 7 chars,
    			// so position 7 uses the same key as position 0.
    			switch(chunkPos % 7) {
    				case 0:
    					key = 38;
    					break;
    				case 1:
    					key = 82;
    					break;
    				case 2:
    					key = 114;
    					break;
    				case 3:
    					key = 52;
    					break;
    				case 4:
    					key = 18;
    					break;
    				case 5:
    					key = 69;
    					break;
    				default:
    					key = 26;
    					break;
    			}
    			// Each char is XORed with 21 ^ key; XOR with the same value undoes itself, so the
    			// chunk is turned back into its plain text in place.
    			chars[chunkPos] ^= 21 ^ key;
    			++chunkPos;
    		} while (chunkPos < chars.length);
    		// Interned, so equal entries share one String instance.
    		String out = new String(chars).intern();
    		strings[stringsIndex++] = out;
    		// Moves index to the char just past the chunk, which holds the next chunk's length
    		// when the stream has more data.
    		index += decodeEnd;
    		if (index < decodeLength) {
    			decodeEnd = stream.charAt(index);
    			continue;
    		}
    		// The flag makes sure the second stream is read only once before the loop exits.
    		if (secondStream) {
    			break;
    		}
    		// continue with the second encoded stream
    		stream = "";
    		decodeLength = stream.length();
    		// The second stream has its own first-chunk length; its entries follow the first
    		// stream's in the same array because stringsIndex is not reset.
    		decodeEnd = 51;
    		index = -1;
    		secondStream = true;
    	}
    	
    	// Both arrays must be assigned before the decodeString calls below, since decodeString
    	// reads them and would otherwise see null.
    	encodedStrings = strings;
    	decodedCache = new String[25];
    	// The two arguments select a table entry and seed the decoding keys; see decodeString.
    	PRIMARY_CONSTANT = decodeString(30109, -17295);
    	SECONDARY_CONSTANT = decodeString(30103, -6123);
	}

    /**
     * Image writer in use
     */
    protected ImageWriter writer = null;

    /**
     * True if the writer's class name starts with the expected prefix; such a writer
     * writes straight to the output stream unless a sequence is written.
     */
    private boolean writesDirectly;

    /**
     * {@link ImageWriteParam}, default set by constructor
     */
    private ImageWriteParam writeParam = null;
    
    /**
     * The JPEG specific {@link ImageWriteParam}
     */
    protected JPEGImageWriteParam jpegParam = null;
    
    /**
     * Stream metadata used when writing sequences.
     */
    protected IIOMetadata streamMetadata = null;
    
    /**
     * Image metadata cache
     */
    private IIOMetadata imageMetadata = null;

    /**
     * Indicates if a sequence is written.
     */
    protected boolean writingSequence = false;

    /**
     * Buffer to store temporary data.
     */
    private ImageBuffer buffer;

    /**
     * Removes every node of the given metadata tree whose name is not in the list of nodes to keep.
     * @param tree The root node of the metadata tree, may not be null
     * @param strict If true, fewer node names are kept
     */
    private static void pruneNodes(final Node tree, final boolean strict) {
    	Node currentNode, parentNode;
    	// Sanity checks
    	if (tree == null) {
    		// Any IllegalArgumentException thrown here or below is turned into an IIOException by
    		// buildImageMetadata.
    		throw new IllegalArgumentException(decodeString(30084, 24580));
    	}
    	// Only a tree whose root has the expected name is pruned; the root itself is never removed
    	// because collectNodes leaves it out.
    	if (!tree.getNodeName().equals(decodeString(30081, -11508))) {
    		throw new IllegalArgumentException(decodeString(30085, 12621));
    	}

    	// List of the nodes to keep
		final List<String> sampleNodeNames = new ArrayList<>();
		// These six names are kept in every mode.
		sampleNodeNames.addAll(Arrays.asList(new String[] {
			decodeString(30107, 4506),
           	decodeString(30096, -668),
           	decodeString(30106, -2410),
           	decodeString(30101, -11328),
           	decodeString(30110, 14336),
           	decodeString(30108, 20370)
		}));

    	// keep further nodes unless pruning is strict
    	if (!strict) {
    		// Four more names are kept when pruning is not strict, so a non-strict prune keeps ten
    		// names in all.
    		sampleNodeNames.addAll(Arrays.asList(new String[] {
           		decodeString(30087, 6025),
           		decodeString(30082, -26328),
           		decodeString(30105, 17664),
           		decodeString(30083, 1698)
    		}));
    	}

    	// Parse all the children and remove the unwanted nodes
    	final List<Node> nodes = collectNodes((IIOMetadataNode) tree, null);
    	// The nodes are collected first and removed afterwards because removing a node while
    	// walking siblings would break getNextSibling during the walk.
    	for (int i = 0, li = nodes.size(); i < li; ++i) {
    		currentNode = nodes.get(i);
    		// Matching is by exact node name at any depth; a kept name whose ancestor is removed
    		// still leaves the tree along with that ancestor.
    		if (!sampleNodeNames.contains(currentNode.getNodeName())) {
    			parentNode = currentNode.getParentNode();
    			// A node may already hang under a detached ancestor; removing it from that
    			// detached parent is still valid and has no effect on the live tree.
    			parentNode.removeChild(currentNode);
    		}
    	}
    }
    
    /**
     * Collects all descendant {@link Node}s of a tree (without the given node itself)
     * @param node the node whose descendants are collected
     * @param nodes the list to add to, or null to create a new one
     * @return the list holding the collected nodes
     */
    private static List<Node> collectNodes(IIOMetadataNode node, List<Node> nodes) {
    	Node next;
    	if (nodes == null)
    		nodes = new ArrayList<>();
    	// Depth-first pre-order: each child is added before its own descendants, so parents always
    	// come before their children in the list.
    	if (node.hasChildNodes()) {
    		next = node.getFirstChild();
    		while (next != null) {
    			nodes.add(next);
    			// Every descendant is cast to IIOMetadataNode, so a tree holding other Node types
    			// would throw ClassCastException here.
    			nodes = collectNodes((IIOMetadataNode) next, nodes);
    			next = next.getNextSibling();
    		}
    	}
    	return nodes;
    }
    
    /**
     * The given param is only stored here; configureWriter decides later whether it can be used
     * directly or just supplies compression settings.
     */
    public AbstractJpegWriter(String formatName, int vendorId, boolean isEnabled, ImageWriteParam param) {
    	super(formatName, vendorId, isEnabled);
    	writeParam = param;
    }
    
	/**
	 * Picks the ImageIO writer and fixes jpegParam; needStream and needImage require the writer's
	 * native stream or image metadata format to match the expected names, and passing false for
	 * both accepts any writer for the format.
	 */
	protected void configureWriter(boolean needStream, boolean needImage) {
		// A writer kept from an earlier call is dropped when it does not meet the current needs,
		// which forces a new search below.
		if (writer != null && (needStream || needImage)) {
			ImageWriterSpi spi = writer.getOriginatingProvider();
			if (needStream && (spi.getNativeStreamMetadataFormatName() == null
				|| !spi.getNativeStreamMetadataFormatName().equals(decodeString(30097, -1052)))) {
				writer = null;
			}
			if (writer != null && needImage && (spi.getNativeImageMetadataFormatName() == null
				|| !spi.getNativeImageMetadataFormatName().equals(decodeString(30090, 13441)))) {
				writer = null;
			}
		}
        if (writer == null) {
            // Writers are tried in the order ImageIO returns them and the first one that passes
            // every requested check wins.
            final Iterator<ImageWriter> i = ImageIO.getImageWritersByFormatName(decodeString(30080, 18445));
            // pick the first writer whose native metadata formats match the requested ones
			while (i.hasNext()) {
                ImageWriter cw = i.next();
                // A provider without a native format name is skipped in the same way as one with a
                // different name.
                if (needStream || needImage) {
	                final ImageWriterSpi spi = cw.getOriginatingProvider();
	    			if (needStream) {
	    				final String name = spi.getNativeStreamMetadataFormatName();
	    				if (name == null) {
	    					continue;
	    				}
						if (!name.equals(decodeString(30100, 28280))) {
							continue;
						}
	    			}
	    			if (needImage) {
	    				final String name = spi.getNativeImageMetadataFormatName();
	    				if (name == null) {
	    					continue;
	    				}
						if (!name.equals(decodeString(30090, 13441))) {
							continue;
	    				}
	    			}
                }
                writer = cw;
                break;
            }
			// Failing to find a suitable writer is a state error, not an I/O error.
			if (writer == null) {
				throw new IllegalStateException(decodeString(30099, -4183));
			}
        }
        // Recomputed on every call, even when jpegParam is already set, so it always matches the
        // writer now in use.
        writesDirectly = writer.getClass().getName().startsWith(decodeString(30086, -28866));
        // Initialize defaults
    	if (jpegParam != null) {
    		// jpegParam is built only once; later calls keep it even if the writer changed.
    		return;
    	}
    	if (writeParam == null || !(writeParam instanceof JPEGImageWriteParam)) {
    		// request comes from the base class; with no request the param is created with a null
    		// locale.
    		jpegParam = new JPEGImageWriteParam(request == null ? null : request.getLocale());
    	} else {
    		// A JPEG-specific param supplied to the constructor is used as is, with no copying of
    		// settings.
    		jpegParam = (JPEGImageWriteParam) writeParam;
    		return;
    	}
   		// Only an explicit compression mode is carried over, together with its quality; any other
   		// mode leaves the new param at its defaults.
   		int compressionMode = writeParam == null ? ImageWriteParam.MODE_DEFAULT : writeParam.getCompressionMode();
        if (compressionMode == ImageWriteParam.MODE_EXPLICIT) {
	    	jpegParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	       	jpegParam.setCompressionQuality(writeParam.getCompressionQuality());
        }
 	}
	
	/* Returns the cached image metadata, creating and pruning the writer's default metadata on first use. */
	private IIOMetadata buildImageMetadata(final boolean strict) throws IIOException {
		// Built only when the provider's native image metadata format matches the expected name;
		// otherwise this stays null and null metadata is passed to the writer.
		if (imageMetadata == null && decodeString(30090, 13441).equals(
			writer.getOriginatingProvider().getNativeImageMetadataFormatName())) {
			// request.imageType comes from the base class; the cached result is reused for later
			// frames, so the strict flag of the first call decides the pruning for good.
			imageMetadata = writer.getDefaultImageMetadata(request.imageType, jpegParam);
			// Pruning works on a DOM copy of the metadata, which setFromTree then writes back.
			final Node node = imageMetadata.getAsTree(decodeString(30090, 13441));
			
			try {
				// Pruning failures become IIOException so that callers only need to handle I/O
				// errors.
				pruneNodes(node, strict);
			}
			catch (IllegalArgumentException exception) {
				throw new IIOException(decodeString(30104, -9678), exception);
			}
			
			try {
				// The tree is written back in the same native format it was read in.
				imageMetadata.setFromTree(decodeString(30090, 13441), node);
			}
			catch (IIOInvalidTreeException cause) {
				throw new IIOException(decodeString(30098, -21588), cause);
			}
		}
       
		// May be null when the writer's native format did not match or when a previous build was
		// not possible.
		return imageMetadata;
	}
	
	@Override
	public final int writeRaster(final byte[] data, int offset, final int width, final int height, final int[] nBits, final int scanlineStride) throws IOException {    
        // configureWriter must have picked a writer before any raster is written.
        if (writer == null) {
            throw new IIOException(decodeString(30102, -25187));
        }
        // Only 3 bands of 8 bits (sRGB) or 1 band of 8 bits (gray) are accepted; for example nBits
        // {8,8,8} passes and {16} throws.
        if (nBits.length == 3 && (nBits[0] == 8 && nBits[1] == 8 && nBits[2] == 8)) {
        	// three 8-bit samples per pixel
        } else if (nBits.length == 1 && nBits[0] == 8){
        	// one 8-bit sample per pixel
        } else {
            throw new IIOException(decodeString(30111, 17185));
        }
        // Number of interleaved bytes per pixel, used as the pixel stride of the sample model.
        final int ch = nBits.length;

        ImageOutputStream out;
        
        long ps = 0;
        // Direct mode writes into the real output and measures the byte count by stream position;
        // every other case goes through the in-memory buffer.
        if (writesDirectly && !writingSequence) {
        	out = this.output;
        	ps = this.output.getStreamPosition();
        } else {
        	// wrap a stream around the buffer
	        if (buffer == null) {
	        	// The buffer is created lazily and reused, so it is emptied before each frame.
	        	buffer = new ImageBuffer();
	        } else {
	        	buffer.reset();
	        }
	        // Wraps the buffer so the ImageIO writer can write into it like a file.
	        out = new MemoryCacheImageOutputStream(buffer);
        }
        
        // The output target is set again on each call because direct and buffered modes use
        // different streams.
        writer.setOutput(out);

        // Ensure an internal buffer (required for later processing)
        final DataBufferByte db;
        // The caller's array is wrapped without copying when no offset is needed or when writing
        // directly; the offset then goes into the band offsets instead.
        if (offset == 0 || writesDirectly) {
        	db = new DataBufferByte(data, data.length);
        } else {
        	// copy only the data of the current frame to the new buffer
	        final byte[] newData = new byte[scanlineStride*height];
        	// Copies just one frame, for example scanlineStride 300 and height 50 copy 15000 bytes
        	// starting at offset.
        	System.arraycopy(data, offset, newData, 0, newData.length);
        	db = new DataBufferByte(newData, newData.length);
        	// The copied frame starts at index 0, so the band offsets below must not add the old
        	// offset again.
        	offset = 0;
        }
        
        // Prepare the sample model used
        int[] bandOffsets;
        ColorSpace cs;
        if (nBits.length == 3) {
        	// Interleaved RGB: band n of a pixel sits at offset + n within each pixel's group of 3
        	// bytes.
        	bandOffsets = new int[] {offset, offset+1, offset+2};
        	cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        	
        	if (DEBUG) {
        		bandOffsets = new int[] {offset};
        		cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
        	}
        } else {
	        bandOffsets = new int[] {offset};
        	cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
       	}
        // No alpha and not premultiplied, matching the opaque 1 or 3 byte layouts accepted above.
        final ColorModel cm = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        
        // scanlineStride may be larger than width * ch, letting rows carry padding; the raster
        // starts at the origin.
        final WritableRaster wr = Raster.createWritableRaster(
        	new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE,width,height,ch,scanlineStride,bandOffsets),
        	db, new Point(0,0)
       	);
        
        // The color model and raster are combined without premultiplication or extra properties.
        final BufferedImage image = new BufferedImage(cm,wr, false,null);
        
    	// Sequences use strict pruning, which keeps fewer metadata nodes, as long as the metadata
    	// has not been cached yet.
    	IIOMetadata meta = buildImageMetadata(writingSequence);
        if (writesDirectly && !writingSequence) {
        	// Thumbnails are passed as null, so only the image and its metadata are written.
        	writer.write(null, new IIOImage(image, null, meta), jpegParam);
        	// get the written length
        	return (int)(this.output.getStreamPosition() - ps);
        } else {

        	if (writingSequence) {
        		// Each frame opens, writes and closes its own sequence using the stream metadata
        		// set by the subclass.
        		writer.prepareWriteSequence(streamMetadata);
        		// Flushing pushes what prepareWriteSequence produced into the buffer before reset
        		// discards it, so only the frame data that follows is kept.
        		out.flush();
        		buffer.reset();
        		IIOImage img = new IIOImage(image, null, meta);
        		// The frame uses the same jpegParam as single images.
        		writer.writeToSequence(img, jpegParam);
        		writer.endWriteSequence();
        	} else {
	           	writer.write(null, new IIOImage(image, null, meta), jpegParam);
        	}

        	// Flushing first makes sure the buffer holds every byte before its size is read and it
        	// is copied out.
        	out.flush();
        	final int writenBytes = buffer.size(); 
        	buffer.writeTo(this.output);
        	// Emptied after copying so the next call starts with an empty buffer.
        	buffer.reset();
        	return writenBytes;
        }        
    }
	
    @Override
	protected void finalize() throws Throwable {
		super.finalize();
	    // The writer is released only if one was ever configured.
	    if (writer != null) {
	        writer.dispose();
	    }
	}

	private static String decodeString(int key, int initialKey) {
		// The low 16 bits of key XOR 0x7592 give the table index, for example key 0x7593 gives
		// index 1; values outside 0 to 24 would go past the 25-entry arrays.
		int index = (key ^ 0x7592) & 0xFFFF;
		String str = decodedCache[index];
		if (str == null) {
			char decoded[] = encodedStrings[index].toCharArray();
			// The low 8 bits of the entry's first encoded char choose a value from the 256-case
			// table below, and that value offsets both running keys.
			int mod = 0xFF & (int) decoded[0];
			int keyFirstChar = 0;
			switch(mod) {
				case 0:
					keyFirstChar = 73;
					break;
				case 1:
					keyFirstChar = 206;
					break;
				case 2:
					keyFirstChar = 130;
					break;
				case 3:
					keyFirstChar = 30;
					break;
				case 4:
					keyFirstChar = 190;
					break;
				case 5:
					keyFirstChar = 214;
					break;
				case 6:
					keyFirstChar = 211;
					break;
				case 7:
					keyFirstChar = 218;
					break;
				case 8:
					keyFirstChar = 255;
					break;
				case 9:
					keyFirstChar = 112;
					break;
				case 10:
					keyFirstChar = 116;
					break;
				case 11:
					keyFirstChar = 216;
					break;
				case 12:
					keyFirstChar = 90;
					break;
				case 13:
					keyFirstChar = 164;
					break;
				case 14:
					keyFirstChar = 199;
					break;
				case 15:
					keyFirstChar = 182;
					break;
				case 16:
					keyFirstChar = 27;
					break;
				case 17:
					keyFirstChar = 86;
					break;
				case 18:
					keyFirstChar = 11;
					break;
				case 19:
					keyFirstChar = 36;
					break;
				case 20:
					keyFirstChar = 195;
					break;
				case 21:
					keyFirstChar = 33;
					break;
				case 22:
					keyFirstChar = 203;
					break;
				case 23:
					keyFirstChar = 42;
					break;
				case 24:
					keyFirstChar = 192;
					break;
				case 25:
					keyFirstChar = 196;
					break;
				case 26:
					keyFirstChar = 169;
					break;
				case 27:
					keyFirstChar = 183;
					break;
				case 28:
					keyFirstChar = 103;
					break;
				case 29:
					keyFirstChar = 156;
					break;
				case 30:
					keyFirstChar = 207;
					break;
				case 31:
					keyFirstChar = 160;
					break;
				case 32:
					keyFirstChar = 26;
					break;
				case 33:
					keyFirstChar = 96;
					break;
				case 34:
					keyFirstChar = 106;
					break;
				case 35:
					keyFirstChar = 99;
					break;
				case 36:
					keyFirstChar = 18;
					break;
				case 37:
					keyFirstChar = 227;
					break;
				case 38:
					keyFirstChar = 49;
					break;
				case 39:
					keyFirstChar = 200;
					break;
				case 40:
					keyFirstChar = 16;
					break;
				case 41:
					keyFirstChar = 204;
					break;
				case 42:
					keyFirstChar = 159;
					break;
				case 43:
					keyFirstChar = 62;
					break;
				case 44:
					keyFirstChar = 151;
					break;
				case 45:
					keyFirstChar = 76;
					break;
				case 46:
					keyFirstChar = 117;
					break;
				case 47:
					keyFirstChar = 181;
					break;
				case 48:
					keyFirstChar = 185;
					break;
				case 49:
					keyFirstChar = 60;
					break;
				case 50:
					keyFirstChar = 170;
					break;
				case 51:
					keyFirstChar = 251;
					break;
				case 52:
					keyFirstChar = 213;
					break;
				case 53:
					keyFirstChar = 126;
					break;
				case 54:
					keyFirstChar = 79;
					break;
				case 55:
					keyFirstChar = 115;
					break;
				case 56:
					keyFirstChar = 228;
					break;
				case 57:
					keyFirstChar = 28;
					break;
				case 58:
					keyFirstChar = 110;
					break;
				case 59:
					keyFirstChar = 225;
					break;
				case 60:
					keyFirstChar = 57;
					break;
				case 61:
					keyFirstChar = 95;
					break;
				case 62:
					keyFirstChar = 222;
					break;
				case 63:
					keyFirstChar = 98;
					break;
				case 64:
					keyFirstChar = 70;
					break;
				case 65:
					keyFirstChar = 153;
					break;
				case 66:
					keyFirstChar = 78;
					break;
				case 67:
					keyFirstChar = 55;
					break;
				case 68:
					keyFirstChar = 6;
					break;
				case 69:
					keyFirstChar = 149;
					break;
				case 70:
					keyFirstChar = 236;
					break;
				case 71:
					keyFirstChar = 239;
					break;
				case 72:
					keyFirstChar = 119;
					break;
				case 73:
					keyFirstChar = 229;
					break;
				case 74:
					keyFirstChar = 171;
					break;
				case 75:
					keyFirstChar = 173;
					break;
				case 76:
					keyFirstChar = 15;
					break;
				case 77:
					keyFirstChar = 231;
					break;
				case 78:
					keyFirstChar = 187;
					break;
				case 79:
					keyFirstChar = 32;
					break;
				case 80:
					keyFirstChar = 65;
					break;
				case 81:
					keyFirstChar = 121;
					break;
				case 82:
					keyFirstChar = 180;
					break;
				case 83:
					keyFirstChar = 141;
					break;
				case 84:
					keyFirstChar = 250;
					break;
				case 85:
					keyFirstChar = 168;
					break;
				case 86:
					keyFirstChar = 128;
					break;
				case 87:
					keyFirstChar = 167;
					break;
				case 88:
					keyFirstChar = 38;
					break;
				case 89:
					keyFirstChar = 68;
					break;
				case 90:
					keyFirstChar = 243;
					break;
				case 91:
					keyFirstChar = 212;
					break;
				case 92:
					keyFirstChar = 47;
					break;
				case 93:
					keyFirstChar = 22;
					break;
				case 94:
					keyFirstChar = 179;
					break;
				case 95:
					keyFirstChar = 193;
					break;
				case 96:
					keyFirstChar = 157;
					break;
				case 97:
					keyFirstChar = 51;
					break;
				case 98:
					keyFirstChar = 59;
					break;
				case 99:
					keyFirstChar = 44;
					break;
				case 100:
					keyFirstChar = 135;
					break;
				case 101:
					keyFirstChar = 107;
					break;
				case 102:
					keyFirstChar = 174;
					break;
				case 103:
					keyFirstChar = 145;
					break;
				case 104:
					keyFirstChar = 111;
					break;
				case 105:
					keyFirstChar = 46;
					break;
				case 106:
					keyFirstChar = 77;
					break;
				case 107:
					keyFirstChar = 89;
					break;
				case 108:
					keyFirstChar = 21;
					break;
				case 109:
					keyFirstChar = 134;
					break;
				case 110:
					keyFirstChar = 124;
					break;
				case 111:
					keyFirstChar = 91;
					break;
				case 112:
					keyFirstChar = 8;
					break;
				case 113:
					keyFirstChar = 84;
					break;
				case 114:
					keyFirstChar = 235;
					break;
				case 115:
					keyFirstChar = 58;
					break;
				case 116:
					keyFirstChar = 172;
					break;
				case 117:
					keyFirstChar = 209;
					break;
				case 118:
					keyFirstChar = 83;
					break;
				case 119:
					keyFirstChar = 52;
					break;
				case 120:
					keyFirstChar = 165;
					break;
				case 121:
					keyFirstChar = 120;
					break;
				case 122:
					keyFirstChar = 252;
					break;
				case 123:
					keyFirstChar = 48;
					break;
				case 124:
					keyFirstChar = 105;
					break;
				case 125:
					keyFirstChar = 102;
					break;
				case 126:
					keyFirstChar = 29;
					break;
				case 127:
					keyFirstChar = 248;
					break;
				case 128:
					keyFirstChar = 132;
					break;
				case 129:
					keyFirstChar = 69;
					break;
				case 130:
					keyFirstChar = 155;
					break;
				case 131:
					keyFirstChar = 152;
					break;
				case 132:
					keyFirstChar = 163;
					break;
				case 133:
					keyFirstChar = 56;
					break;
				case 134:
					keyFirstChar = 139;
					break;
				case 135:
					keyFirstChar = 7;
					break;
				case 136:
					keyFirstChar = 4;
					break;
				case 137:
					keyFirstChar = 176;
					break;
				case 138:
					keyFirstChar = 74;
					break;
				case 139:
					keyFirstChar = 137;
					break;
				case 140:
					keyFirstChar = 221;
					break;
				case 141:
					keyFirstChar = 2;
					break;
				case 142:
					keyFirstChar = 202;
					break;
				case 143:
					keyFirstChar = 75;
					break;
				case 144:
					keyFirstChar = 205;
					break;
				case 145:
					keyFirstChar = 17;
					break;
				case 146:
					keyFirstChar = 34;
					break;
				case 147:
					keyFirstChar = 40;
					break;
				case 148:
					keyFirstChar = 224;
					break;
				case 149:
					keyFirstChar = 25;
					break;
				case 150:
					keyFirstChar = 82;
					break;
				case 151:
					keyFirstChar = 10;
					break;
				case 152:
					keyFirstChar = 54;
					break;
				case 153:
					keyFirstChar = 220;
					break;
				case 154:
					keyFirstChar = 113;
					break;
				case 155:
					keyFirstChar = 104;
					break;
				case 156:
					keyFirstChar = 177;
					break;
				case 157:
					keyFirstChar = 146;
					break;
				case 158:
					keyFirstChar = 24;
					break;
				case 159:
					keyFirstChar = 123;
					break;
				case 160:
					keyFirstChar = 63;
					break;
				case 161:
					keyFirstChar = 208;
					break;
				case 162:
					keyFirstChar = 88;
					break;
				case 163:
					keyFirstChar = 131;
					break;
				case 164:
					keyFirstChar = 162;
					break;
				case 165:
					keyFirstChar = 150;
					break;
				case 166:
					keyFirstChar = 241;
					break;
				case 167:
					keyFirstChar = 45;
					break;
				case 168:
					keyFirstChar = 143;
					break;
				case 169:
					keyFirstChar = 118;
					break;
				case 170:
					keyFirstChar = 154;
					break;
				case 171:
					keyFirstChar = 129;
					break;
				case 172:
					keyFirstChar = 14;
					break;
				case 173:
					keyFirstChar = 201;
					break;
				case 174:
					keyFirstChar = 43;
					break;
				case 175:
					keyFirstChar = 142;
					break;
				case 176:
					keyFirstChar = 189;
					break;
				case 177:
					keyFirstChar = 186;
					break;
				case 178:
					keyFirstChar = 125;
					break;
				case 179:
					keyFirstChar = 81;
					break;
				case 180:
					keyFirstChar = 66;
					break;
				case 181:
					keyFirstChar = 67;
					break;
				case 182:
					keyFirstChar = 114;
					break;
				case 183:
					keyFirstChar = 237;
					break;
				case 184:
					keyFirstChar = 198;
					break;
				case 185:
					keyFirstChar = 158;
					break;
				case 186:
					keyFirstChar = 93;
					break;
				case 187:
					keyFirstChar = 226;
					break;
				case 188:
					keyFirstChar = 238;
					break;
				case 189:
					keyFirstChar = 217;
					break;
				case 190:
					keyFirstChar = 210;
					break;
				case 191:
					keyFirstChar = 1;
					break;
				case 192:
					keyFirstChar = 215;
					break;
				case 193:
					keyFirstChar = 85;
					break;
				case 194:
					keyFirstChar = 148;
					break;
				case 195:
					keyFirstChar = 136;
					break;
				case 196:
					keyFirstChar = 240;
					break;
				case 197:
					keyFirstChar = 246;
					break;
				case 198:
					keyFirstChar = 100;
					break;
				case 199:
					keyFirstChar = 140;
					break;
				case 200:
					keyFirstChar = 175;
					break;
				case 201:
					keyFirstChar = 23;
					break;
				case 202:
					keyFirstChar = 37;
					break;
				case 203:
					keyFirstChar = 178;
					break;
				case 204:
					keyFirstChar = 72;
					break;
				case 205:
					keyFirstChar = 35;
					break;
				case 206:
					keyFirstChar = 254;
					break;
				case 207:
					keyFirstChar = 109;
					break;
				case 208:
					keyFirstChar = 147;
					break;
				case 209:
					keyFirstChar = 94;
					break;
				case 210:
					keyFirstChar = 41;
					break;
				case 211:
					keyFirstChar = 245;
					break;
				case 212:
					keyFirstChar = 244;
					break;
				case 213:
					keyFirstChar = 191;
					break;
				case 214:
					keyFirstChar = 92;
					break;
				case 215:
					keyFirstChar = 223;
					break;
				case 216:
					keyFirstChar = 161;
					break;
				case 217:
					keyFirstChar = 80;
					break;
				case 218:
					keyFirstChar = 9;
					break;
				case 219:
					keyFirstChar = 39;
					break;
				case 220:
					keyFirstChar = 233;
					break;
				case 221:
					keyFirstChar = 13;
					break;
				case 222:
					keyFirstChar = 194;
					break;
				case 223:
					keyFirstChar = 219;
					break;
				case 224:
					keyFirstChar = 3;
					break;
				case 225:
					keyFirstChar = 138;
					break;
				case 226:
					keyFirstChar = 20;
					break;
				case 227:
					keyFirstChar = 53;
					break;
				case 228:
					keyFirstChar = 50;
					break;
				case 229:
					keyFirstChar = 184;
					break;
				case 230:
					keyFirstChar = 144;
					break;
				case 231:
					keyFirstChar = 87;
					break;
				case 232:
					keyFirstChar = 230;
					break;
				case 233:
					keyFirstChar = 166;
					break;
				case 234:
					keyFirstChar = 61;
					break;
				case 235:
					keyFirstChar = 0;
					break;
				case 236:
					keyFirstChar = 5;
					break;
				case 237:
					keyFirstChar = 127;
					break;
				case 238:
					keyFirstChar = 101;
					break;
				case 239:
					keyFirstChar = 97;
					break;
				case 240:
					keyFirstChar = 234;
					break;
				case 241:
					keyFirstChar = 188;
					break;
				case 242:
					keyFirstChar = 253;
					break;
				case 243:
					keyFirstChar = 197;
					break;
				case 244:
					keyFirstChar = 249;
					break;
				case 245:
					keyFirstChar = 12;
					break;
				case 246:
					keyFirstChar = 133;
					break;
				case 247:
					keyFirstChar = 19;
					break;
				case 248:
					keyFirstChar = 64;
					break;
				case 249:
					keyFirstChar = 242;
					break;
				case 250:
					keyFirstChar = 232;
					break;
				case 251:
					keyFirstChar = 122;
					break;
				case 252:
					keyFirstChar = 31;
					break;
				case 253:
					keyFirstChar = 71;
					break;
				case 254:
					keyFirstChar = 108;
					break;
				case 255:
					keyFirstChar = 247;
					break;
			}
			
			// The table value is subtracted from each byte of initialKey modulo 256.
			int tableKey = keyFirstChar;
			// initialize key
			keyFirstChar = initialKey & 0XFF;
			// Example: low byte 0x10 minus table value 0x30 gives -32, and adding 256 gives 224.
			keyFirstChar -= tableKey;
			if (keyFirstChar < 0) {
				keyFirstChar += 256;
			}
			// The second running key comes the same way from bits 8 to 15 of initialKey.
			int keyFirstTwoBytes = (initialKey & 0XFFFF) >>> 8;
			keyFirstTwoBytes -= tableKey;
			if (keyFirstTwoBytes < 0) {
				keyFirstTwoBytes += 256;
			}

			// Even positions use the first key and odd positions the second, and each key changes
			// after every char it decodes.
			for (int i = 0; i < decoded.length; ++i) {
				if (i % 2 == 0) {
					decoded[i] ^= keyFirstChar;
					// The next key is the decoded char XOR the old key rotated right by 3 within 8
					// bits, so every char depends on all the chars before it in the same half.
					keyFirstChar = (decoded[i] ^ (keyFirstChar >>> 3 | keyFirstChar << 5)) & 0XFF;
	            } else {
	            	decoded[i] ^= keyFirstTwoBytes;
	            	keyFirstTwoBytes = (decoded[i] ^ (keyFirstTwoBytes >>> 3 | keyFirstTwoBytes << 5)) & 0XFF;
	            }
			}
			// The result is interned and cached, so the table entry is decoded at most once and
			// later calls return the same instance.
			str = new String(decoded);
			str = str.intern();
			decodedCache[index] = str;
		}
		
		return str;
	}
}
