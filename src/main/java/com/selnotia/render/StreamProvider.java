package com.selnotia.render;

/**
 * What a RecordReader hands the data it does not read itself to: the next chunk of a stream that
 * goes on in further records, and the client records of each shape (anchor, client data, text box),
 * which belong to the file format that holds the drawing.
 */
public interface StreamProvider {

    /** loads the next chunk of input into the reader's buffer and gives the end of its data there */
    int nextChunk(Object input) throws Exception;

    /** tells that the drawing book was read for context */
    void register(ObjectOptions context, Workbook book);

    /** reads the client text box of item */
    void readTextbox(Object input, CellModel item, byte[] data, int pos, int size) throws Exception;

    /** reads the client anchor of a shape */
    Anchor readAnchor(Object input, byte[] data, int pos, int size) throws Exception;

    /**
     * reads the client data of item and gives the object it stands for: item itself, an object made
     * from it, or null to drop it
     */
    CellModel readClientData(Object input, CellModel item, byte[] data, int pos, int size) throws Exception;
}
