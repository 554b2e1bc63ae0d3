/*
 * Bundles a tab name, a layout name and a list of inject contexts, plus an optional hook, into one
 * value. There are no setters, so the fields are fixed once the object is built.
 */
package se.draletro.assembly64.model;

import java.util.List;

public class SavedLayoutActivationInfo {

  private List<TentacleInjectContext> injectContext;
  private String tab;
  private String layout;
  private Runnable postHook;

  /**
   * Leaves postHook null, so code reading getPostHook must check for null before running it.
   */
  public SavedLayoutActivationInfo(String tab, String layout, List<TentacleInjectContext> injectContext) {
    this(tab, layout, injectContext, null);
  }

  public SavedLayoutActivationInfo(String tab, String layout, List<TentacleInjectContext> injectContext, Runnable postHook) {
    this.injectContext = injectContext;
    this.tab = tab;
    this.layout = layout;
    this.postHook = postHook;
  }

  public List<TentacleInjectContext> getInjectContext() {
    return injectContext;
  }

  public String getTab() {
    return tab;
  }

  public String getLayout() {
    return layout;
  }

  public Runnable getPostHook() {
    return postHook;
  }

}
