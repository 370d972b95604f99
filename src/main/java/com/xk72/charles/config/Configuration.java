package com.xk72.charles.config;

import java.io.Serializable;

/**
 * A part of the settings: a bean with a no-argument constructor and setters, as the settings file
 * gives it.
 */
public interface Configuration extends Serializable {
}
