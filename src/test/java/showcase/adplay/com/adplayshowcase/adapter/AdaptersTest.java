/*
 * Renders each list adapter of the app in a real ListView or RecyclerView inside a blank
 * Robolectric activity and checks what its rows show. It covers chat rows by sender, PDF rows,
 * report rows, and category and ad rows whose icon must arrive over HTTP from the AdPlay server
 * that Host starts. Rows are built from JSON through Gson, so the keys in the test strings must
 * match the models' serialized field names or the fields stay unset. Every container is laid out
 * at 1000 by 2000 pixels before its children are read, because rows only exist after layout.
 */
package showcase.adplay.com.adplayshowcase.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import showcase.adplay.com.adplayshowcase.Host;
import showcase.adplay.com.adplayshowcase.R;
import showcase.adplay.com.adplayshowcase.util.AddItem;
import showcase.adplay.com.adplayshowcase.util.ChatRoomClass;
import showcase.adplay.com.adplayshowcase.util.PdfClass;
import showcase.adplay.com.adplayshowcase.util.Reports;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own activity; every
     * helper replaces its content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The TypeToken carries the element type that erasure would drop, so Gson builds a List of the
     * model class rather than a list of maps.
     */
    private static <T> List<T> parse(String json, TypeToken<List<T>> type) {
        return new Gson().fromJson(json, type.getType());
    }

    private View showList(ListAdapter adapter, int position) {
        ListView list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(adapter);
        // Measuring with 0, 0 is an unspecified spec; the layout to 1000 by 2000 then creates the
        // visible rows, so getChildAt(position) equals the adapter position only while the list
        // sits at the top and the row fits, and gives null past the last laid-out row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getChildAt(position);
    }

    private RecyclerView showRecycler(RecyclerView.Adapter<?> adapter) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
        recycler.setAdapter(adapter);
        // Exact 1000 by 2000 specs give the LinearLayoutManager a fixed area to fill, so after
        // layout the children exist in adapter order and getChildAt(0) is the first row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatRowsOfAdminAndUsersUseTheirLayouts() {
        List<ChatRoomClass> rows = parse("[{\"chat_name\":\"Admin\",\"chat_message\":\"Hello\",\"date_time\":\"2026-03-04 10:20\"},"
                + "{\"chat_name\":\"Ann\",\"chat_message\":\"Hi\",\"date_time\":\"2026-03-04 10:21\"}]", new TypeToken<List<ChatRoomClass>>() {});
        ChatAdapter adapter = new ChatAdapter(activity, R.layout.row_chat, rows);
        View admin = showList(adapter, 0);
        // Each showList call builds a new ListView and replaces the content view, so the two rows
        // come from separate lists but both stay usable for the assertions.
        View user = showList(adapter, 1);
        assertEquals("Hello", text(admin, R.id.txtChatMessage));
        // The view id named for the user name holds the date_time value, not chat_name.
        assertEquals("2026-03-04 10:20", text(admin, R.id.txtChatUserName));
        assertEquals("Hi", text(user, R.id.txtChatMessage));
        assertEquals("2026-03-04 10:21", text(user, R.id.txtChatUserName));
        // the admin row is the end-aligned layout
        assertEquals(Gravity.END, ((LinearLayout) admin).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        // The mask keeps only the horizontal, layout-direction-relative bits, so any vertical
        // gravity on the row does not affect the check; Admin gets END, Ann gets START.
        assertEquals(Gravity.START, ((LinearLayout) user).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
    }

    @Test
    public void pdfRowShowsTheTitleWithSpacesAndTheDay() {
        List<PdfClass> rows = parse("[{\"title\":\"annual_report_q1\",\"created_at\":\"2026-03-04 10:20:30\"}]", new TypeToken<List<PdfClass>>() {});
        View row = showList(new PdfAdapter(activity, R.layout.row_pdf, rows), 0);
        // Underscores in the title become spaces: annual_report_q1 shows as annual report q1.
        assertEquals("annual report q1", text(row, R.id.txtPdfTitle));
        // Only the date part of created_at is shown; the time after the space is dropped.
        assertEquals("2026-03-04", text(row, R.id.txtDateTime));
    }

    @Test
    public void reportRowShowsItsSixValues() {
        List<Reports> rows = parse("[{\"campaign_name\":\"Spring\",\"bid_price\":\"0.40\",\"imp\":\"1200\",\"click\":\"30\",\"ctr\":\"2.5\",\"progress\":\"60\"}]",
                new TypeToken<List<Reports>>() {});
        View row = showRecycler(new ReportAdapter(activity, rows)).getChildAt(0);
        // ids and values are paired by index, so both arrays must keep the same order.
        int[] ids = {R.id.txtCampaignName, R.id.txtBitPrices, R.id.txtImpression, R.id.txtClicks, R.id.txtCtr, R.id.txtProgress};
        String[] values = {"Spring", "0.40", "1200", "30", "2.5", "60"};
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(row, ids[i]));
    }

    /**
     * Polls for up to 10 s. Each poll idles the main looper for 300 ms of Robolectric time so
     * queued image callbacks run, and succeeds once the ImageView holds a BitmapDrawable; a
     * drawable of any other type, such as a placeholder, does not count.
     */
    private void assertIconLoaded(Host host, View row) {
        ImageView icon = row.findViewById(R.id.imgAd);
        assertTrue(host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return icon.getDrawable() instanceof BitmapDrawable;
        }, 10000));
        assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void categoryRowShowsTheUpperCasedNameAndItsIcon() throws Exception {
        Host host = new Host();
        try {
            // The icon URL points into the AdPlay server's icons path, so the row has to fetch the
            // image over HTTP before assertIconLoaded can pass.
            List<AddItem> rows = parse("[{\"id\":\"1\",\"category_name\":\"Food\",\"icon\":\"" + host.adPlay.url() + "icons/d.png\"}]",
                    new TypeToken<List<AddItem>>() {});
            View row = showRecycler(new ShowAddListAdapter(activity, rows)).getChildAt(0);
            // The category_name Food is shown upper-cased as FOOD.
            assertEquals("FOOD", text(row, R.id.txtAddTitle));
            assertIconLoaded(host, row);
        } finally {
            // Closing in finally ends the host even when an assertion throws, so the next test
            // starts with fresh servers.
            host.close();
        }
    }

    @Test
    public void adRowShowsTheUpperCasedTitleAndItsIcon() throws Exception {
        Host host = new Host();
        try {
            List<AddItem> rows = parse("[{\"id\":\"7\",\"ad_title\":\"Summer sale\",\"icon\":\"" + host.adPlay.url() + "icons/ic_action_down.png\"}]",
                    new TypeToken<List<AddItem>>() {});
            // ShowItemsAdapter reads ad_title rather than category_name: Summer sale shows as
            // SUMMER SALE.
            View row = showRecycler(new ShowItemsAdapter(activity, rows)).getChildAt(0);
            assertEquals("SUMMER SALE", text(row, R.id.txtAddTitle));
            assertIconLoaded(host, row);
        } finally {
            host.close();
        }
    }
}
