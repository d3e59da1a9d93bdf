package com.drarano.framework.protocol.openapi.data;

/**
 * Named by a field or list of the open API beans; no member of it is read, so it holds none.
 */
public class NvrBookmark {
}
