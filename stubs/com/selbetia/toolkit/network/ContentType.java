// Stands in for the maker's toolkit library (com.selbetia.toolkit), written from the app's callers.
package com.selbetia.toolkit.network;

/**
 * The content type of a request body and of the answer the caller accepts.
 */
public enum ContentType {
    JSON("application/json");

    final String mMimeType;

    ContentType(String mimeType) {
        mMimeType = mimeType;
    }
}
