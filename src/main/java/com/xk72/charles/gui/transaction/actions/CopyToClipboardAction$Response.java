package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.gui.transaction.viewers.gen.BinaryContent;
import com.xk72.charles.model.Transaction;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.IOException;

/**
 * A CopyToClipboardAction that transfers the body of the response of a given
 * Transaction.
 */
public class CopyToClipboardAction$Response extends CopyToClipboardAction {
    /**
     * The Transaction to copy from
     */
    private Transaction transaction;

    /**
     * Creates an Action working on the given Transaction
     */
    public CopyToClipboardAction$Response(Transaction transaction) {
        super("Copy Response");
        this.transaction = transaction;
    }

    /**
     * Provides the relevant Transferable
     */
    protected Transferable getBody() throws IOException {
        // Bytes are copied only for a binary type with a response header and a size above zero.
        // Everything else, including an empty binary response, is copied as text.
        if ((transaction.getResponseHeader() != null) && transaction.getResponseSize() > 0) {
            if (BinaryContent.isBinary(transaction.getResponseHeader(), transaction.getPath())) {
                return new BinaryTransferable(transaction.getDecodedResponseBody());
            }
        }
        // A null decoded string makes this method return null.
        String str = transaction.getDecodedResponseBodyAsString();
        if (str != null) {
            return new StringSelection(str);
        } else {
            return null;
        }
    }
}
