/*
 * Range has the same shape as Interval: immutable long start and end with tags 1 and 2. It is the
 * value that Header carries. Builder fields start at 0, so newBuilder().build() gives start 0 and
 * end 0.
 */
package wire;

import schema.Tag;

public final class Range {
    private static final Range EMPTY = new Range.Builder().build();
    private final long start;
    private final long end;

    Range(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Tag(
            tag = 1
    )
    public long getStart() {
        return this.start;
    }

    @Tag(
            tag = 2
    )
    public long getEnd() {
        return this.end;
    }

    public static final class Builder {
        private long start = 0L;
        private long end = 0L;

        Builder() {
        }

        /**
         * Values are copied as they are, and start is not required to be at most end.
         */
        public Range build() {
            return new Range(this.start, this.end);
        }

        public Builder setStart(long start) {
            this.start = start;
            return this;
        }

        public Builder setEnd(long end) {
            this.end = end;
            return this;
        }
    }
}
