package com.xk72.charles.gui.transaction.actions;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;

/**
 * Bytes on the clipboard, as an "application/octet-stream" stream.
 */
public class BinaryTransferable implements Transferable {
    /**
     * The flavor of the bytes, read as an InputStream
     */
    public static final DataFlavor BINARY_FLAVOR = new DataFlavor("application/octet-stream; class=java.io.InputStream", "Binary data");

    /**
     * The bytes
     */
    private final byte[] data;

    /**
     * Creates a Transferable of the given bytes
     */
    public BinaryTransferable(byte[] data) {
        this.data = data;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] {BINARY_FLAVOR};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return BINARY_FLAVOR.equals(flavor);
    }

    /**
     * Returns a new stream of the bytes each time
     */
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return new ByteArrayInputStream(data);
    }
}
