/*
 * Serves cached PDFs from the "pdf" subdirectory of the app cache to other apps through content
 * URIs. uriFor builds a URI from a filename, and openFile and query map it back through fileOf,
 * which accepts only names passing okName that exist as regular files. Writes are refused: insert
 * throws, while update and delete change nothing.
 */
package com.teldenex.wos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Read-only file vending for cached PDFs.
 *
 * Hands other apps a content:// URI for a single cached PDF so it can be opened
 * without any network access.
 */
public class PdfProvider extends ContentProvider {

  static final String AUTH = "com.teldenex.wos.pdf";
  private static final String TYPE = "application/pdf";

  /** Where PDFs are stored. */
  static File dir(Context c) {
    // The directory is made lazily on each call, so no setup step is needed before uriFor or
    // fileOf.
    File d = new File(c.getCacheDir(), "pdf");
    if (!d.exists()) d.mkdirs();
    return d;
  }

  /**
   * The name is percent-encoded here, and getLastPathSegment in fileOf decodes it again, so the
   * filename round-trips through the URI.
   */
  static Uri uriFor(String name) { return Uri.parse("content://" + AUTH + "/" + Uri.encode(name)); }
  /** True only for plain `.pdf` filenames made of letters, digits, '.', '_' and '-'. */
  static boolean okName(String n) { return n != null && n.matches("[A-Za-z0-9._-]{1,90}\\.pdf"); }

  File fileOf(Uri u) {
    String n = u == null ? null : u.getLastPathSegment();
    if (!okName(n)) return null;   // path guard — no traversal
    File f = new File(dir(getContext()), n);
    // Directories and missing files both yield null, which openFile turns into
    // FileNotFoundException and query into a null cursor.
    return f.isFile() ? f : null;
  }

  @Override public boolean onCreate() { return true; }
  @Override public String getType(Uri u) { return TYPE; }

  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    // Any mode beginning with "r" passes, and the descriptor is opened read-only whatever the rest
    // of the mode says.
    if (mode == null || !mode.startsWith("r")) throw new FileNotFoundException("read only");
    File f = fileOf(u);
    if (f == null) throw new FileNotFoundException("no such PDF");
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri u, String[] proj, String s, String[] a, String order) {
    File f = fileOf(u);
    if (f == null) return null;
    // A null projection means the display name and size columns, while any other requested column
    // stays null in the single row.
    if (proj == null) proj = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor c = new MatrixCursor(proj);
    Object[] row = new Object[proj.length];
    for (int i = 0; i < proj.length; i++) {
      if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = f.getName();
      else if (OpenableColumns.SIZE.equals(proj[i])) row[i] = f.length();
    }
    c.addRow(row);
    return c;
  }

  @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException("read only"); }
  /**
   * Update reports zero rows changed rather than throwing, unlike insert.
   */
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
}
