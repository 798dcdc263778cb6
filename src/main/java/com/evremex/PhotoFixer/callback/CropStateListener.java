/*
 * Abstract callback with one hook, onStateChanged, plus a private empty default Listener.
 */
package com.evremex.PhotoFixer.callback;

public abstract class CropStateListener {

  private static Listener DEFAULT = new Listener() {
  };

  public abstract void onStateChanged();

  public interface Listener {

  }

}
