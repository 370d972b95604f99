package com.xk72.charles.gui.transaction.viewers.rpc;

import java.util.ArrayList;

/**
 * The RPCMethods of one exchange, in order.
 */
public class RPCMethodList extends ArrayList {
}
