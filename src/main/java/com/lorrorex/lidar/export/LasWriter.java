package com.lorrorex.lidar.export;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes a LAS 1.4 point cloud with point data record format 7.
 *
 * <p>Format 7 carries GPS time, four-bit return counts, the classification byte and 16-bit RGB
 * in a 36-byte record.
 *
 * <p>The writer is streaming: the caller states the point count and the bounds up front, because
 * the header has both before the first point is known, and then pushes points one at a time.
 * Writing a different number of points than promised is detected on {@link #close()}.
 *
 * <p>Offsets are the lower bounds of the cloud, so the int32 coordinates stay small.
 */
public final class LasWriter implements AutoCloseable {

    /**
     * Fixed size of a LAS 1.4 header. writeHeader checks its own byte count against this.
     */
    public static final int HEADER_SIZE_BYTES = 375;
    public static final int POINT_RECORD_LENGTH_BYTES = 36;
    public static final int POINT_DATA_RECORD_FORMAT = 7;
    /** One unit in the file is 1/1024 of a block. */
    public static final double COORDINATE_SCALE = 0.0009765625;

    /** Written into the header so a reader can tell which tool made the file. */
    private static final String GENERATING_SOFTWARE = "LiDAR Scan mod";

    /**
     * Cut or zero-padded to exactly 32 bytes in the header, like GENERATING_SOFTWARE.
     */
    private static final String SYSTEM_IDENTIFIER = "Minecraft client scan";

    public static final byte CLASS_NEVER_CLASSIFIED = 0;
    public static final byte CLASS_UNCLASSIFIED = 1;
    public static final byte CLASS_GROUND = 2;
    public static final byte CLASS_LOW_VEGETATION = 3;
    /** "high vegetation" in the specification. */
    public static final byte CLASS_HIGH_VEGETATION = 5;

    public static final byte CLASS_BUILDING = 6;

    public static final byte CLASS_WATER = 9;

    private final OutputStream out;
    private final long pointCount;
    private final double offsetX;
    private final double offsetY;
    private final double offsetZ;
    private final double minX;
    private final double minY;
    private final double minZ;
    private final double maxX;
    private final double maxY;
    private final double maxZ;
    /**
     * One buffer is reused for every point, so a writer must not be fed from several threads at
     * once.
     */
    private final ByteBuffer record =
            ByteBuffer.allocate(POINT_RECORD_LENGTH_BYTES).order(ByteOrder.LITTLE_ENDIAN);
    private long written;

    /**
     * @param pointCount exact number of points that will follow
     * @param minX smallest x of the cloud; also used as the coordinate offset
     * @param maxX largest x of the cloud
     * @throws IOException if the header cannot be written
     */
    public LasWriter(
            OutputStream out,
            long pointCount,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ)
            throws IOException {
        this.out = out;
        this.pointCount = pointCount;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        // With the minimum as offset, every scaled coordinate is zero or positive.
        this.offsetX = minX;
        this.offsetY = minY;
        this.offsetZ = minZ;
        writeHeader();
    }

    /**
     * True when a LAS int32 can store {@code coordinate} at {@link #COORDINATE_SCALE}, measured
     * from {@code offset}. The comparison is done in double, before any narrowing to int.
     */
    public static boolean representable(double coordinate, double offset) {
        // Example: coordinate 100.5 with offset 100 gives 0.5 × 1024 = 512 units.
        double scaled = (coordinate - offset) / COORDINATE_SCALE;
        return scaled >= Integer.MIN_VALUE && scaled <= Integer.MAX_VALUE;
    }

    /**
     * Scaled int32 form of a coordinate; refuses values that do not fit instead of wrapping them.
     */
    static int scaled(double coordinate, double offset) {
        double scaled = (coordinate - offset) / COORDINATE_SCALE;
        if (scaled < Integer.MIN_VALUE || scaled > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "lidar: coordinate "
                            + coordinate
                            + " does not fit a LAS int32 at scale "
                            + COORDINATE_SCALE);
        }
        // Rounding to the nearest unit keeps the error within half a unit, 1/2048 of a block.
        return (int) Math.round(scaled);
    }

    private void writeHeader() throws IOException {
        ByteBuffer header =
                ByteBuffer.allocate(HEADER_SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN);

        header.put("LASF".getBytes(StandardCharsets.US_ASCII));
        header.putShort((short) 0); // file source id
        header.putShort((short) 0); // global encoding
        header.putInt(0); // project ID, four fields
        header.putShort((short) 0);
        header.putShort((short) 0);
        header.put(new byte[8]);
        header.put((byte) 1); // version major
        // Version 1.4 is required for the 64-bit count and extended return fields written below.
        header.put((byte) 4); // version minor -> LAS 1.4
        header.put(fixedAscii(SYSTEM_IDENTIFIER, 32));
        header.put(fixedAscii(GENERATING_SOFTWARE, 32));
        header.putShort((short) 1); // creation day of year – not tracked
        header.putShort((short) 1970); // creation year
        header.putShort((short) HEADER_SIZE_BYTES); // header size
        header.putInt(HEADER_SIZE_BYTES); // no VLRs and no user data, so data starts right here
        header.putInt(0); // number of variable length records
        header.put((byte) POINT_DATA_RECORD_FORMAT);
        header.putShort((short) POINT_RECORD_LENGTH_BYTES);
        header.putInt(0); // legacy 32-bit point count; zero means: read the 1.4 field

        // 20 bytes: the five legacy return-count fields. Format 7 uses the extended fields
        // instead, so these stay zero.
        header.put(new byte[20]);

        // The same scale is used on all three axes, so one unit is 1/1024 block everywhere.
        header.putDouble(COORDINATE_SCALE);
        header.putDouble(COORDINATE_SCALE);
        header.putDouble(COORDINATE_SCALE);
        header.putDouble(offsetX);
        header.putDouble(offsetY);
        header.putDouble(offsetZ);
        // the specification lists max before min for each axis
        header.putDouble(maxX);
        header.putDouble(minX);
        header.putDouble(maxY);
        header.putDouble(minY);
        header.putDouble(maxZ);
        header.putDouble(minZ);

        header.putLong(0L); // no start-of-waveform data
        header.putLong(0L); // no start-of-first-extended-variable-length-record
        header.putInt(0); // number of extended variable length records

        header.putLong(pointCount); // 64-bit point count
        // Fifteen 64-bit counts, one per return number. Only return 1 is nonzero because
        // writePoint is always called with return 1.
        ByteBuffer byReturn = ByteBuffer.allocate(15 * Long.BYTES).order(ByteOrder.LITTLE_ENDIAN);
        byReturn.putLong(pointCount); // all points are return 1
        header.put(byReturn.array());

        // The fields above add up to 375 bytes. Adding or removing a field trips this check before
        // anything reaches the stream.
        if (header.position() != HEADER_SIZE_BYTES) {
            throw new IllegalStateException(
                    "lidar: LAS header is "
                            + header.position()
                            + " bytes, the specification requires "
                            + HEADER_SIZE_BYTES);
        }
        out.write(header.array());
    }

    /**
     * Writes one record.
     *
     * @param red 0..65535, channel at full 16-bit depth
     * @param intensity 0..65535
     * @param returnNumber 1..15, which echo this point is
     * @param returnCount 1..15, how many echoes this pulse produced
     * @param timeSeconds time of the point
     * @param pointSourceId 1..65535, source this point originates from
     */
    public void writePoint(
            double x,
            double y,
            double z,
            int red,
            int green,
            int blue,
            int intensity,
            byte classification,
            int returnNumber,
            int returnCount,
            double timeSeconds,
            int pointSourceId,
            short scanAngleRaw)
            throws IOException {
        record.clear();
        record.putInt(scaled(x, offsetX));
        record.putInt(scaled(y, offsetY));
        record.putInt(scaled(z, offsetZ));
        // CloudExport passes at most 255 × 256 = 65280. The clamp only guards other callers.
        record.putShort((short) clamp(intensity, 0, 0xFFFF));

        // low nibble: return number, high nibble: number of returns
        int returns =
                (clamp(returnNumber, 1, 15) & 0x0F)
                        | ((clamp(returnCount, 1, 15) & 0x0F) << 4);
        // Return 1 of 1 packs to 0x11.
        record.put((byte) returns);

        record.put((byte) 0); // flags: synthetic, key point, withheld, overlap all clear
        record.put(classification);
        record.put((byte) 0); // user data
        // The raw angle is passed through unchanged. PlyWriter converts the same value at 0.006
        // degrees per unit.
        record.putShort(scanAngleRaw);
        record.putShort((short) clamp(pointSourceId, 1, 0xFFFF));
        // GPS time field. CloudExport gives every point the same game-time value.
        record.putDouble(timeSeconds);
        record.putShort((short) clamp(red, 0, 0xFFFF));
        record.putShort((short) clamp(green, 0, 0xFFFF));
        record.putShort((short) clamp(blue, 0, 0xFFFF));

        if (record.position() != POINT_RECORD_LENGTH_BYTES) {
            // a wrong record length makes every following point unreadable, so fail loudly here
            throw new IllegalStateException(
                    "lidar: LAS point record is "
                            + record.position()
                            + " bytes, format "
                            + POINT_DATA_RECORD_FORMAT
                            + " requires "
                            + POINT_RECORD_LENGTH_BYTES);
        }
        // The writer only counts the record after it has been fully written.
        out.write(record.array(), 0, POINT_RECORD_LENGTH_BYTES);
        written++;
    }

    public long written() {
        return written;
    }

    @Override
    public void close() throws IOException {
        if (written != pointCount) {
            // Flushed before throwing so the bytes already written reach the stream. The file
            // stays with a header count that does not match.
            out.flush();
            // the header in front of the stream now states a wrong point count
            throw new IOException(
                    "lidar: the header promises "
                            + pointCount
                            + " points but "
                            + written
                            + " were written");
        }
        out.flush();
    }

    /** 8-bit to 16-bit colour channel: 255 maps to 65535, so pure white stays pure white. */
    public static int channelTo16Bit(int channel8Bit) {
        int value = clamp(channel8Bit, 0, 0xFF);
        // Multiplying by 257 spreads 0..255 over 0..65535. For example, 128 becomes 32896.
        return value * 257;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** ASCII padded with zeroes to an exact field width; longer text is cut off. */
    private static byte[] fixedAscii(String text, int length) {
        byte[] result = new byte[length];
        byte[] source = text.getBytes(StandardCharsets.US_ASCII);
        // Unused bytes stay zero, so a short name is zero-padded to the full width.
        System.arraycopy(source, 0, result, 0, Math.min(source.length, length));
        return result;
    }
}
