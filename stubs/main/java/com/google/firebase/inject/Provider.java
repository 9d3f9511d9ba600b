// Stand-in for Firebase's inject.Provider: this Maven build has no Firebase dependency, so the
// interface RegistrarProvider implements is provided here.
package com.google.firebase.inject;

/**
 * Supplies an instance of T.
 */
public interface Provider<T> {
    T get();
}
