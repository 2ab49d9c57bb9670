/*
 * Declares the hook Hilt uses to inject fields into a MyFragment.
 */
package com.renvoro.alarm.ui.main;

public interface MyFragment_GeneratedInjector {
  void injectMyFragment(MyFragment myFragment);
}
