/*
 * Interval is an immutable pair of long start and end values, built through Builder, where both
 * default to 0. Start has tag 1 and end has tag 2, even though getEnd is declared first.
 */
package wire;

import schema.Tag;

public final class Interval {
    private static final Interval EMPTY = new Interval.Builder().build();
    private final long start;
    private final long end;

    Interval(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Tag(
            tag = 2
    )
    public long getEnd() {
        return this.end;
    }

    @Tag(
            tag = 1
    )
    public long getStart() {
        return this.start;
    }

    public static final class Builder {
        private long start = 0L;
        private long end = 0L;

        Builder() {
        }

        /**
         * No ordering check is made: start 10 and end 5 build an Interval that holds exactly 10
         * and 5.
         */
        public Interval build() {
            return new Interval(this.start, this.end);
        }

        public Builder setEnd(long end) {
            this.end = end;
            return this;
        }

        public Builder setStart(long start) {
            this.start = start;
            return this;
        }
    }
}
