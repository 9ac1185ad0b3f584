/*
 * Shows a menu's visible items as rows in a bottom sheet and passes the tapped row's item to the
 * menu's click listener. The constructor reads the item list once, and both the adapter and the
 * click handler use it. A row's adapter position is therefore also its index in that list.
 */
package com.wellaren.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.world.news.latest_news.R;

import java.util.List;

import app.listener.ItemClickSupport;
import app.menu.MenuBuilder;

/**
 * A bottom sheet listing a MenuBuilder's visible items; a click on a row goes to the
 * MenuBuilder's listener.
 */
public class MenuBottomSheetDialog extends BottomSheetDialog {
    /**
     * The list is the dialog's whole content and is set with setContentView at the end of the
     * constructor.
     */
    public final RecyclerView recyclerView;

    public MenuBottomSheetDialog(Context context, final MenuBuilder menuBuilder) {
        super(context);
        final List<MenuItem> items = menuBuilder.getVisibleItems();
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Set before the adapter: ItemClickSupport gives a row its click handler as it attaches.
        ItemClickSupport.getOrCreate(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // A row that is no longer bound reports NO_POSITION. The listener field is read at
                // click time, so it may be set after the dialog is built, as
                // ExoMediaPlayerFragment does.
                if (position != RecyclerView.NO_POSITION && menuBuilder.onMenuItemClickListener != null) {
                    menuBuilder.onMenuItemClickListener.onMenuItemClick(items.get(position));
                }
            }
        });
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_bottom_sheet_item, parent, false);
                // ViewHolder is abstract, so an empty subclass is enough, because the row view
                // itself is what gets bound.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The root of menu_bottom_sheet_item must be a TextView, or this cast fails.
                TextView title = (TextView) holder.itemView;
                title.setText(items.get(position).getTitle());
                // Puts the icon at the row's start, drawn at its own size; a null icon leaves that
                // side empty.
                title.setCompoundDrawablesWithIntrinsicBounds(items.get(position).getIcon(), null, null, null);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        });
        setContentView(recyclerView);
    }
}
