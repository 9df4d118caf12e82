/*
 * Checks makeUniqueName on names added to one zip. A repeated name gets " (2)", " (3)" and so on
 * before its last extension, and a name without an extension gets the number at the end. add
 * writes an entry under each returned name, so later calls see the earlier names.
 */
package net.dratero.photostopc.data;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.Assert.assertEquals;

public class UniqueNameZipOutputStreamTest {
    private final UniqueNameZipOutputStream zip = new UniqueNameZipOutputStream(new ByteArrayOutputStream());

    private String add(String name) throws Exception {
        String unique = zip.makeUniqueName(name);
        zip.putNextEntry(new ZipEntry(unique));
        zip.closeEntry();
        return unique;
    }

    @Test
    public void clashingNamesAreNumberedBeforeTheLastExtension() throws Exception {
        assertEquals("dir/a.b.jpg", add("dir/a.b.jpg"));
        assertEquals("dir/a.b (2).jpg", add("dir/a.b.jpg"));
        assertEquals("dir/a.b (3).jpg", add("dir/a.b.jpg"));
        assertEquals("dir/noext", add("dir/noext"));
        assertEquals("dir/noext (2)", add("dir/noext"));
        // A bare folder name that repeats becomes dir/___2 rather than taking the bracketed form.
        assertEquals("dir/", add("dir/"));
        assertEquals("dir/___2", add("dir/"));
    }
}
