/*
 * Selects which entries a listing returns: files, directories, or both.
 */
package org.gardavan.brackets.ufl;

public enum FileType {
    FILE, DIRECTORY, ALL;
}
