/*
 * Lets a dashboard choose the binding class for its tiles, the helper that fills them, and a typed
 * view of a binding.
 */
package com.ixlerel.dev33120.app971323;

import android.databinding.ViewDataBinding;

/** Tells the dashboard adapter which item binding to inflate and how to fill it. */
public interface ItemBindingProvider<T extends ViewDataBinding> {

    ItemBindingUtils getItemBindingUtils();

    Class<T> getItemBindingClass();

    T getBinding(ViewDataBinding binding);
}
