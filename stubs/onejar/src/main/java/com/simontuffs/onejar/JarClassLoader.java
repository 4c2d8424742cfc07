/*
 * Stand-in for com.simontuffs.onejar.JarClassLoader, the class loader of One-JAR launchers, which no
 * served package holds. CurrentVersion only checks for it and asks it for a resource; the client's
 * jar is a plain runnable jar, so this loader is never the one that loads the client.
 */
package com.simontuffs.onejar;

public class JarClassLoader extends ClassLoader {

    public JarClassLoader(ClassLoader parent) {
        super(parent);
    }
}
