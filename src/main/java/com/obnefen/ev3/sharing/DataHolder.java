/*
 * Holds files received for import in a process-wide singleton stack until another part of the
 * program takes them. addFileForImport validates input through ImportFile.createImportFile and
 * skips exact duplicates, and pop hands back the most recently added file first. hasData lets a
 * caller check before popping, and reset drops everything pending.
 */
package com.obnefen.ev3.sharing;

import android.util.Log;

import java.util.Stack;

public class DataHolder {

    private static final String TAG = DataHolder.class.getName();

    private static DataHolder instance;

    private Stack<ImportFile> data = new Stack<ImportFile>();

    public static DataHolder getInstance() {
        if (instance == null) {

            instance = new DataHolder();
        }

        return instance;
    }

    private DataHolder() {
    }

    /**
     * Null or blank names and null or empty contents are rejected by createImportFile; a duplicate
     * means same name and same bytes per ImportFile.equals, found by a linear scan of the stack.
     */
    public void addFileForImport(String name, byte[] data) {
        final ImportFile importFile = ImportFile.createImportFile(name, data);

        if (importFile == null) {

            Log.w(TAG, "File could not be imported - name: '" + name + "', contents: "
                    + ((data == null) ? "null" : data.length));

        } else if (this.data.contains(importFile)) {

            Log.w(TAG, "ImportFile " + importFile + " is already in the stack - ignoring add");

        } else {

            this.data.push(importFile);
        }

    }

    /**
     * Returns null on an empty stack instead of letting Stack.pop throw EmptyStackException.
     */
    public ImportFile pop() {

        ImportFile importFile = null;

        if (!data.empty()) {
            importFile = data.pop();
        }

        return importFile;
    }

    public boolean hasData() {

        return !data.empty();
    }

    public void reset() {

        data.clear();
    }
}
