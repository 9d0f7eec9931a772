package com.selnotia.drawing;

import com.selnotia.storage.ByteArrayWriter;

/**
 * Receives the places in a serialized drawing where the host writes its own data: the anchor of
 * each shape, and the positions after a shape's client data and client text box, where the host
 * file format puts the shape's object and text records.
 */
public interface DrawingCallback {

    /** writes the body of the client anchor of a shape */
    void writeClientAnchor(ByteArrayWriter writer, Object obj, ObjectData anchor, ObjectContext context) throws Exception;

    /** called right after the client data of shape has been written */
    void clientDataWritten(ByteArrayWriter writer, Object obj, Shape shape) throws Exception;

    /** called right after the client text box of shape has been written */
    void clientTextboxWritten(ByteArrayWriter writer, Object obj, Shape shape) throws Exception;
}
