/*
 * Provides the base for tile fillers and a reflective helper that creates any generated binding
 * class without knowing its type at compile time. The binding is inflated against the parent but
 * not attached to it, which leaves adding it to the RecyclerView.
 */
package com.ixlerel.dev33120.app971323;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/** Fills a dashboard tile's binding with its title and shape. */
public abstract class ItemBindingUtils {

    public abstract void bind(ViewDataBinding binding, String title, String dimensionRatio);

    /** Inflates a binding class through its static inflate(LayoutInflater, ViewGroup, boolean). */
    public static ViewDataBinding inflate(Class<?> bindingClass, LayoutInflater inflater, ViewGroup parent) {
        try {
            return (ViewDataBinding) bindingClass.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class)
                    .invoke(null, inflater, parent, false);
        } catch (ReflectiveOperationException e) {
            // Catches a missing or inaccessible inflate method as well as an exception thrown by
            // inflate itself, and rethrows them all unchecked.
            throw new IllegalArgumentException("Not a binding class: " + bindingClass, e);
        }
    }
}
