/*
 * Fills a RecyclerView with main menu rows, each showing an item's image, title and subtitle from
 * the list given to the constructor. Each ViewHolder handles clicks on its own row and asks the
 * activity's navigation drawer fragment to select the matching item.
 */
package it.galremex.santorosario.UI;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.galremex.santorosario.MainActivity;
import it.galremex.santorosario.R;
import it.galremex.santorosario.data.MainMenuItem;

import java.util.ArrayList;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
    /**
     * The list is kept as passed in, and getItemCount reads its current size.
     */
    private ArrayList<MainMenuItem> menuItems;

    public RecyclerAdapter(ArrayList<MainMenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MainMenuItem item = menuItems.get(position);
        holder.imgView.setImageResource(item.getPhotoRes());
        holder.tvTitle.setText(item.getTitle());
        holder.tvSubTitle.setText(item.getSubTitle());
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private static final String TAG="ViewHolder";
        protected ImageView imgView;
        protected TextView tvTitle;
        protected TextView tvSubTitle;

        public ViewHolder(View masterView) {
            super(masterView);
            imgView = masterView.findViewById(R.id.mnuImage);
            tvTitle= masterView.findViewById(R.id.mnuTitle);
            tvSubTitle= masterView.findViewById(R.id.mnuSubTitle);
            // The holder is the click listener for its whole row.
            masterView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            Log.v(TAG,"position:" + getPosition());
            MainActivity current=(MainActivity)v.getContext();
            // Row positions are shifted by one, so row 0 selects drawer item 1. The row's context
            // must be a MainActivity for the cast to hold.
            current.getmNavigationDrawerFragment().selectItem(getPosition()+1);

        }
    }
}
