// Stand-in for firebase-appindexing's com.google.firebase.appindexing.Indexable (not served).
// Plain: the entry goes to no index, so it carries nothing.
package com.google.firebase.appindexing;

public interface Indexable {

    class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(String url) {
            return this;
        }

        public Indexable build() {
            return new Indexable() {
            };
        }
    }
}
