package com.sollalor.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Frame that inflates its layout into itself and then calls init(attrs), both from the
 * constructor so that attrs can still be read. Field initializers of a subclass run after that,
 * so fields set in init must not have one. When the context is a LifecycleOwner (the host
 * activity), its resume, pause and destroy are passed on to onResume, onPause and onDestroy.
 */
public abstract class BaseFrameLayout extends FrameLayout {

    /**
     * A field initializer, so it already exists when the constructor body registers it.
     */
    private final LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_RESUME) {
                onResume();
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                onPause();
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                // Unregistering on destroy drops the lifecycle's reference to this view.
                source.getLifecycle().removeObserver(this);
                onDestroy();
            }
        }
    };

    public BaseFrameLayout(Context context) {
        this(context, null);
    }

    public BaseFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated before init, so init can look up the child views.
        LayoutInflater.from(context).inflate(onLayoutId(), this, true);
        init(attrs);
        // Only a context that is itself a LifecycleOwner passes on the callbacks; a wrapping
        // context gets none.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver(lifecycleObserver);
        }
    }

    protected abstract int onLayoutId();

    /**
     * Called once the layout is inflated; attrs is null when the view is made in code.
     */
    protected abstract void init(AttributeSet attrs);

    protected void onResume() {
    }

    protected void onPause() {
    }

    protected void onDestroy() {
    }
}
