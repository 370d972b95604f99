package com.xk72.net;

/**
 * Something that applies to the requests at a Location.
 */
public interface Locatable
{

  Location getLocation();

}
