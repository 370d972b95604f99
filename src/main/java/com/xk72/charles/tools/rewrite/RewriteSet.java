package com.xk72.charles.tools.rewrite;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rules (RewriteRule) that apply to the requests at any of the set's locations (com.xk72.net.Location
 * patterns); a set without locations applies to every request. Only an active set runs; a new set
 * is active.
 */
public class RewriteSet implements Serializable {
  private String name;
  private boolean active = true;
  private List locations = new ArrayList();
  private List rules = new ArrayList();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isActive() {
    return active;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public List getLocations() {
    return locations;
  }

  public void setLocations(List locations) {
    this.locations = locations;
  }

  public List getRules() {
    return rules;
  }

  public void setRules(List rules) {
    this.rules = rules;
  }
}
