// Stand-in for the phone's shared-storage documents provider (the system's ExternalStorageProvider,
// authority com.android.externalstorage.documents), which the app reaches through the SAF folder
// picker, DocumentFile.fromTreeUri, openFileDescriptor and DocumentsContract.deleteDocument.
// It serves Environment.getExternalStorageDirectory() as the root "primary", with document ids like
// the real one: "primary:" + the path below that folder ("primary:Android/media/com.whatsapp/...").
// A plain ContentProvider that answers the DocumentsContract URIs: android.provider.DocumentsProvider
// cannot be used under Robolectric, whose ContentResolver calls the query form that
// DocumentsProvider makes final and refuses ("Pre-Android-O query format not supported").
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class ExternalStorageProvider extends ContentProvider {

    private static final String ROOT_ID = "primary";

    // DocumentsContract.deleteDocument sends this call with the document URI in this extra
    private static final String METHOD_DELETE_DOCUMENT = "android:deleteDocument";
    private static final String EXTRA_URI = "uri";

    private static final String[] ROOT_PROJECTION = {Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS,
            Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES};

    private static final String[] DOCUMENT_PROJECTION = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * .../root, .../document/ID, .../document/ID/children, .../tree/ID, .../tree/ID/document/ID and
     * .../tree/ID/document/ID/children. A missing document gives null, as DocumentsProvider does.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        try {
            if (segments.get(0).equals("root")) {
                return queryRoots(projection);
            }
            String documentId = getDocumentId(uri);
            if (segments.get(segments.size() - 1).equals("children")) {
                return queryChildDocuments(documentId, projection);
            }
            return queryDocument(documentId, projection);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!METHOD_DELETE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        String documentId = getDocumentId(extras.getParcelable(EXTRA_URI));
        try {
            // The real provider empties a folder before deleting it; here File.delete fails on a
            // non-empty folder and the call throws IllegalStateException.
            if (!getFile(documentId).delete()) {
                throw new IllegalStateException("Failed to delete " + documentId);
            }
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return new Bundle();
    }

    @Override
    public String getType(Uri uri) {
        try {
            return getMimeType(getFile(getDocumentId(uri)));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    private Cursor queryRoots(String[] projection) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : ROOT_PROJECTION);
        result.newRow()
                .add(Root.COLUMN_ROOT_ID, ROOT_ID)
                .add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, "Internal storage")
                .add(Root.COLUMN_DOCUMENT_ID, ROOT_ID + ":")
                .add(Root.COLUMN_AVAILABLE_BYTES, Environment.getExternalStorageDirectory().getFreeSpace());
        return result;
    }

    private Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = getFile(documentId);
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_PROJECTION);
        addRow(result, documentId, file);
        return result;
    }

    private Cursor queryChildDocuments(String parentDocumentId, String[] projection) throws FileNotFoundException {
        File[] children = getFile(parentDocumentId).listFiles();
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DOCUMENT_PROJECTION);
        if (children != null) {
            for (File child : children) {
                addRow(result, childPrefix(parentDocumentId) + child.getName(), child);
            }
        }
        return result;
    }

    /** The document id of a document URI; in a tree URI it must be the tree's document or below it. */
    private static String getDocumentId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String documentId = segments.get(0).equals("tree") && segments.size() == 2
                ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
        if (DocumentsContract.isTreeUri(uri)) {
            String treeId = DocumentsContract.getTreeDocumentId(uri);
            if (!documentId.equals(treeId) && !documentId.startsWith(childPrefix(treeId))) {
                throw new SecurityException("Document " + documentId + " is not a descendant of " + treeId);
            }
        }
        return documentId;
    }

    private static String childPrefix(String documentId) {
        return documentId.endsWith(":") ? documentId : documentId + "/";
    }

    /** The file of "primary:path"; FileNotFoundException when it is not there. */
    private static File getFile(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        if (colon < 0 || !documentId.substring(0, colon).equals(ROOT_ID)) {
            throw new FileNotFoundException("No root for " + documentId);
        }
        File file = new File(Environment.getExternalStorageDirectory(), documentId.substring(colon + 1));
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return file;
    }

    private static String getMimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    private static void addRow(MatrixCursor result, String documentId, File file) {
        // Every document here reports delete and write support, unlike the real provider, which
        // sets these flags only for writable files and also offers rename, move and copy.
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
                | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
        result.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_MIME_TYPE, getMimeType(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, file.length());
    }
}
