// Stand-in for Firebase's ComponentRegistrar: this Maven build has no Firebase dependency, and
// RegistrarProvider uses the type only to hold a registrar.
package com.google.firebase.components;

/**
 * Registers the components of a Firebase library.
 */
public interface ComponentRegistrar {
}
