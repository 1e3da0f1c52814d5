/*
 * Base for collapsible sections: tapping a tab layout shows or hides a content layout, and a
 * CheckBox found inside the tab mirrors the state. setup must run before use because it stores the
 * views and installs the click handler. Subclasses call it from their constructors, or callers use
 * bindViews. m_bExpanded backs isExpanded, and the listener hears only real changes.
 */
package com.telralor.game.ui.user.seller.sellgoods;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class ExpandablePanel {
    View m_ParentView;
    CheckBox m_CbExpand;
    ViewGroup m_TabLayout;
    ViewGroup m_ContentLayout;
    OnExpandListener m_Listener;
    boolean m_bExpanded = false;
    private Object data;

    public void setData(
            final Object data
    ) {
        this.data = data;
    }

    public Object getData() {
        return this.data;
    }

    /**
     * GONE removes the whole panel from layout. Nothing happens before setup has stored a parent
     * view.
     */
    public void setPanelVisible(
            final boolean bVisible
    ) {
        if (this.m_ParentView != null) {
            this.m_ParentView.setVisibility(bVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * contentId 0 leaves m_ContentLayout null, so expanding then changes only the checkbox and the
     * flag.
     */
    public void bindViews(
            @Nullable View view,
            int tabId,
            int contentId
    ) {
        ViewGroup tab = (ViewGroup)view.findViewById(tabId);
        ViewGroup ctt = null;
        if (contentId != 0) {
            ctt = (ViewGroup)view.findViewById(contentId);
        }
        setup(view, tab, ctt);
    }

    /**
     * Depth-first search over child order that returns the first CheckBox found, or null when the
     * subtree holds none.
     */
    CheckBox findCheckBox(
            View v
    ) {
        if (v instanceof ViewGroup) {
            ViewGroup vv = (ViewGroup)v;
            int size = vv.getChildCount();
            for(int i = 0; i < size; ++i){
                CheckBox ck = findCheckBox(vv.getChildAt(i));
                if (ck != null) {
                    return ck;
                }
            }
        } else if (v instanceof  CheckBox) {
            return (CheckBox)v;
        }
        return null;
    }

    public void setup(
            @Nullable View parentView,
            ViewGroup tabLayout,
            @Nullable ViewGroup contentLayout
    ) {
        this.m_ParentView = parentView;
        this.m_TabLayout = tabLayout;
        this.m_ContentLayout = contentLayout;

        // Null when the tab contains no CheckBox, in which case taps are ignored and the panel can
        // be toggled only from code.
        this.m_CbExpand = findCheckBox(this.m_TabLayout);
        this.m_TabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_CbExpand != null) {
                    // Taps do nothing while the checkbox is hidden, so setCheckBoxVisible(false)
                    // locks the current state against the user.
                    if (m_CbExpand.getVisibility() == View.VISIBLE) {
                        boolean bExpand = isExpanded();
                        if (bExpand) {
                            setExpanded(false);
                        } else {
                            setExpanded(true);
                        }
                    }
                }
            }
        });
    }

    public void setListener(
            OnExpandListener listener
    ) {
        this.m_Listener = listener;
    }

    public void setCheckBoxVisible(
            boolean visible
    ) {
        if (this.m_CbExpand != null) {
            // INVISIBLE keeps the checkbox's space, so the tab layout does not shift.
            this.m_CbExpand.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setExpanded(final boolean bExpand) {
        applyExpanded(bExpand, true);
    }

    // bNotify: whether the listener is told about a change of the expanded state
    public void applyExpanded(
            boolean bExpand,
            boolean bNotify
    ) {
        // The views are updated even when the state is unchanged, which resyncs checkbox and
        // content visibility. The flag and the listener react only to a real transition. Example:
        // calling with true twice while collapsed notifies once.
        if (bExpand) {
            if (this.m_ContentLayout != null) {
                this.m_ContentLayout.setVisibility(View.VISIBLE);
            }

            if (this.m_CbExpand != null && !this.m_CbExpand.isChecked()) {
                this.m_CbExpand.setChecked(true);
            }

            if (!this.m_bExpanded) {
                this.m_bExpanded = true;

                if (bNotify && this.m_Listener != null) {
                    this.m_Listener.onExpandChanged(this, this.m_bExpanded);
                }
            }
        } else {
            if (this.m_ContentLayout != null) {
                this.m_ContentLayout.setVisibility(View.GONE);
            }

            if (this.m_CbExpand != null && this.m_CbExpand.isChecked()) {
                this.m_CbExpand.setChecked(false);
            }

            if (this.m_bExpanded) {
                this.m_bExpanded = false;

                if (bNotify && this.m_Listener != null) {
                    this.m_Listener.onExpandChanged(this, this.m_bExpanded);
                }
            }
        }
    }

    public boolean isExpanded() {
        return this.m_bExpanded;
    }

    public interface OnExpandListener {
        void onExpandChanged(Object object, boolean bExpand);
    }
}
