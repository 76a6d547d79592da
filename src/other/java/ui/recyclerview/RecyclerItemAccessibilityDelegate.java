/*
 * Accessibility delegate for RecyclerView items that routes each call through a per-view map: a
 * view with an entry in itemDelegates gets that delegate, else the default path runs, which is the
 * base class or the wrapped platform delegate depending on the method. Node-info setup and actions
 * are also gated on the RecyclerView held by recyclerHelper: only when its P() returns false and
 * its n field is non-null are n's onInitializeItemNodeInfo called and item delegates consulted;
 * otherwise the default path alone runs.
 */
package ui.recyclerview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.recyclerview.widget.RecyclerView;

import java.util.WeakHashMap;

import helper.RecyclerHelper;
import nodeinfo.NodeInfoWrapper;
import nodeprovider.NodeProvider;
import viewcompat.AccessibilityDelegateWrapper;

/**
 * Forwards each accessibility call to the delegate registered for the view,
 * falling back to the default handling when there is none.
 */
public final class RecyclerItemAccessibilityDelegate extends AccessibilityDelegateWrapper {

    /**
     * Gives access to the RecyclerView whose state gates node info and actions.
     */
    public final RecyclerHelper recyclerHelper;
    /**
     * Weakly keyed by view, so an entry does not keep its view alive; this class only reads it.
     */
    public final WeakHashMap itemDelegates = new WeakHashMap<>();

    public RecyclerItemAccessibilityDelegate(RecyclerHelper recyclerHelper) {
        this.recyclerHelper = recyclerHelper;
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        AccessibilityDelegateWrapper itemDelegate = (AccessibilityDelegateWrapper) this.itemDelegates.get(view);
        if (itemDelegate != null) {
            return itemDelegate.dispatchPopulateAccessibilityEvent(view, accessibilityEvent);
        }
        // The fallback goes straight to the wrapped platform delegate, not to super.
        return this.delegate.dispatchPopulateAccessibilityEvent(view, accessibilityEvent);
    }

    @Override
    public final NodeProvider getAccessibilityNodeProvider(View view) {
        AccessibilityDelegateWrapper itemDelegate = (AccessibilityDelegateWrapper) this.itemDelegates.get(view);
        if (itemDelegate != null) {
            return itemDelegate.getAccessibilityNodeProvider(view);
        }
        // Without an item delegate the base class decides the provider.
        return super.getAccessibilityNodeProvider(view);
    }

    @Override
    public final void onInitializeAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        AccessibilityDelegateWrapper itemDelegate = (AccessibilityDelegateWrapper) this.itemDelegates.get(view);
        if (itemDelegate != null) {
            itemDelegate.onInitializeAccessibilityEvent(view, accessibilityEvent);
        } else {
            super.onInitializeAccessibilityEvent(view, accessibilityEvent);
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, NodeInfoWrapper nodeInfo) {
        // P() is read once, before any branch; when it returns true, only the platform delegate
        // fills the node.
        boolean pending = ((RecyclerView) this.recyclerHelper.recyclerView).P();
        View.AccessibilityDelegate accessibilityDelegate = this.delegate;
        AccessibilityNodeInfo accessibilityNodeInfo = nodeInfo.info;
        if (!pending) {
            RecyclerHelper helper = this.recyclerHelper;
            // With n present, its onInitializeItemNodeInfo runs first, so the item or platform
            // delegate that follows writes after it.
            if (((RecyclerView) helper.recyclerView).n != null) {
                ((RecyclerView) helper.recyclerView).n.onInitializeItemNodeInfo(view, nodeInfo);
                AccessibilityDelegateWrapper itemDelegate = (AccessibilityDelegateWrapper) this.itemDelegates.get(view);
                if (itemDelegate != null) {
                    // The item delegate gets the wrapper, while the platform delegate below gets
                    // the raw AccessibilityNodeInfo inside it.
                    itemDelegate.onInitializeAccessibilityNodeInfo(view, nodeInfo);
                    return;
                } else {
                    accessibilityDelegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
                    return;
                }
            }
        }
        // Reached when P() returned true or n is null: no item info is added and no item delegate
        // is used.
        accessibilityDelegate.onInitializeAccessibilityNodeInfo(view, accessibilityNodeInfo);
    }

    @Override
    public final void onPopulateAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        AccessibilityDelegateWrapper itemDelegate = (AccessibilityDelegateWrapper) this.itemDelegates.get(view);
        if (itemDelegate != null) {
            itemDelegate.onPopulateAccessibilityEvent(view, accessibilityEvent);
        } else {
            super.onPopulateAccessibilityEvent(view, accessibilityEvent);
        }
    }

    @Override
    public final boolean onRequestSendAccessibilityEvent(ViewGroup viewGroup, View view, AccessibilityEvent accessibilityEvent) {
        // Keyed by the parent view group, not by the child that sent the event.
        AccessibilityDelegateWrapper itemDelegate = (AccessibilityDelegateWrapper) this.itemDelegates.get(viewGroup);
        if (itemDelegate != null) {
            return itemDelegate.onRequestSendAccessibilityEvent(viewGroup, view, accessibilityEvent);
        }
        return this.delegate.onRequestSendAccessibilityEvent(viewGroup, view, accessibilityEvent);
    }

    @Override
    public final boolean performAccessibilityAction(View view, int action, Bundle arguments) {
        RecyclerHelper helper = this.recyclerHelper;
        // Same gate as node info: item delegates and the base handling inside apply only when P()
        // is false and n is non-null.
        if (!((RecyclerView) helper.recyclerView).P() && ((RecyclerView) helper.recyclerView).n != null) {
            AccessibilityDelegateWrapper itemDelegate = (AccessibilityDelegateWrapper) this.itemDelegates.get(view);
            if (itemDelegate != null) {
                // A handled action returns true at once; an unhandled one falls through.
                if (itemDelegate.performAccessibilityAction(view, action, arguments)) {
                    return true;
                }
            } else if (super.performAccessibilityAction(view, action, arguments)) {
                return true;
            }
            ViewRecycler recycler = ((RecyclerView) helper.recyclerView).n.owner.recycler;
            // An action nobody handled ends here as false; when an item delegate exists, super is
            // not tried after it.
            return false;
        }
        // Gate closed: the base class alone handles the action and item delegates are skipped.
        return super.performAccessibilityAction(view, action, arguments);
    }

    @Override
    public final void sendAccessibilityEvent(View view, int eventType) {
        // This and the unchecked variant below use the same per-view routing, falling back to
        // super.
        AccessibilityDelegateWrapper itemDelegate = (AccessibilityDelegateWrapper) this.itemDelegates.get(view);
        if (itemDelegate != null) {
            itemDelegate.sendAccessibilityEvent(view, eventType);
        } else {
            super.sendAccessibilityEvent(view, eventType);
        }
    }

    @Override
    public final void sendAccessibilityEventUnchecked(View view, AccessibilityEvent accessibilityEvent) {
        AccessibilityDelegateWrapper itemDelegate = (AccessibilityDelegateWrapper) this.itemDelegates.get(view);
        if (itemDelegate != null) {
            itemDelegate.sendAccessibilityEventUnchecked(view, accessibilityEvent);
        } else {
            super.sendAccessibilityEventUnchecked(view, accessibilityEvent);
        }
    }
}
