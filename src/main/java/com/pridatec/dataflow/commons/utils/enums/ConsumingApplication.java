/*
 * Enumerates consuming applications, each exposing a lowercase alias taken from its constant name.
 */
package com.pridatec.dataflow.commons.utils.enums;

public enum ConsumingApplication {
  DATACOLLECTOR {
    @Override
    public String getAlias() { return DATACOLLECTOR.toString().toLowerCase(); }
  };

  public abstract String getAlias();
}
