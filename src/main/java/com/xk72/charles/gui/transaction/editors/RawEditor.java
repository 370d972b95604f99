package com.xk72.charles.gui.transaction.editors;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.ScrollControlledTextArea;
import com.xk72.charles.gui.lib.TextComponentUtils;
import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.lib.BodyUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields$ParseException;
import com.xk72.proxy.HTTPMessage;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.StringUtils;

import java.awt.event.MouseListener;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JTextArea;

/**
 * This editor displays the headers and body of a Transaction as plain text
 * in a JTextArea.
 */
public final class RawEditor extends AbstractBodyViewer {
    /**
     * The JTextArea displaying the headers and body
     */
    private JTextArea textArea = new ScrollControlledTextArea();
    /**
     * The Transaction currently displayed (set by createView())
     */
    private Transaction transaction;
    /**
     * The flags passed to createView()
     */
    private int flags;

    /**
     * Creates a RawEditor
     */
    public RawEditor() {
        textArea.setEditable(true);
        TextComponentUtils.configure(textArea);
    }

    /**
     * Returns the name of this view
     */
    public final String getName() {
        return "Raw";
    }

    /**
     * Always true
     */
    public final boolean hasContent(Transaction transaction, int flags) {
        return true;
    }

    /**
     * Displays the given Transaction
     */
    public final ViewerPanel createView(Transaction transaction, int flags) {
        this.transaction = transaction;
        this.flags = flags;

        // get the headers
        String headers = "";
        HTTPMessage message = getMessage(transaction, flags);
        if (message != null) {
            // Line breaks are normalised here so they match the "\n\n" that save() searches for to
            // split headers from body.
            headers = StringUtils.normalizeNewlines(message.toString());
        }

        // get the body
        String body = "";
        byte[] bodyContent = getBody(transaction, flags);
        if (bodyContent != null) {
            body = BodyUtils.decodeBody(message, bodyContent);
        }

        // display
        UserInterfaceConfiguration configuration = CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration();
        textArea.setLineWrap(configuration.isLineWrap());

        // Headers and body are joined directly. save() separates them again at the first "\n\n".
        textArea.setText(headers + body);
        return new ViewerPanel(textArea);
    }

    /**
     * Delegates to {@link JTextArea#addMouseListener(java.awt.event.MouseListener)}
     */
    public final void addMouseListener(MouseListener ml) {
        textArea.addMouseListener(ml);
    }

    /**
     * Always 0
     */
    public final int getMaxLength() {
        return 0;
    }

    /**
     * Save changes back to the Transaction
     */
    public final boolean save() {
        if (!super.save()) {
            return false;
        }

        if (transaction != null) {
            String str = textArea.getText();

            // Only the first blank line separates the two parts. For example, "GET /
            // HTTP/1.1\nHost: a\n\nx=1" gives header "GET / HTTP/1.1\nHost: a" and body "x=1".
            final int p = str.indexOf("\n\n");

            String header;
            String body;
            if (p != -1) {
                header = str.substring(0, p);
                body = str.substring(p + 2);
            } else {
                // Without a blank line, all of the text is body.
                header = "";
                body = str;
            }

            // save headers
            HTTPMessage message = getMessage(transaction, flags);
            if (message != null) {
                // A header that is not HttpFields throws before anything in the transaction
                // changes.
                if (!(message instanceof HttpFields)) {
                    throw new IllegalStateException("HeadersEditor only supports HttpFields");
                }
                try {
                    if (header.trim().length() > 0) {
                        message = HttpFields.parse(header);
                        // Headers parsed without a first line are not treated as a header block,
                        // so the whole text becomes the body again.
                        if (((HttpFields) message).getFirstLine() == null) {
                            body = str;
                        }
                    } else {
                        // A blank header part replaces the header with an empty HttpFields.
                        message = new HttpFields();
                    }
                    // Bit 1 of flags selects the request. Its first line must give method, file
                    // and protocol in that order. A missing token raises NoSuchElementException,
                    // and a Host port that is not a number NumberFormatException, which are
                    // reported and make save() return false before the transaction changes.
                    if ((flags & 1) != 0) {
                        String firstLine = ((HttpFields) message).getFirstLine();
                        if (firstLine == null) {
                            throw new NoSuchElementException("Invalid first line");
                        }
                        StringTokenizer tk = new StringTokenizer(firstLine);

                        String method = tk.nextToken();
                        String file = tk.nextToken();
                        String protocolVersion = tk.nextToken();

                        String hostField = message.getField("Host");
                        if (hostField != null) {
                            // The port follows the last colon after any IPv6 address's "]". For
                            // example, "example.com:8080" gives host "example.com" and port 8080.
                            // Without such a colon, the port is set to -1. Without a Host field,
                            // host and port are left as they were.
                            int colon = hostField.lastIndexOf(':');
                            if (colon > hostField.lastIndexOf(']')) {
                                int port = Integer.parseInt(hostField.substring(colon + 1));
                                transaction.setHost(hostField.substring(0, colon));
                                transaction.setPort(port);
                            } else {
                                transaction.setHost(hostField);
                                transaction.setPort(-1);
                            }
                        }
                        transaction.setMethod(method);
                        transaction.setFile(file);
                        transaction.setProtocolVersion(protocolVersion);
                        transaction.setRequestHeader(message);
                    } else {
                        transaction.setResponseHeader(message);
                    }
                } catch (Fields$ParseException e) {
                    CharlesContext.getInstance().error("Failed to parser headers: " + e.getMessage());
                    return false;
                } catch (NoSuchElementException | NumberFormatException e) {
                    CharlesContext.getInstance().error("Failed to parser headers: " + e.getMessage());
                    return false;
                }
            }

            // save the body
            byte[] newBody = null;
            // An empty body is stored as null.
            if (body.length() > 0) {
                byte[] oldBody = getBody(transaction, flags);
                String charset = null;
                // The charset is detected from the new header and the old body. It stays null when
                // either is missing.
                if ((message != null) && (oldBody != null)) {
                    charset = BodyUtils.detectCharset(message, oldBody);
                }
                newBody = BodyUtils.encodeBody(charset, body);
            }
            setBody(transaction, flags, newBody);
        }

        return true;
    }
}
