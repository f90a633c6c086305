/*
 * Pairs a file name with its raw bytes as a value object whose equality and hash use the name and
 * the array contents. The factory refuses unusable input by returning null, which DataHolder
 * relies on to filter out bad imports.
 */
package com.obnefen.ev3.sharing;

import java.util.Arrays;

public class ImportFile {

    String fileName;
    byte[] fileContents;

    public ImportFile(String fileName, byte[] fileContents) {
        this.fileName = fileName;
        this.fileContents = fileContents;
    }

    /**
     * Returns null when the name is null or blank after trimming or the contents are null or
     * empty; for example ("  ", {1}) gives null, while ("a.ev3", {1}) gives an object.
     */
    public static ImportFile createImportFile(String name, byte[] contents) {

        ImportFile importFile = null;

        if (name != null && !"".equals(name.trim()) && contents != null && contents.length != 0)
            importFile = new ImportFile(name, contents);

        return importFile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o instanceof ImportFile) {
            ImportFile that = (ImportFile) o;

            // Arrays.equals compares element by element, so two distinct arrays holding the same
            // bytes count as equal.
            return (this.fileName.equals(that.fileName)) && Arrays.equals(this.fileContents, that.fileContents);
        } else
            return false;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal objects always hash alike.
        int result = fileName.hashCode();
        return 31 * result + Arrays.hashCode(fileContents);
    }

}
