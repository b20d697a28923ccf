/*
 * Stand-in for the device's storage provider (the documents provider behind the system's file and folder pickers),
 * for the tests. It serves documents from files under the app's files folder: a document's id is its path there,
 * a picked folder's (tree's) id the folder's path. It answers what the plugin asks of a provider: a document's name,
 * size and type, its file opened for reading or writing, and a new document created in a folder.
 * A plain ContentProvider, as Robolectric's resolver refuses to query a DocumentsProvider.
 */
package storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class StorageProvider extends ContentProvider {
    private File file(String documentId) {
        return new File(getContext().getFilesDir(), documentId);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = file(DocumentsContract.getDocumentId(uri));
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (file.isFile()) {
            cursor.newRow().add(OpenableColumns.DISPLAY_NAME, file.getName()).add(OpenableColumns.SIZE, file.length());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = file(DocumentsContract.getDocumentId(uri)).getName();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            return super.call(method, arg, extras);
        }
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(extras.getString(Document.COLUMN_MIME_TYPE));
        String documentId = DocumentsContract.getDocumentId(parent) + "/" + name + (extension != null ? "." + extension : "");
        try {
            if (!file(documentId).createNewFile()) {
                throw new IllegalStateException("Document already exists: " + documentId);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, documentId));
        return out;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
