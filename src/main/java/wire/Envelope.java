/*
 * Envelope is an immutable record of a span, a list of sections, a header and a name, built
 * through its Builder. Each getter carries a @Tag number from 1 to 4, and toByteArray passes the
 * whole object to Encoder.encode.
 */
package wire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import codec.Encoder;
import schema.Tag;

public final class Envelope {
    /**
     * A default instance built from an untouched builder, with null span and header, no items and
     * an empty name.
     */
    private static final Envelope EMPTY = new Envelope.Builder().build();
    private final Interval span;
    private final List<Section> items;
    private final Header header;
    private final String name;

    /**
     * Package-private, so code outside this package has to use Builder; the list is stored as it
     * is given.
     */
    Envelope(Interval span, List<Section> items, Header header, String name) {
        this.span = span;
        this.items = items;
        this.header = header;
        this.name = name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Tag(
            tag = 4
    )
    public String getName() {
        return this.name;
    }

    @Tag(
            tag = 3
    )
    public Header getHeader() {
        return this.header;
    }

    @Tag(
            tag = 2
    )
    public List<Section> getItems() {
        // When built by Builder this is an unmodifiable copy of the builder's list, so addItem
        // calls on that builder after build() do not show up here.
        return this.items;
    }

    @Tag(
            tag = 1
    )
    public Interval getSpan() {
        return this.span;
    }

    public byte[] toByteArray() {
        return Encoder.encode(this);
    }

    public static final class Builder {
        private Interval span = null;
        private List<Section> items = new ArrayList<>();
        private Header header = null;
        /**
         * The name starts as an empty string, while span and header start as null.
         */
        private String name = "";

        Builder() {
        }

        /**
         * Items are appended in call order, and no null check is made.
         */
        public Builder addItem(Section item) {
            this.items.add(item);
            return this;
        }

        public Envelope build() {
            // The builder can still be used after build, because each build takes a fresh snapshot
            // of the items so far: adding A, building, then adding B and building again gives [A]
            // and then [A, B].
            return new Envelope(this.span, Collections.unmodifiableList(new ArrayList<>(this.items)), this.header, this.name);
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setHeader(Header header) {
            this.header = header;
            return this;
        }

        public Builder setSpan(Interval span) {
            this.span = span;
            return this;
        }
    }
}
