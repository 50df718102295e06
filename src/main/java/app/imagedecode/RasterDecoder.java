/*
 * Abstract Image I/O reader base that keeps per-reader index and stream-position fields and
 * supplies static helpers for comparing int arrays and subsampling rasters. A class-wide state
 * integer links them: the constructor, the helpers and getDefaultFlag read it, and
 * SingleItemIterator.next raises it whenever DecoderRegistry holds values. The class initializer
 * turns an initial 0 into 108. While state is 0, subsampleRaster returns without writing, and each
 * constructor call passes a fresh five-slot String array to DecoderRegistry. Stream metadata is
 * always reported as absent.
 */
package app.imagedecode;

import app.registry.DecoderRegistry;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

public abstract class RasterDecoder extends ImageReader {

    /**
     * Shared by every instance and by SingleItemIterator; only setState writes it.
     */
    private static int state;
    /**
     * The constructor starts these index fields at -1 and streamStart at Long.MIN_VALUE; only
     * lastIndex is readable from outside, through getLastIndex.
     */
    private int currentIndex;
    private long streamStart;
    private ArrayList entries;
    private int minIndex;
    private int lastIndex;

    // While state is 0 the result is the low bit of the first element instead of a comparison.
    private static boolean arraysEqual(int[] first, int[] second) {
        // Read once into a local, so the loop below sees one value throughout.
        int state = getState();

        try {
            // Two nulls are equal and a single null is not. Lengths must match before any element
            // is compared, so {1,2} against {1,2,3} is false at the length check.
            if(first == null && second == null) {
                return true;
            }

            if(first == null || second == null) {
                return false;
            }

            if(first.length != second.length) {
                return false;
            }

            int index = 0;
            // Elements are compared in order and the first mismatch returns false: {4,7} against
            // {4,8} passes index 0 and fails at index 1. Two empty arrays skip the loop and return
            // true.
            while(index < first.length) {
                int value = first[index];
                if(state == 0) {
                    return (value & 1) != 0;
                }

                if(value != second[index]) {
                    return false;
                }

                index++;
                if(state == 0) {
                    break;
                }
            }

            return true;
        } catch (RuntimeException e) {
            // passThrough returns its argument unchanged, so the same RuntimeException propagates.
            throw passThrough(e);
        }
    }

