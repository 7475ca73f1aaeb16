/*
 * Shows each PDF entry as a list row with a readable title and a creation date. getView inflates
 * row_pdf and replaces underscores in the title with spaces. It passes the created_at string
 * through getTimeFormat, which parses it as a timestamp and keeps only the year-month-day part.
 */
package showcase.adplay.com.adplayshowcase.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import showcase.adplay.com.adplayshowcase.R;
import showcase.adplay.com.adplayshowcase.util.PdfClass;

public class PdfAdapter extends ArrayAdapter<PdfClass> {
    private Context mContext;
    private List<PdfClass> pdfList;

    public PdfAdapter(Context mContext, int resource, List<PdfClass> pdfList) {
        super(mContext, resource, pdfList);
        this.pdfList = pdfList;
        this.mContext = mContext;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        PdfClass pdf = pdfList.get(position);
        View v = inflater.inflate(R.layout.row_pdf, null);

        if (pdf != null) {
            TextView txtTitle = (TextView) v.findViewById(R.id.txtPdfTitle);
            TextView txtDate = (TextView) v.findViewById(R.id.txtDateTime);
            if (txtTitle != null){
                // replaceAll reads "_" as a regex that matches only a literal underscore, so
                // "Annual_Report_Q1" becomes "Annual Report Q1".
                txtTitle.setText(pdf.getTitle().replaceAll("_", " "));
                txtDate.setText(getTimeFormat(pdf.getCreated_at()));
            }
        }

        return v;
    }

    /**
     * Expects text of the form yyyy-[m]m-[d]d hh:mm:ss[.f...]. Timestamp.valueOf throws
     * IllegalArgumentException for anything else, including a date with no time part.
     */
    private String getTimeFormat(String value){
        Timestamp timestamp = Timestamp.valueOf(value);
        Date date = new Date();
        date.setTime(timestamp.getTime());

        // valueOf reads the time in the default time zone and this formatter writes in that same
        // zone, so the day shown is the day written in the input string.
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
