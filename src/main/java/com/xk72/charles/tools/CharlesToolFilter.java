package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyListener;

/**
 * The filter of a tool: a listener that the proxy manager puts before the recorder, in the order of
 * getOrder (lowest first), set up from the tool's configuration.
 */
public interface CharlesToolFilter extends ProxyListener {
   /**
    * Where the filter runs among the tools' filters; lower runs first.
    */
   int getOrder();

   /**
    * Takes the tool's configuration, replacing what the filter held before.
    */
   void update(Configuration configuration);
}
