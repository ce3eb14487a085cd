// Stand-in for Firebase's inject Provider: gives an instance on demand.
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
