/*
 * Section is an immutable pair of a label and a list of Entry values, and Envelope holds a list of
 * them. The label has tag 1 and the entries tag 2. It is built through its Builder, where the
 * label defaults to an empty string and the entries to a new empty list.
 */
package wire;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import schema.Tag;

public final class Section {
    private static final Section EMPTY = new Section.Builder().build();
    private final String label;
    private final List<Entry> entries;

    Section(String label, List<Entry> entries) {
        this.label = label;
        this.entries = entries;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Tag(
            tag = 2
    )
    public List<Entry> getEntries() {
        return this.entries;
    }

    @Tag(
            tag = 1
    )
    public String getLabel() {
        return this.label;
    }

    public static final class Builder {
        private String label = "";
        private List<Entry> entries = new ArrayList<>();

        Builder() {
        }

        public Section build() {
            // Unlike Envelope.Builder, this wraps the builder's list without copying it, so later
            // changes to that list, or to a list passed to setEntries, show up in getEntries of
            // the built Section.
            return new Section(this.label, Collections.unmodifiableList(this.entries));
        }

        /**
         * Replaces the list rather than appending to it; a null list makes build throw
         * NullPointerException from unmodifiableList.
         */
        public Builder setEntries(List<Entry> entries) {
            this.entries = entries;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }
    }
}
