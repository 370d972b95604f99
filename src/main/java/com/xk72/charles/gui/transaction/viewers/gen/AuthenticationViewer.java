package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.transaction.viewers.common.AbstractBodyViewer;
import com.xk72.charles.gui.transaction.viewers.common.ViewerPanel;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.HTTPMessage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.swing.tree.DefaultMutableTreeNode;

import jcifs.ntlmssp.NtlmMessage;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

public final class AuthenticationViewer extends AbstractBodyViewer {
	private static final String[] FIELDS = {"Authorization", "Proxy-Authorization", "WWW-Authenticate", "Proxy-Authenticate"};

	public final String getName() {
		return "Authentication";
	}

	public final boolean hasContent(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		for (int i = 0; message != null && i < FIELDS.length; i++) {
			if (message.getField(FIELDS[i]) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A node for each credentials or challenge field, holding its scheme: Basic credentials show
	 * the user and password, an NTLM message its type and fields, others their parameters.
	 */
	public final ViewerPanel createView(Transaction transaction, int type) {
		HTTPMessage message = getMessage(transaction, type);
		if (message == null) {
			return null;
		}
		try {
			NamedValueTreeModel model = new NamedValueTreeModel();
			for (String field : FIELDS) {
				String[] values = message.getFieldValues(field);
				for (int i = 0; values != null && i < values.length; i++) {
					String[] parts = values[i].trim().split("\\s+", 2);
					DefaultMutableTreeNode node = model.add(null, field, parts[0]);
					if (parts.length == 1) {
						continue;
					}
					if (parts[0].equalsIgnoreCase("NTLM")) {
						addNtlm(model, node, Base64.decode(parts[1]));
					}
					else if (parts[0].equalsIgnoreCase("Basic") && field.endsWith("Authorization")) {
						String[] credentials = new String(Base64.decode(parts[1]), StandardCharsets.ISO_8859_1).split(":", 2);
						model.add(node, "User", credentials[0]);
						model.add(node, "Password", credentials.length > 1 ? credentials[1] : null);
					}
					else {
						model.add(node, "Parameters", parts[1]);
					}
				}
			}
			return NamedValueTreeModel.createView(new AuthenticationTable(this, model));
		}
		catch (Exception e) {
			return createErrorView(transaction, e);
		}
	}

	private static void addNtlm(NamedValueTreeModel model, DefaultMutableTreeNode node, byte[] bytes) throws IOException {
		int messageType = bytes.length > 8 ? bytes[8] : 0;
		NtlmMessage message = messageType == 1 ? new Type1Message(bytes) : messageType == 2 ? new Type2Message(bytes) : new Type3Message(bytes);
		model.add(node, "Type", messageType);
		model.add(node, "Flags", "0x" + Integer.toHexString(message.getFlags()));
		if (message instanceof Type1Message type1) {
			model.add(node, "Domain", type1.getSuppliedDomain());
			model.add(node, "Workstation", type1.getSuppliedWorkstation());
		}
		else if (message instanceof Type2Message type2) {
			model.add(node, "Target", type2.getTarget());
			model.add(node, "Challenge", HexFormat.of().formatHex(type2.getChallenge()));
		}
		else if (message instanceof Type3Message type3) {
			model.add(node, "Domain", type3.getDomain());
			model.add(node, "User", type3.getUser());
			model.add(node, "Workstation", type3.getWorkstation());
			model.add(node, "LM Response", HexFormat.of().formatHex(type3.getLMResponse()));
			model.add(node, "NT Response", HexFormat.of().formatHex(type3.getNTResponse()));
		}
	}

	/**
	 * Below Headers: the credentials are header fields.
	 */
	public final int getPriority() {
		return 70;
	}
}
