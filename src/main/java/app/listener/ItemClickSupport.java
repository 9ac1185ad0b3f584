/*
 * Routes taps and long presses on a RecyclerView's item views to callbacks that receive the item's
 * adapter position. The constructor stores this helper as a tag on the RecyclerView and registers
 * an attach-state listener. That listener gives each child view, as it attaches, the shared click
 * and long-click listeners. Those listeners map the view back to its holder's position and call
 * whichever callback is set. getOrCreate reuses the tagged instance, so repeated calls on one
 * RecyclerView share one helper.
 */
package app.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.world.news.latest_news.R;

/**
 * <h2>Usage</h2>
 * <pre>
 * ItemClickSupport.getOrCreate(recyclerView)
 *     .setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
 *        &#064;Override
 *        public void onItemClick(RecyclerView recyclerView, int position, View v) {
 *            // do it
 *        }
 *     });
 * </pre>
 */
public class ItemClickSupport {
    /**
     * Used to turn a clicked child view back into its ViewHolder; the same RecyclerView is passed
     * on to the callbacks.
     */
    public final RecyclerView recyclerView;

    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener itemLongClickListener;

    public View.OnClickListener childClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked again at click time because a view wired earlier keeps this listener even if
            // the callback is later set to null.
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
                // removed or before layout, and that value is passed on unchanged.
                itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    public View.OnLongClickListener childLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
            }
            // Returning false leaves the long press unconsumed.
            return false;
        }
    };

    public RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Wiring happens only on attach, so views already on screen when a listener is set get
            // it only after they detach and attach again.
            if (itemClickListener != null) {
                view.setOnClickListener(childClickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(childLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    public ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag under R.id.item_click_support is what getOrCreate looks up to find this instance
        // again.
        recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    /**
     * Creates and attaches a new helper only when the RecyclerView carries no tag under this key.
     */
    public static ItemClickSupport getOrCreate(RecyclerView recyclerView) {
        ItemClickSupport itemClickSupport = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);
        if (itemClickSupport == null) {
            itemClickSupport = new ItemClickSupport(recyclerView);
        }
        return itemClickSupport;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
        return this;
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }
}
