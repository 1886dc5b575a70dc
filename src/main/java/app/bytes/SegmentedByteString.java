package app.bytes;

import java.util.Arrays;

/**
 * An immutable byte string composed of segmented byte arrays.
 */
final class SegmentedByteString extends ByteString {
    final transient byte[][] segments;
    /**
     * directory has two halves of segments.length entries each. Entry i is the running end offset
     * of segment i within this string, and entry segments.length + i is where its bytes start in
     * segments[i]. Segments of 3 and 5 bytes starting at 10 and 0 give {3, 8, 10, 0}.
     */
    final transient int[] directory;

    SegmentedByteString(Buffer buffer, int byteCount) {
        super(null);
        Util.checkOffsetAndCount(buffer.size, 0, byteCount);

        Segment s = buffer.head;
        int pos = 0;
        int segmentCount = 0;
        // A segment with s.c equal to s.b adds no bytes and would repeat an end offset, which
        // breaks the binary search in b(), so it is rejected.
        for (int c = 0; c < byteCount;) {
            if (s.c == s.b) {
                throw new AssertionError("s.limit == s.pos");
            }
            c += (s.c - s.b);
            segmentCount++;
            s = s.f;
        }

        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];

        s = buffer.head;
        for (int i = 0; pos < byteCount; i++) {
            // The data arrays are referenced, not copied.
            segments[i] = s.data;
            pos += (s.c - s.b);
            // Prevent ByteString overrun.
            if (pos > byteCount) {
                // Only the last segment can pass byteCount, because the loop stops as soon as pos
                // reaches it.
                pos = byteCount;
            }
            directory[i] = pos;
            directory[segments.length + i] = s.b;
            s.d = true;
            s = s.f;
        }
    }

    /**
     * Each of these copies every byte into a contiguous ByteString on every call and delegates to
     * it.
     */
    @Override public String a() {
        return toByteString().a();
    }

    @Override public String b() {
        return toByteString().b();
    }

    @Override public String f() {
        return toByteString().f();
    }

    @Override public ByteString g() {
        return toByteString().g();
    }

    @Override public ByteString c() {
        return toByteString().c();
    }

    @Override public ByteString d() {
        return toByteString().d();
    }

    @Override public ByteString e() {
        return toByteString().e();
    }

    @Override public ByteString substring(int beginIndex, int endIndex) {
        return toByteString().substring(beginIndex, endIndex);
    }

    @Override public byte getByte(int pos) {
        Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
        int segment = b(pos);
        int segmentOffset = segment == 0 ? 0 : directory[segment - 1];
        int segmentPos = directory[segments.length + segment];
        // With {3, 8, 10, 0}, pos 5 lies in segment 1, which starts at offset 3 and array index 0,
        // so this reads segments[1][2].
        return segments[segment][pos - segmentOffset + segmentPos];
    }

    /** Returns the index of the segment that contains the byte at {@code pos}. */
    private int b(int pos) {
        // Searching for pos + 1 among the running end offsets finds the first segment ending after
        // pos. With ends {3, 8}, pos 2 hits index 0 exactly and pos 3 misses with insertion point
        // 1. This needs strictly increasing ends.
        int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);
        return i >= 0 ? i : ~i;
    }

    @Override public int size() {
        return directory[segments.length - 1];
    }

    @Override public byte[] toByteArray() {
        byte[] result = new byte[directory[segments.length - 1]];
        int segmentOffset = 0;
        for (int s = 0, length = segments.length; s < length; s++) {
            int segmentPos = directory[length + s];
            int nextSegmentOffset = directory[s];
            System.arraycopy(segments[s], segmentPos, result, segmentOffset, nextSegmentOffset - segmentOffset);
            segmentOffset = nextSegmentOffset;
        }
        return result;
    }

    @Override void write(Buffer buffer) {
        int segmentOffset = 0;
        for (int s = 0, length = segments.length; s < length; s++) {
            int segmentPos = directory[length + s];
            int nextSegmentOffset = directory[s];

            // The new Segment wraps the same array over the same byte range, so no bytes are
            // copied.
            Segment segment = new Segment(segments[s],
                    segmentPos, segmentPos + nextSegmentOffset - segmentOffset,
                    true, false);
            if (buffer.head == null) {
                segment.g = segment.f = segment;
                buffer.head = segment;
            } else {
                buffer.head.g.push(segment);
            }
            segmentOffset = nextSegmentOffset;
        }
        buffer.size += segmentOffset;
    }

    @Override public boolean rangeEquals(int offset, ByteString other,
                                         int otherOffset, int byteCount) {
        // Out-of-range requests return false instead of throwing.
        if (offset < 0 || offset > size() - byteCount) {
            return false;
        }

        // Go segment-by-segment through this segmented byte string, invoking rangeEquals() on each
        // segment.
        int s = b(offset);
        while (byteCount > 0) {
            int segmentOffset = (s == 0) ? 0 : directory[s - 1];
            // This is directory[s] - offset, the bytes segment s still holds from offset. With
            // ends {3, 8}, offset 2 and byteCount 4, the steps compare 1 byte and then 3.
            int stepSize = Math.min(byteCount, segmentOffset + (directory[s] - segmentOffset) - offset);
            int segmentPos = directory[segments.length + s];
            if (!other.rangeEquals(otherOffset, segments[s],
                    segmentPos + offset - segmentOffset, stepSize)) {
                return false;
            }

            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
            s++;
        }

        return true;
    }

    @Override public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        if (offset < 0 || offset > size() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }

        // Go segment-by-segment through this segmented byte string, invoking rangeEquals() on each
        // segment.
        int s = b(offset);
        while (byteCount > 0) {
            int segmentOffset = (s == 0) ? 0 : directory[s - 1];
            int stepSize = Math.min(byteCount, segmentOffset + (directory[s] - segmentOffset) - offset);
            int segmentPos = directory[segments.length + s];
            if (!Util.arrayRangeEquals(
                    segments[s], segmentPos + offset - segmentOffset, other, otherOffset, stepSize)) {
                return false;
            }

            offset += stepSize;
            otherOffset += stepSize;
            byteCount -= stepSize;
            s++;
        }

        return true;
    }

    private ByteString toByteString() {
        return new ByteString(toByteArray());
    }

    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof ByteString) {
            ByteString that = (ByteString) o;
            // Equality is by content with any ByteString.
            return that.size() == size() && rangeEquals(0, that, 0, size());
        } else {
            return false;
        }
    }

    @Override public int hashCode() {
        int result = hash;
        // A hash of 0 means not yet computed, so a string whose hash really is 0 recomputes it on
        // every call.
        if (result != 0) return result;

        // This gives the same value as Arrays.hashCode over toByteArray(), without building the
        // array.
        result = 1;
        int segmentOffset = 0;
        for (int s = 0, length = segments.length; s < length; s++) {
            byte[] segment = segments[s];
            int segmentPos = directory[length + s];
            int nextSegmentOffset = directory[s];
            int segmentSize = nextSegmentOffset - segmentOffset;

            for (int i = segmentPos, limit = segmentPos + segmentSize; i < limit; i++) {
                result = 31 * result + segment[i];
            }
            segmentOffset = nextSegmentOffset;
        }
        hash = result;
        return result;
    }

    @Override public String toString() {
        return toByteString().toString();
    }
}
