/*
 * Header is an immutable wrapper around one Range, built through its Builder, and getRange carries
 * tag 1. A builder with no range set gives a Header whose range is null, which is how EMPTY is
 * built.
 */
package wire;

import schema.Tag;

public final class Header {
    private static final Header EMPTY = new Header.Builder().build();
    private final Range range;

    Header(Range range) {
        this.range = range;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Tag(
            tag = 1
    )
    public Range getRange() {
        return this.range;
    }

    public static final class Builder {
        private Range range = null;

        Builder() {
        }

        public Header build() {
            return new Header(this.range);
        }

        public Builder setRange(Range range) {
            this.range = range;
            return this;
        }
    }
}
