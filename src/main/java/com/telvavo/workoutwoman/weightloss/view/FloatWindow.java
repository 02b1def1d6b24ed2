/*
 * Shows a full-screen overlay holding a white list of items, placed by top and left margins, over
 * whatever the root view of the given context contains. The builder collects the settings and
 * build() passes them to the constructor, which creates the container and list once. show() adds
 * that container to the root ViewGroup found through ViewFinder, and dismiss() removes it and then
 * tells the dismiss listener. Tapping an item reports its position and then dismisses. Touching
 * the overlay outside the list dismisses only when the window is cancelable.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.util.ViewFinder;

import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * A float window like a popover in iOS
 */
public class FloatWindow {
    private Context context;
    /**
     * Read on every touch of the container, so it decides whether an outside touch closes the
     * window.
     */
    private boolean cancelable = false;
    private OnDismissListener dismissListener;
    /**
     * Built once in the constructor; show() and dismiss() add and remove this same instance.
     */
    private FrameLayout container;

    /**
     * The context is copied first because createContainer and createList build their views from
     * the field. The container must exist before the list can be added to it.
     */
    public FloatWindow(FloatWindowBuilder builder) {
        context = builder.context;
        cancelable = builder.cancelable;
        this.dismissListener = builder.dismissListener;

        createContainer(builder);
        RecyclerView list = createList(builder);
        container.addView(list);

        // Only the list is painted white, so the container keeps the builder's color (transparent
        // by default) around it.
        list.setBackgroundColor(Color.WHITE);
    }

    private void createContainer(FloatWindowBuilder builder) {
        container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        container.setLayoutParams(params);
        container.setBackgroundColor(builder.backgroundColor);
        // Touches the list does not consume fall through to the container and reach this listener.
        container.setOnTouchListener(outsideTouchListener);
    }

    private RecyclerView createList(FloatWindowBuilder builder) {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The adapter keeps the builder's list and calls size() on it, so items must be set before
        // build().
        list.setAdapter(new FloatAdapter(builder.items, builder.itemListener));
        // The list wraps its content and is offset by pixel margins inside the full-size
        // container. With top 100 and left 20, it sits 100 px down and 20 px in.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.topMargin = builder.topMargin;
        params.leftMargin = builder.leftMargin;
        list.setLayoutParams(params);
        return list;
    }

    /**
     * A view can have only one parent, so show() must not be called again while the container is
     * still attached.
     */
    public void show() {
        attachView(container);
    }

    /**
     * The listener runs after the container has been removed, whether the close came from an item
     * tap or an outside touch.
     */
    public void dismiss() {
        detachView(container);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * When cancelable, the first touch event, including the initial down, closes the window and is
     * consumed. Otherwise it returns false, so the touch is not consumed and can pass to views
     * under the overlay.
     */
    final View.OnTouchListener outsideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (cancelable) {
                dismiss();
                return true;
            }
            return false;
        }
    };

    /**
     * The root is looked up from the view's own context, so the overlay lands in the window of the
     * context given to the builder.
     */
    private static void attachView(View view) {
        final Context context = view.getContext();
        ViewGroup rootView = ViewFinder.getRootView(context);
        if (view != null && rootView != null) {
            rootView.addView(view);
        }
    }

    private static void detachView(final View view) {
        final Context context = view.getContext();

        ViewGroup rootView = ViewFinder.getRootView(context);
        if (view != null && rootView != null) {
            rootView.removeView(view);
        }
    }

    /**
     * bind casts its data to CharSequence, so every entry in the items list must be a CharSequence
     * such as a String. Any other type throws ClassCastException.
     */
    class FloatItemViewHolder extends BaseItemHolder {
        TextView label;

        FloatItemViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.float_item_text);
        }

        @Override
        void bind(Object text) {
            label.setText((CharSequence) text);
        }
    }

    /**
     * Lets the adapter bind any row through one call without knowing the concrete holder type.
     */
    abstract class BaseItemHolder extends RecyclerView.ViewHolder {

        BaseItemHolder(View itemView) {
            super(itemView);
        }

        abstract void bind(Object data);
    }

    /**
     * Has a single row type and always creates FloatItemViewHolder rows from the layout.
     */
    private class FloatAdapter extends RecyclerView.Adapter {

        private List<Object> items;

        private OnItemClickListener itemListener;

        public FloatAdapter(List<Object> items, OnItemClickListener itemListener) {
            this.items = items;
            this.itemListener = itemListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because RecyclerView adds the row itself. Passing the parent
            // still gives the inflated root proper layout params.
            return new FloatItemViewHolder(inflater.inflate(R.layout.layout_float_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ((BaseItemHolder) holder).bind(items.get(position));
            // The listener is replaced on each bind and captures the position from bind time. A
            // recycled row therefore reports its current index.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(itemListener != null) {
                        itemListener.onItemClick(holder.itemView, position);
                    }
                    // Every item tap closes the window, whether or not it is cancelable.
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Defaults: not cancelable, transparent background and zero margins. Items and context have no
     * defaults.
     */
    public static class FloatWindowBuilder {
        private Context context;
        private boolean cancelable = false;
        private int topMargin;
        private int leftMargin;
        private int backgroundColor = Color.TRANSPARENT;
        private List<Object> items;
        private OnItemClickListener itemListener;
        private OnDismissListener dismissListener;

        public FloatWindowBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public FloatWindowBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public FloatWindowBuilder setDismissListener(OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public FloatWindowBuilder setMargins(int topMargin, int leftMargin) {
            this.topMargin = topMargin;
            this.leftMargin = leftMargin;
            return this;
        }

        public FloatWindowBuilder setItems(List<Object> items) {
            this.items = items;
            return this;
        }

        public FloatWindowBuilder setItemClickListener(OnItemClickListener listener) {
            this.itemListener = listener;
            return this;
        }

        /**
         * Each call creates a new window with its own container and list views.
         */
        public FloatWindow build() {
            return new FloatWindow(this);
        }
    }
}
