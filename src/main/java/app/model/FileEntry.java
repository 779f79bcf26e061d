/*
 * Records a file's name, size and last-access time, plus the results of matching it against files
 * on disk. classifyFiles looks up a list of names in the entries, ignoring case, and compares each
 * match's recorded size with the file's current length. It sorts matches into changed and
 * unchanged, and unknown names into unmatched. The two sort helpers order lists of FileEntry by
 * name or by last access.
 */
package app.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FileEntry {
    public String name;
    public int size;
    public double lastAccessed;
    public Object payload;
    public boolean selected;
    public boolean checked;
    public String matchedName;
    public int newSize;
    public double newModified;
    public String extra;
    public boolean hidden;

    private static class NameComparator implements Comparator {

        public int compare(Object a, Object b) {
            return ((FileEntry) a).name.compareToIgnoreCase(((FileEntry) b).name);
        }
    }

    public static class FileMatchResult {
        public ArrayList changed;
        public ArrayList unchanged;
        public ArrayList unmatched;

        public FileMatchResult() {
            this.changed = new ArrayList();
            this.unchanged = new ArrayList();
            this.unmatched = new ArrayList();
        }
    }

    // newest first
    private static class LastAccessComparator implements Comparator {

        public int compare(Object a, Object b) {
            return Double.compare(((FileEntry) b).lastAccessed, ((FileEntry) a).lastAccessed);
        }
    }

    public FileEntry() {
    }

    /**
     * `folder` is joined to each name directly, so it must end with a separator. Example: an entry
     * "Notes.txt" of size 120 and the name "notes.TXT" whose file is 150 bytes long give a changed
     * entry with newSize 150 and matchedName "notes.TXT".
     */
    public static FileMatchResult classifyFiles(ArrayList names, ArrayList entries, String folder) {
        FileMatchResult result = new FileMatchResult();
        HashMap nameLookup = new HashMap();
        if (entries != null) {
            for (FileEntry entry : (ArrayList<FileEntry>) entries) {
                String lower = entry.name.toLowerCase();
                // With duplicate names differing only in case, the first entry wins.
                if (!nameLookup.containsKey(lower)) {
                    nameLookup.put(lower, entry);
                }
            }
        }
        for (String name : (ArrayList<String>) names) {
            String lower = name.toLowerCase();
            FileEntry entry = (FileEntry) nameLookup.get(lower);
            if (entry != null) {
                entry.matchedName = name;
                // Without a folder there is nothing to compare, so every match counts as changed.
                if (folder == null) {
                    result.changed.add(entry);
                } else {
                    // File.length returns 0 for a missing file, so a missing file matches only an
                    // entry of size 0.
                    int actualSize = (int) new File(folder + name).length();
                    if (actualSize == entry.size) {
                        result.unchanged.add(entry);
                    } else {
                        entry.newSize = actualSize;
                        // Converts milliseconds to seconds, so 1500 ms becomes 1.5.
                        entry.newModified = (double)new File(folder + name).lastModified() / 1000.0;
                        result.changed.add(entry);
                    }
                }
            } else {
                result.unmatched.add(name);
            }
        }
        return result;
    }

    /**
     * The list must hold FileEntry objects; they are ordered newest first.
     */
    public static void sortByLastAccessed(ArrayList names) {
        Collections.sort(names, new LastAccessComparator());
    }

    public static void sortByName(ArrayList names) {
        Collections.sort(names, new NameComparator());
    }

    /**
     * Strips only a lowercase ".txt": "a.txt" becomes "a", while "a.TXT" is returned as it is.
     */
    public String getBaseName() {
        if (name == null) {
            return null;
        }
        if (name.endsWith(".txt")) {
            return name.substring(0, name.length() - ".txt".length());
        }
        return name;
    }
}
