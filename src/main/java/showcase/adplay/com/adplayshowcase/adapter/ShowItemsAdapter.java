/*
 * Shows individual ads as RecyclerView rows built from the row_picasso layout. onCreateViewHolder
 * inflates a cell and caches its image and title views in MyViewHolder. onBindViewHolder puts the
 * upper-cased ad title in the text view and hands the icon location to Picasso for background
 * loading. getItemCount reports the stored list's current size.
 */
package showcase.adplay.com.adplayshowcase.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import showcase.adplay.com.adplayshowcase.R;
import showcase.adplay.com.adplayshowcase.util.AddItem;

public class ShowItemsAdapter extends RecyclerView.Adapter<ShowItemsAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * Held by reference, so the caller's later edits to this list show up after a notify call.
     */
    private List<AddItem> addItemList;

    public ShowItemsAdapter(Context mContext, List<AddItem> addItemList) {
        this.mContext = mContext;
        this.addItemList = addItemList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_picasso, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final AddItem addItem = addItemList.get(position);
        // Logs the ad title, not the icon, under the ImageIcon tag.
        Log.d("ImageIcon", addItem.getAdTitle());
        // toUpperCase depends on the default locale, so under a Turkish locale "i" becomes "İ".
        holder.addTitle.setText(addItem.getAdTitle().toUpperCase());
        // Picasso fetches in the background and cancels any pending load for this recycled
        // ImageView, so fast scrolling cannot leave a previous item's icon in the row.
        Picasso.with(mContext).load(addItem.getIcon()).into(holder.imgAd);

    }

    @Override
    public int getItemCount() {
        return addItemList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imgAd;
        TextView addTitle;

        public MyViewHolder(View itemView) {
            super(itemView);
            imgAd = (ImageView) itemView.findViewById(R.id.imgAd);
            addTitle = (TextView) itemView.findViewById(R.id.txtAddTitle);
        }
    }
}
