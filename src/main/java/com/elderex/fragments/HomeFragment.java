package com.elderex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

//Defines Common Implementation of HomePage / Abstract Implementation
public abstract class HomeFragment extends Fragment {
    protected View root;
    protected UpdateNotificationListener notificationUpdateListener;

    public HomeFragment() {
    }

    public interface UpdateNotificationListener {
        public void UpdateNotification(int messages, Class c);
    }

    public void setNotificationListener(UpdateNotificationListener listener) {
        notificationUpdateListener = listener;
    }

    // Shifts and shrinks the root view by the given tab height;
    // deferred until the view's first layout if the view does not exist yet
    private int reservedTabHeight = -1;

    public void setListViewSize(int height) {
        if (root == null)
            reservedTabHeight = height;
        else {
            root.setY(height);
            ViewGroup.LayoutParams params = root.getLayoutParams();
            // Uses the measured height, so the view must have been measured. For example, 1200
            // measured with a 100 tab gives 1100.
            params.height = root.getMeasuredHeight() - height;

            root.setLayoutParams(params);
            root.requestLayout();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a positive height stored while root was null is applied, once the view has been
        // measured at its first layout. Zero or negative is ignored.
        if (reservedTabHeight > 0 && root != null)
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setListViewSize(reservedTabHeight);
                }
            });
    }
    
    /**
     * Does nothing by default. Subclasses override it to refresh from offline data.
     */
    public void updateOfflineInfo() {
    }
}
