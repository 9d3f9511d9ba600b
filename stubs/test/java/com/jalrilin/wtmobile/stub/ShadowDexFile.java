/*
 * Stand-in for a device's dalvik.system.DexFile, registered as a Robolectric shadow in
 * robolectric.properties: Robolectric's own DexFile throws a NullPointerException from entries().
 * As a device lists its APK's dex, this lists the app's compiled classes: those of the class-path
 * folders named "classes". UtilManager finds the services to keep alive and the plugin BOs that way.
 */
package com.jalrilin.wtmobile.stub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import dalvik.system.DexFile;

@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected Enumeration<String> entries() {
        List<String> names = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File folder = new File(entry);
            if (folder.isDirectory() && folder.getName().equals("classes")) {
                list(folder, "", names);
            }
        }
        return Collections.enumeration(names);
    }

    private static void list(File folder, String prefix, List<String> names) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                list(file, prefix + file.getName() + ".", names);
            } else if (file.getName().endsWith(".class")) {
                names.add(prefix + file.getName().substring(0, file.getName().length() - ".class".length()));
            }
        }
    }
}