    // Copies every xStep-th sample of every yStep-th row of the source into consecutive target rows.
    private static final void subsampleRaster(Raster raster, int xStep, int yStep, WritableRaster target) {
        // getDefaultFlag is nonzero only while state is 0, and a nonzero flag makes every path
        // below return before any sample is written.
        int flag = getDefaultFlag();
        int minX = raster.getMinX();
        int minY = raster.getMinY();
        int width = raster.getWidth();
        int endY = minY + raster.getHeight();
        int dstMinX = target.getMinX();
        int dstMinY = target.getMinY();
        int dstWidth = target.getWidth();
        int numBands = raster.getSampleModel().getNumBands();
        int dataType = raster.getSampleModel().getDataType();
        // This is the ceiling of width / xStep. For width 10 and xStep 3 the kept columns are 0,
        // 3, 6 and 9, so dstLength is 4. Each target row is written from this array with dstWidth
        // values, so the target must be no wider than dstLength.
        int dstLength = (width + xStep - 1) / xStep;
        floatPath: {
            try {
                // Float and double rasters use float buffers, and every other data type leaves the
                // labelled block for the int path.
                if(dataType != DataBuffer.TYPE_FLOAT && dataType != DataBuffer.TYPE_DOUBLE) {
                    break floatPath;
                }
            } catch (RuntimeException e) {
                throw passThrough(e);
            }
            float[] rowSamples = new float[width];
            float[] subsampledSamples = new float[dstLength];
            int band = 0;
            // band advances once all rows of a band are copied. Continuing floatBandLoop reloads
            // bandCursor from band, and once band reaches numBands the check fails and the method
            // returns.
            floatBandLoop: while(true) {
                int bandCursor = band;
                floatBandCheck: while(bandCursor < numBands) {
                    int y = minY;
                    if(flag != 0) {
                        return;
                    }
                    int dstY = dstMinY;
                    while(y < endY) {
                        raster.getSamples(minX, y, width, 1, band, rowSamples);
                        int x = 0;
                        bandCursor = 0;
                        if(flag != 0) {
                            continue floatBandCheck;
                        }
                        int dstX = bandCursor;
                        // Copies sample x into slot dstX while x stays below width, then writes
                        // the reduced row once and moves y by yStep and the target row by one.
                        // With minY 0 and yStep 2, source rows 0, 2, 4 and so on land in
                        // consecutive target rows.
                        while(true) {
                            if(x < width) {
                                subsampledSamples[dstX] = rowSamples[x];
                                dstX++;
                                x += xStep;
                                try {
                                    if(flag != 0) {
                                        break;
                                    }
                                    if(flag == 0) {
                                        continue;
                                    }
                                } catch (RuntimeException e) {
                                    throw passThrough(e);
                                }
                            }
                            target.setSamples(dstMinX, dstY, dstWidth, 1, band, subsampledSamples);
                            y += yStep;
                            dstY++;
                            break;
                        }
                        if(flag != 0) {
                            break;
                        }
                    }
                    band++;
                    if(flag != 0) {
                        break;
                    }
                    continue floatBandLoop;
                }
                if(flag != 0) {
                    break;
                }
                return;
            }
        }
        // Every data type other than float or double goes through this int-buffer copy, which
        // steps through bands and rows the same way.
        int[] rowValues = new int[width];
        int[] subsampledValues = new int[dstLength];
        int band = 0;
        intBandLoop: while(true) {
            int bandCursor = band;
            while(bandCursor < numBands) {
                int y = minY;
                int dstY = dstMinY;
                while(true) {
                    if(y < endY) {
                        raster.getSamples(minX, y, width, 1, band, rowValues);
                        int x = 0;
                        bandCursor = 0;
                        if(flag != 0) {
                            break;
                        }
                        int dstX = bandCursor;
                        while(true) {
                            if(x < width) {
                                subsampledValues[dstX] = rowValues[x];
                                dstX++;
                                x += xStep;
                                try {
                                    if(flag != 0) {
                                        break;
                                    }
                                    if(flag == 0) {
                                        continue;
                                    }
                                } catch (RuntimeException e) {
                                    throw passThrough(e);
                                }
                            }
                            target.setSamples(dstMinX, dstY, dstWidth, 1, band, subsampledValues);
                            y += yStep;
                            dstY++;
                            break;
                        }
                        if(flag == 0) {
                            continue;
                        }
                    }
                    // Reached once y passes endY. The next band restarts through intBandLoop, and
                    // the outer break ends the method when no band remains.
                    band++;
                    if(flag != 0) {
                        return;
                    }
                    continue intBandLoop;
                }
            }
            break;
        }
    }

    protected RasterDecoder(ImageReaderSpi spi) {
        super(spi);
        // State is sampled before the fields are set. Only when it is 0 is a new five-slot String
        // array handed to DecoderRegistry.setValues.
        int currentState = getState();
        this.currentIndex = -1;
        this.streamStart = Long.MIN_VALUE;
        this.entries = new ArrayList();
        this.minIndex = -1;
        this.lastIndex = -1;
        if(currentState == 0) {
            DecoderRegistry.setValues(new String[5]);
        }

    }

    protected int getLastIndex() {
        return this.lastIndex;
    }

    /**
     * A null return tells Image I/O callers that there is no stream-level metadata.
     */
    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        return null;
    }

    public static void setState(int value) {
        state = value;
    }

    public static int getState() {
        return state;
    }

    /**
     * Yields 43 while state is 0 and 0 otherwise; subsampleRaster treats any nonzero value as a
     * signal to stop.
     */
    public static int getDefaultFlag() {
        int currentState = RasterDecoder.getState();
        try {
            if(currentState == 0) {
                return 43;
            }

            return 0;
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
    }

    /**
     * Returns the exception unchanged, so catch blocks can write throw passThrough(e) and rethrow
     * it as is.
     */
    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    static {
        // Runs once at class load. A state still at 0 becomes 108, so the state-0 branches apply
        // only after a later setState(0).
        if(getState() == 0) {
            setState(108);
        }
    }
}
