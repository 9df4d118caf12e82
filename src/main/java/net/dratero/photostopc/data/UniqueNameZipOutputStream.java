/*
 * A zip stream that remembers every entry name passed to putNextEntry, so makeUniqueName can
 * propose an unused one; a returned name is reserved only once an entry with it is put.
 */
package net.dratero.photostopc.data;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UniqueNameZipOutputStream extends ZipOutputStream {
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("^(.+/)?([^/]+?)(\\.[^./]*)?$");
    private HashSet<String> entryNames = new HashSet<String>();

    public UniqueNameZipOutputStream(OutputStream oStream) {
        super(oStream);
    }

    @Override
    public void putNextEntry(ZipEntry entry) throws IOException {
        super.putNextEntry(entry);
        // The name is added after the super call, so it is recorded only if opening the entry did
        // not throw.
        this.entryNames.add(entry.getName());
    }

    public String makeUniqueName(String validName) {
        // '%' in the name is doubled, so the name survives the format with the number below.
        String escapedName = validName.replace("%", "%%");
        String variation = String.format("%s___%s", escapedName, "%d"); // "%d" is passed as an argument so it survives this first format
        String candidate = validName;
        // For example, with "a/b.txt" taken this tries "a/b (2).txt", then "a/b (3).txt" and so
        // on; a name the pattern cannot split, such as "d/", becomes "d/___2".
        for (int ind = 2; this.entryNames.contains(candidate); ind++) {
            if (ind == 2) {
                Matcher mtchFileName = FILE_NAME_PATTERN.matcher(escapedName);
                if (mtchFileName.find())
                    variation = String.format("%s%s (%s)%s",
                                              (mtchFileName.group(1) == null? "": mtchFileName.group(1)),
                                              mtchFileName.group(2),
                                              "%d",
                                              (mtchFileName.group(3) == null? "": mtchFileName.group(3)));
            }
            // The doubled percent signs inside variation collapse back to single ones here.
            candidate = String.format(variation, ind);
        }
        return candidate;
    }
}
