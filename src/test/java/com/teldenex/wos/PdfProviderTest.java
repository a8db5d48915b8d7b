/*
 * Checks PdfProvider through the application's ContentResolver. A file written straight into
 * PdfProvider.dir is read back by the URI that uriFor builds, and a query reports its name and
 * byte count. The second test covers refusals: a non-PDF name, a name with a parent-directory step
 * and a missing file all fail to open and query to null, while an existing PDF still cannot be
 * written or inserted.
 */
package com.teldenex.wos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Cached PDFs handed out through the application's ContentResolver.
@RunWith(RobolectricTestRunner.class)
public class PdfProviderTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver cr = app.getContentResolver();

    @Test public void cachedPdfOpensWithNameAndSize() throws Exception {
        byte[] pdf = "%PDF-1.4 ticket".getBytes("UTF-8");
        // The file is written with java.nio, outside the provider, so the provider has to find it
        // by name alone.
        Files.write(PdfProvider.dir(app).toPath().resolve("ticket_7.pdf"), pdf);
        Uri u = PdfProvider.uriFor("ticket_7.pdf");
        try (InputStream in = cr.openInputStream(u)) { assertArrayEquals(pdf, in.readAllBytes()); }
        try (Cursor c = cr.query(u, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("ticket_7.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(pdf.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test public void refusesBadNamesMissingFilesAndWrites() throws Exception {
        Files.write(PdfProvider.dir(app).toPath().resolve("notes.txt"), new byte[] { 1 });
        // notes.txt does exist, so its refusal comes from the name and not from a missing file;
        // ticket_7.pdf exists for the write and insert checks further down.
        Files.write(PdfProvider.dir(app).toPath().resolve("ticket_7.pdf"), new byte[] { 1 });
        for (String name : new String[] { "notes.txt", "../ticket_7.pdf", "gone.pdf" }) {
            Uri u = PdfProvider.uriFor(name);
            assertThrows(FileNotFoundException.class, () -> cr.openInputStream(u));
            assertNull(cr.query(u, null, null, null, null));
        }
        Uri ok = PdfProvider.uriFor("ticket_7.pdf");
        assertThrows(FileNotFoundException.class, () -> cr.openOutputStream(ok));
        assertThrows(UnsupportedOperationException.class, () -> cr.insert(ok, new ContentValues()));
    }
}
