/*
 * Binds a list of campaign report records to a RecyclerView. onCreateViewHolder inflates
 * row_report and MyViewHolder looks up its six text views once. Each later onBindViewHolder then
 * only copies the record's campaign name, bid price, impressions, clicks, CTR and progress into
 * those views. getItemCount reads the live list size, so after changing the list the caller has to
 * call one of RecyclerView's notify methods before the display matches.
 */
package showcase.adplay.com.adplayshowcase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import showcase.adplay.com.adplayshowcase.R;
import showcase.adplay.com.adplayshowcase.util.Reports;

public class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.MyViewHolder> {
    private Context mContext;
    /**
     * Held by reference, not copied, so changes the caller makes to this list are what the adapter
     * shows.
     */
    private List<Reports> addItemList;

    public ReportAdapter(Context mContext, List<Reports> addItemList) {
        this.mContext = mContext;
        this.addItemList = addItemList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row layout params from the RecyclerView
        // while leaving the actual attaching to the RecyclerView.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_report, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // position comes from the RecyclerView and stays below getItemCount, as long as the list
        // has not shrunk without a notify call.
        final Reports reports = addItemList.get(position);
        holder.txtCampaignName.setText(reports.getCampaign_name());
        holder.txtBitPrices.setText(reports.getBid_price());
        holder.txtImpression.setText(reports.getImp());
        holder.txtClicks.setText(reports.getClick());
        holder.txtCtr.setText(reports.getCtr());
        holder.txtProgress.setText(reports.getProgress());
    }

    @Override
    public int getItemCount() {
        return addItemList.size();
    }

    /**
     * Caches the six views of row_report so that binding a recycled row never repeats
     * findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txtCampaignName;
        private TextView txtBitPrices;
        private TextView txtImpression;
        private TextView txtClicks;
        private TextView txtCtr;
        private TextView txtProgress;

        public MyViewHolder(View itemView) {
            super(itemView);
            txtCampaignName = (TextView) itemView.findViewById(R.id.txtCampaignName);
            txtBitPrices = (TextView) itemView.findViewById(R.id.txtBitPrices);
            txtImpression = (TextView) itemView.findViewById(R.id.txtImpression);
            txtClicks = (TextView) itemView.findViewById(R.id.txtClicks);
            txtCtr = (TextView) itemView.findViewById(R.id.txtCtr);
            txtProgress = (TextView) itemView.findViewById(R.id.txtProgress);

        }
    }
}
