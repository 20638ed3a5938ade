/*
 * Shows one ticket in detail: a header with image, title, validity dates, remaining count and
 * barcode, then one numbered row per ticket, where a row that has been used carries the date it
 * was used. onCreate reads the ticket and item ids from the arguments. onCreateView inflates the
 * layout once and starts a thread that waits 400 ms, builds the list on the main thread and marks
 * the ticket read. The ticket is looked up in the static RootActivityImpl.ticketList, and the rows
 * are rebuilt from its quantities and history. Using tickets takes a two-finger press held for 700
 * ms on an unused row, then a confirmation, which sends "ticket_use_ticket" through listener; a
 * pull-to-refresh sends "update_ticket".
 */
package jp.gartador.bacchus.fragment.ticket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

@SuppressWarnings({"deprecation", "deprecation"})
public class TicketDetailFragment extends AbstractCommonFragment implements SwipeRefreshLayout.OnRefreshListener, Runnable {

    FrameLayout rootLayout;
    ScrollView scrollView;
    ListView listView;
    RootActivityImpl activity;
    // Set in onPause and cleared in onStart; while true, onImageReady ignores images that arrive.
    boolean paused = false;
    // Found by loadTickets and null until then; the header, rows, touch handling and
    // markTicketRead all dereference it.
    TicketList.Ticket ticket;
    // Index 0 is a placeholder for the header and indices 1..total are ticket rows; a non-null
    // date marks a used row.
    ArrayList<TicketItem> items = new ArrayList<TicketItem>();
    Resources resources;
    DisplayMetrics displayMetrics;
    SwipeRefreshLayout swipeRefresh;
    // Counts fingers down on pressedIndex's row, and is reset to 0 on ACTION_UP or ACTION_CANCEL;
    // the long-press check needs exactly 2.
    private int pressCount = 0;
    // Row currently held by the first finger, or -1 when no row is pressed.
    private int pressedIndex = -1;
    private Handler handler;
    // Pending 700 ms check, replaced on every call to setLongPressState.
    private Runnable longPressTask;
    TicketBarcodeDialog barcodeDialog;
    int ticketId;
    int itemId;
    TicketAdapter adapter;
    // Set to true once a use is confirmed, so that the next refreshTickets asks for fresh data
    // instead of rebuilding from the cached list.
    private boolean refreshPending = false;
    // Filled by addBarcodeView only when the header is built for a usable ticket; while empty,
    // confirmUseTicket refuses with a barcode error.
    private String barcode = "";
    // Number of unused rows from the pressed row to the end, sent as NUMBER with the use event.
    int usableCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used as the source name in every listener.sendEvent call from this fragment.
        this.tag = "TicketDetailFragment";

        this.activity = (RootActivityImpl) getActivity();
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
        this.resources = this.getActivity().getResources();

        // The progress indicator stays on until the delayed load posted by run() turns it off.
        this.activity.showProgress(true);

        SessionPrefs.getInstance(this.getContext()).setTicketId(this.activity.appId, null);

        Bundle args = getArguments();
        // Both ids are read only when TICKET_ID is present; otherwise they stay 0, and loadTickets
        // has to find a ticket with those values.
        if (args.containsKey("TICKET_ID")) {
            ticketId = args.getInt("TICKET_ID");
            itemId = args.getInt("ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reuses the cached layout; it is first detached from its old parent, because Android
        // refuses to add a view that already has a parent.
        if (this.rootLayout != null) {
            ViewGroup parent = (ViewGroup) this.rootLayout.getParent();
            if (parent != null)
                parent.removeView(this.rootLayout);
            return this.rootLayout;
        }
        // The layout is built and the loader thread started whenever no cached layout exists,
        // including after a state restore.
        if (this.rootLayout == null) {
            this.rootLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ticket_detail, null);

            this.rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));

            this.swipeRefresh = (SwipeRefreshLayout) this.rootLayout.findViewById(R.id.ticket_detail_swipe);
            this.swipeRefresh.setOnRefreshListener(this);

            // The thread's run() sleeps and then posts initViews to the main thread, so the view
            // is returned before any rows exist.
            new Thread(this).start();
        }
        return this.rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.paused = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.activity != null) {
            this.activity.clearBackFlag();
            if (this.activity.bottomMenuFragment != null) {
                // Sets the bottom menu's left and right icons and actions on every resume, since
                // other screens may have changed them.
                this.activity.bottomMenuFragment.setLeftIcon(1);
                this.activity.bottomMenuFragment.setLeftAction(1);
                this.activity.bottomMenuFragment.setRightIcon(2);
                this.activity.bottomMenuFragment.setRightAction(2);
            }
            if (this.activity.footerFragment != null) {
                // Hides the footer while this screen is showing.
                this.activity.setFooterFragmentVisible(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Clearing rootLayout also makes a still-pending load from run() skip initViews and only
        // hide the progress indicator.
        if (this.rootLayout != null) {
            this.rootLayout.removeAllViews();
            this.rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void run() {

        try {
            // View work must run on the main thread, so after the pause the work is posted to a
            // Handler on the main looper.
            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // A null rootLayout means onDestroy ran during the wait; progress is still
                    // hidden so that the indicator does not stay up.
                    if (rootLayout != null) {
                        initViews();

                        // Has to follow initViews, because markTicketRead dereferences the ticket
                        // that loadTickets sets.
                        markTicketRead();
                    }

                    activity.showProgress(false);
                }
            });
        } catch (Exception e) {

        }
    }

    private void initViews() {

        this.scrollView = (ScrollView) this.rootLayout.findViewById(R.id.scrollView1);

        this.listView = (ListView) this.rootLayout.findViewById(R.id.ticket_detail_list);

        // Must run before the adapter is created, because loadTickets replaces items with a new
        // list and the adapter is given that list.
        loadTickets();

        adapter = new TicketAdapter(getActivity(), 0, items);
        listView.setAdapter(adapter);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        this.listView.setLayoutParams(lp);
    }

    private void loadTickets() {

        // Linear search on both ticketsId and id; the first match wins, and if nothing matches,
        // ticket keeps its previous value.
        List<TicketList.Ticket> ticketlist = RootActivityImpl.ticketList.getTickets();
        for (TicketList.Ticket tl : ticketlist) {
            if (tl.getTicketsId() == ticketId && tl.getId() == itemId) {
                ticket = tl;
                break;
            }
        }

        // The old list is emptied before it is replaced; since ArrayAdapter keeps the list it was
        // given, this also empties the adapter until refreshTickets adds the new rows.
        if (this.items != null) {
            this.items.clear();
            this.items = null;
            this.items = new ArrayList<TicketItem>();
        }
        // Header placeholder at index 0; its date is never set.
        TicketItem firstItem = new TicketItem();
        items.add(firstItem);

        // One row per ticket ever issued, used or not. Example: inventory 3 and used 2 give items
        // of size 6, the header plus rows 1 to 5.
        int total = ticket.getInventoryQuantity() + ticket.getUsedQuantity();
        for (int i = 0; i < total; i++) {
            TicketItem ti = new TicketItem();
            ti.date = null;
            items.add(ti);
        }

        // Rows are marked as used from the end, one per ticket consumed in the history.
        int idx = items.size() - 1;
        // Entries with a positive changeTo are skipped, a zero adds nothing, and a changeTo of -n
        // stamps n rows with the entry's time. Example: size 6 and histories of -2 then -1 stamp
        // rows 5 and 4, then row 3. The negative units must fit within total rows.
        for (TicketList.TicketHistory th : ticket.getHistories()) {
            int num = th.getChangeTo();
            if (num > 0) {
                continue;
            }
            int cnt = Math.abs(th.getChangeTo());
            for (int i = 0; i < cnt; i++) {
                TicketItem ti = this.items.get(idx);
                // Copies the timestamp so the row does not share the history's Date object.
                ti.date = new Date(th.getCreated().getTime());
                --idx;
            }
        }
    }

    @Override
    public void onRefresh() {
        // A swipe always requests fresh data and clears refreshPending; the spinner is stopped
        // later in refreshTickets.
        requestTicketUpdate();
    }

    // After a confirmed use, the first call only asks for an update (requestTicketUpdate resets
    // the flag), and the next call rebuilds the rows from ticketList.
    public void refreshTickets() {
        if (refreshPending) {
            requestTicketUpdate();
        } else {
            loadTickets();
            // The adapter's own list is cleared and refilled from the new items, so that getItem
            // and getCount, which reads items, agree in length.
            TicketAdapter adp = (TicketAdapter) this.listView.getAdapter();
            adp.clear();
            adp.addAll(items);
            adp.notifyDataSetChanged();
        }
        // Stops the swipe spinner in both branches.
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void confirmUseTicket(final int index) {

        // Rows that are already used ignore the gesture. Index comes from a ticket row's touch
        // listener, so it is at least 1.
        if (ticket == null || this.items.get(index).date != null) {
            return;
        }

        // Before the ticket's start time, the gesture is ignored without any message.
        if (ticket.getAvailabledAt().getTime() > new Date().getTime()) {
            return;
        }

        String title = "";
        String message = "";
        String button = resources.getString(R.string.dialog_button_ok);

        // An expired ticket or a missing barcode shows an error dialog with a single OK button and
        // stops.
        if (ticket.isExpired()) {
            title = this.getResources().getString(R.string.dialog_error);
            message = this.getResources().getString(R.string.ticket_use_ticket_expiried);
            TicketHelper.createAlertDialog(activity, title, message, false).setPositiveButton(
                    button, null).show();
            return;
        }

        if (TicketHelper.isEmpty(barcode)) {
            title = this.getResources().getString(R.string.dialog_error);
            message = this.getResources().getString(R.string.ticket_error_barcode_number);
            TicketHelper.createAlertDialog(activity, title, message, false).setPositiveButton(
                    button, null).show();
            return;
        }

        // Counts unused rows from the pressed one to the end. Example: rows 1 to 5 with rows 4 and
        // 5 used, and row 2 pressed, give count 2 (rows 2 and 3). Because rows are stamped from
        // the end, this uses every remaining ticket from the pressed row onward.
        int count = 0;
        for (int j = index; j < this.items.size(); j++) {
            TicketItem ti = this.items.get(j);
            if (ti.date == null) {
                count++;
            }
        }
        usableCount = count;

        // The pressed row passed the null-date check above, so count is at least 1 here.
        if (usableCount > 0) {
            message = this.getResources().getString(R.string.ticket_use_comfirm);
            String yes = this.getResources().getString(R.string.dialog_button_yes);
            String no = this.getResources().getString(R.string.dialog_button_no);

            // The confirmation text holds the placeholder "xxxx", which is replaced by the number
            // of tickets to use.
            message = message.replace("xxxx", String.valueOf(count));

            AlertDialog dialog = TicketHelper.createAlertDialog(activity, null, message, false).setPositiveButton(yes,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Flagged before the event is sent, so that the refresh which follows
                            // requests server data rather than redrawing stale counts.
                            refreshPending = true;
                            Bundle bun = new Bundle();
                            bun.putInt("ID", itemId);
                            bun.putInt("NUMBER", usableCount);
                            listener.sendEvent(tag, "ticket_use_ticket", bun);
                        }
                    }).setNegativeButton(no, null).create();

            dialog.show();
            // The message view exists only after show(), so it is looked up and centred
            // afterwards.
            TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
            msgView.setGravity(Gravity.CENTER);
        }
    }

    // Asks for ticket use when a second finger stays on the same row for 700 ms.
    private void setLongPressState(final int position, final boolean pressed) {

        // Created lazily on the thread that handles touch events, which is the main thread, so the
        // task runs there too.
        if (handler == null) {
            handler = new Handler();
        }
        // Cancels the previous check whenever one exists or a release arrives, so a check is
        // pending only after the most recent press.
        if (longPressTask != null || !pressed) {
            handler.removeCallbacks(longPressTask);
        }
        // The task checks the shared touch state when it fires. Example: a finger down on row 3
        // makes pressCount 1, a second finger on row 3 makes it 2 and reschedules, and after 700
        // ms the check passes and confirmUseTicket(3) runs; an ACTION_UP in between resets
        // pressCount and cancels the check.
        longPressTask = new Runnable() {
            public void run() {
                if (pressCount == 2 && position == pressedIndex && pressed) {
                    confirmUseTicket(position);
                }
            }
        };
        if (pressed)
            handler.postDelayed(longPressTask, 700);
    }

    private void requestTicketUpdate() {
        // Cleared first, so that the refreshTickets which follows rebuilds locally instead of
        // requesting again.
        refreshPending = false;

        listener.sendEvent(tag, "update_ticket", null);
    }

    private void markTicketRead() {

        // Only a ticket still flagged as new is marked and reported.
        if (ticket.isNew() == false) {
            return;
        }

        // Updates the shared list and its new-ticket count before the event, so listeners see the
        // updated count; the id is sent as a string.
        RootActivityImpl.ticketList.markAsRead(ticket.getId());
        RootActivityImpl.ticketList.countNew();

        Bundle bundle = new Bundle();
        bundle.putString("TICKET_ID", String.valueOf(ticket.getId()));
        listener.sendEvent(tag, "update_read_ticket", bundle);
    }

    // Builds the header and the ticket rows, and loads the header image asynchronously through
    // PalletImageManager, which calls back into onImageReady.
    public class TicketAdapter extends ArrayAdapter<TicketItem> implements Runnable, PalletImageManager.ImageCallback {

        /**
         * imageView is the header's image view, replaced each time the header is rebuilt; bitmap
         * holds the latest loaded image after scaling.
         */
        private LayoutInflater inflater;
        PalletImageManager imageLoader;
        Bitmap bitmap;
        ImageView imageView;

        @SuppressWarnings("deprecation")
        public TicketAdapter(Context context, int resourceId,
                             List<TicketItem> items) {
            super(context, resourceId, items);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Settings and callback are applied before any load starts, so every result reaches
            // onImageReady.
            this.imageLoader = new PalletImageManager(getActivity());
            this.imageLoader.downsample = true;
            this.imageLoader.setCallback(this);
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                this.imageLoader.setCallback(null);
                if (this.imageView != null) {
                    this.imageView.setBackground(null);
                    this.imageView.setImageBitmap(null);
                    this.imageView = null;
                }
                if (this.bitmap != null) {
                    this.bitmap.recycle();
                    this.bitmap = null;
                }
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return TicketDetailFragment.this.items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            TicketItem item = getItem(position);

            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.ticket_data_layout, null);
            }

            LinearLayout category = (LinearLayout) convertView.findViewById(R.id.ticketLayout);
            // Content is rebuilt on every bind, so a recycled view never keeps old children;
            // binding row 0 rebuilds the header and starts a new image load.
            category.removeAllViews();

            int bgColor;
            if (position == 0) {
                category.addView(createHeaderView());
                bgColor = Color.TRANSPARENT;
            } else {
                category.addView(createTicketView(position, item.date));
                // The ticket color is stored without '#'. Example: "FF8800" becomes "#FF8800".
                // Color.parseColor throws IllegalArgumentException for text it cannot parse.
                bgColor = Color.parseColor("#" + ticket.getBgColor());
            }

            convertView.setBackgroundColor(bgColor);

            return convertView;
        }

        private LinearLayout createHeaderView() {

            Context context = TicketDetailFragment.this.getActivity();

            LinearLayout mainCont = new LinearLayout(context);
            mainCont.setOrientation(LinearLayout.VERTICAL);

            context = TicketDetailFragment.this.getActivity();
            this.imageView = new ImageView(context);
            // A positive image id is fetched through imageLoader with path "id=<n>" and the id as
            // key, and the result arrives in onImageReady. Otherwise a local file under
            // getUrlCommon() is decoded, and id -2 selects the sample image.
            if (ticket.getTopImageId() > 0) {
                String url_select = String.valueOf(ticket.getTopImageId());
                String filePath = "id=" + String.valueOf(url_select);
                imageLoader.loadImage(TicketDetailFragment.this.getActivity(), filePath, url_select);
            } else {
                String targetImage;

                if (ticket.getId() == -2) {
                    targetImage = "ticket/sample_mv.png";
                } else {
                    targetImage = "ticket/ticket_mv_default.png";
                }

                String imageUrl = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + targetImage;

                Bitmap bitmap = BitmapFactory.decodeFile(new File(imageUrl).getAbsolutePath());
                final float scale = activity.getAccelX();
                // The image is scaled by getAccelX when that factor is not 1. Example: factor 1.5
                // turns 200x100 into 300x150.
                if (scale != 1.0f) {
                    bitmap = CommonUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.getAccelX(),
                            bitmap.getHeight() * activity.getAccelX());
                }

                imageView.setImageBitmap(bitmap);
            }
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(ilp);
            mainCont.addView(imageView);

            FrameLayout noTagContainer = new FrameLayout(context);

            context = TicketDetailFragment.this.getActivity();
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setBackgroundColor(Color.WHITE);
            container.setClickable(false);

            // The title template has TICKETTITLE and NUM placeholders, and NUM is the total of
            // remaining and used tickets.
            int count = ticket.getInventoryQuantity() + ticket.getUsedQuantity();
            String template = TicketDetailFragment.this.getResources().getString(R.string.ticket_title_format);
            String headerTitle = template.replace("TICKETTITLE", ticket.getName());
            headerTitle = headerTitle.replace("NUM", String.valueOf(count));

            int itemTopMargin;
            int itemLeftMargin;
            int itemRightMargin;

            context = TicketDetailFragment.this.getActivity();
            TextView tv = new TextView(context);
            tv.setTextColor(Color.rgb(233, 33, 20));
            // Every text size in this adapter is multiplied by getAccelX.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18 * activity.getAccelX());
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setText(headerTitle);

            itemTopMargin = TicketHelper.convertDimension(activity, displayMetrics, 15);
            itemLeftMargin = TicketHelper.convertDimension(activity, displayMetrics, 15);
            itemRightMargin = TicketHelper.convertDimension(activity, displayMetrics, 15);
            ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
            ((LinearLayout.LayoutParams) lp).topMargin = itemTopMargin;
            ((LinearLayout.LayoutParams) lp).leftMargin = itemLeftMargin;
            ((LinearLayout.LayoutParams) lp).rightMargin = itemRightMargin;
            tv.setLayoutParams(lp);
            container.addView(tv);

            context = TicketDetailFragment.this.getActivity();
            tv = new TextView(context);
            tv.setTextColor(Color.rgb(156, 156, 156));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13 * activity.getAccelX());
            String dateText = TicketHelper.formatDate(ticket.getAvailabledAt(), ticket.getExpiredAt(),
                    getResources().getString(R.string.expired_format_pattern1),
                    getResources().getString(R.string.expired_format_pattern2),
                    getResources().getString(R.string.expired_format_no_dealine_details));

            tv.setText(dateText);

            itemTopMargin = TicketHelper.convertDimension(activity, displayMetrics, 2);
            lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
            ((LinearLayout.LayoutParams) lp).topMargin = itemTopMargin;
            tv.setLayoutParams(lp);

            container.addView(tv);

            context = TicketDetailFragment.this.getActivity();
            tv = new TextView(context);
            tv.setBackgroundResource(R.drawable.ticket_num_bg);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11 * activity.getAccelX());
            tv.setGravity(Gravity.CENTER);
            String ticketNum = TicketDetailFragment.this.getResources().getString(R.string.ticketnum_format_pattern2);
            // Shows only the remaining quantity, unlike the total in the title.
            ticketNum = ticketNum.replace("NUM", String.valueOf(ticket.getInventoryQuantity()));
            tv.setText(ticketNum);
            // The padding uses itemTopMargin while it still holds the 2-unit value from the date
            // line, before it is reassigned to 5.
            tv.setPadding(0, itemTopMargin, 0, itemTopMargin);
            itemTopMargin = TicketHelper.convertDimension(activity, displayMetrics, 5);
            int itemBottomMargin = TicketHelper.convertDimension(activity, displayMetrics, 15);
            // Widths in this adapter are fractions of activity.getTouchX(); this label is 25% of
            // it.
            lp = new LinearLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams) lp).gravity = Gravity.CENTER_HORIZONTAL;
            ((LinearLayout.LayoutParams) lp).topMargin = itemTopMargin;
            ((LinearLayout.LayoutParams) lp).bottomMargin = itemBottomMargin;
            tv.setLayoutParams(lp);

            container.addView(tv);

            itemTopMargin = TicketHelper.convertDimension(activity, displayMetrics, 10);
            itemBottomMargin = TicketHelper.convertDimension(activity, displayMetrics, 10);
            // The white card sits centred at 95% width inside a FrameLayout, so the sample tag
            // below can overlay it.
            FrameLayout.LayoutParams opl = new FrameLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);
            opl.gravity = Gravity.CENTER_HORIZONTAL;
            opl.topMargin = itemTopMargin;
            opl.bottomMargin = itemBottomMargin;
            container.setLayoutParams(opl);
            noTagContainer.addView(container);

            // For the sample ticket (id -2), a large tag is centred over the white card.
            if (ticket.getId() == -2) {
                context = TicketDetailFragment.this.getActivity();
                TextView ntv = new TextView(context);
                ntv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28 * activity.getAccelX());
                ntv.setTextColor(Color.BLACK);

                String no = getResources().getString(R.string.ticket_sample_tag);
                ntv.setText(no);

                FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                slp.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
                ntv.setLayoutParams(slp);
                noTagContainer.addView(ntv);
            }


            mainCont.addView(noTagContainer);

            // Only for a usable ticket (not expired, still in stock) does addBarcodeView run and
            // set the barcode field; without it confirmUseTicket always shows the barcode error.
            if (TicketHelper.canUseTicket(activity, ticket)) {
                this.addBarcodeView(mainCont);
            }

            mainCont.setBackgroundColor(Color.TRANSPARENT);
            return mainCont;
        }

        private LinearLayout createTicketView(int position, Date date) {

            int itemTopMargin;

            Context context = TicketDetailFragment.this.getActivity();
            LinearLayout mainCont = new LinearLayout(context);
            mainCont.setOrientation(LinearLayout.HORIZONTAL);

            context = TicketDetailFragment.this.getActivity();
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 58 * activity.getAccelX());
            // The row number is the list position, so rows are numbered 1 to total under the
            // header.
            tv.setText(String.valueOf(position));
            itemTopMargin = TicketHelper.convertDimension(activity, displayMetrics, 13);
            int itemBottomMargin = TicketHelper.convertDimension(activity, displayMetrics, 10);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.16), LayoutParams.WRAP_CONTENT);
            lp.topMargin = itemTopMargin;
            lp.bottomMargin = itemBottomMargin;
            tv.setLayoutParams(lp);
            mainCont.addView(tv);

            context = TicketDetailFragment.this.getActivity();
            FrameLayout container = new FrameLayout(context);

            context = TicketDetailFragment.this.getActivity();
            LinearLayout itemContainer = new LinearLayout(context);
            itemContainer.setOrientation(LinearLayout.VERTICAL);

            int padTop = TicketHelper.convertDimension(activity, displayMetrics, 8);
            int padLeft = TicketHelper.convertDimension(activity, displayMetrics, 10);
            int padBottom = TicketHelper.convertDimension(activity, displayMetrics, 8);
            ticket.getInventoryQuantity();
            ticket.getUsedQuantity();
            String template = TicketDetailFragment.this.getResources().getString(R.string.ticket_per_title_format);
            String title = template.replace("TICKETTITLE", ticket.getName());
            context = TicketDetailFragment.this.getActivity();

            tv = new TextView(context);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * activity.getAccelX());
            tv.setBackgroundResource(R.drawable.ticket_detail_title_bg);
            tv.setTextColor(Color.rgb(44, 44, 44));
            tv.setPadding(padLeft, padTop, 0, padBottom);

            tv.setText(title);
            itemTopMargin = TicketHelper.convertDimension(activity, displayMetrics, 8);
            lp = new LinearLayout.LayoutParams(
                    (int) (activity.getTouchX() * 0.82), LayoutParams.WRAP_CONTENT);

            lp.topMargin = itemTopMargin;
            tv.setLayoutParams(lp);
            itemContainer.addView(tv);

            padTop = TicketHelper.convertDimension(activity, displayMetrics, 3);
            padLeft = TicketHelper.convertDimension(activity, displayMetrics, 10);
            padBottom = TicketHelper.convertDimension(activity, displayMetrics, 3);
            context = TicketDetailFragment.this.getActivity();
            tv = new TextView(context);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11 * activity.getAccelX());
            tv.setBackgroundResource(R.drawable.ticket_detail_expired_bg);
            tv.setTextColor(Color.WHITE);
            tv.setPadding(padLeft, padTop, 0, padBottom);
            String dateText = TicketHelper.formatDate(ticket.getAvailabledAt(), ticket.getExpiredAt(),
                    getResources().getString(R.string.expired_format_pattern1),
                    getResources().getString(R.string.expired_format_pattern2),
                    getResources().getString(R.string.expired_format_no_dealine_details));
            tv.setText(dateText);
            lp = new LinearLayout.LayoutParams((int) (activity.getTouchX() * 0.82),
                    LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = padBottom;
            tv.setLayoutParams(lp);
            itemContainer.addView(tv);


            itemTopMargin = TicketHelper.convertDimension(activity, displayMetrics, 5);
            itemBottomMargin = TicketHelper.convertDimension(activity, displayMetrics, 5);
            FrameLayout.LayoutParams itemlp = new FrameLayout.LayoutParams((int) (activity.getTouchX() * 0.85), LayoutParams.WRAP_CONTENT);

            itemlp.gravity = Gravity.CENTER_VERTICAL;
            itemlp.topMargin = itemTopMargin;
            itemlp.bottomMargin = itemBottomMargin;
            itemContainer.setLayoutParams(itemlp);
            container.addView(itemContainer);

            // Used rows get a date stamp overlaid at the right edge of the row.
            if (date != null) {
                LinearLayout containerused = TicketHelper.createDateStamp(activity, date);

                FrameLayout.LayoutParams uplp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                uplp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                uplp.rightMargin = TicketHelper.convertDimension(activity, displayMetrics, 20);
                containerused.setLayoutParams(uplp);
                container.addView(containerused);
            }


            mainCont.addView(container);

            // Every ticket row except the first gets the dotted-line background, which separates
            // it from the row above.
            if (position != 1) {
                mainCont.setBackgroundResource(R.drawable.ticket_dotted_line);
            }

            // Always returns true, so the row receives the later MOVE, UP and POINTER events of
            // the gesture. ACTION_DOWN only counts when no row is held, and a second finger only
            // counts on that same row.
            mainCont.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    int action = event.getActionMasked();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            if (pressedIndex == -1) {
                                pressedIndex = position;
                                pressCount++;
                                setLongPressState(position, true);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            pressCount = 0;
                            pressedIndex = -1;
                            setLongPressState(position, false);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            if (position == pressedIndex) {
                                pressCount++;
                                setLongPressState(position, true);
                            }
                            break;
                        case MotionEvent.ACTION_POINTER_UP:
                            break;
                    }
                    v.invalidate();

                    return true;
                }
            });

            return mainCont;
        }

        private void addBarcodeView(LinearLayout mainCont) {

            Bitmap barcodeBitmap;
            FrameLayout.LayoutParams flp;

            Context context = TicketDetailFragment.this.getActivity();

            FrameLayout container = new FrameLayout(context);
            // Full width, with a height of 25% of getTouchX.
            flp = new FrameLayout.LayoutParams(
                    (int) activity.getTouchX(), (int) (activity.getTouchX() * 0.25));
            container.setLayoutParams(flp);
            container.setBackgroundColor(Color.WHITE);

            // Stored in the field so that confirmUseTicket and the barcode dialog see the same
            // text.
            barcode = TicketHelper.buildBarcodeText(ticket);

            ImageView iv = new ImageView(context);
            try {
                if (ticket.getId() == -2) {
                    String url = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "ticket/sample_barcode.png";
                    barcodeBitmap = BitmapFactory.decodeFile(new File(url).getAbsolutePath());
                    final float scale = activity.getAccelX();
                    if (scale != 1.0f) {
                        barcodeBitmap = CommonUtils.scaleBitmap(barcodeBitmap, barcodeBitmap.getWidth() * activity.getAccelX(),
                                barcodeBitmap.getHeight() * activity.getAccelX());
                    }
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    flp = new FrameLayout.LayoutParams(
                            (int) (activity.getTouchX() * 0.8), (int) (activity.getTouchX() * 0.2));
                } else {
                    if (!TicketHelper.isEmpty(barcode)) {
                        // Rendered at 1450x250. If generation returns null, the sample barcode
                        // image is used instead; an empty barcode leaves the image view blank.
                        barcodeBitmap = TicketHelper.createBarcodeBitmap(activity, barcode, 1450, 250);

                        if (barcodeBitmap == null) {
                            String url = SessionPrefs.getInstance(activity.getApplicationContext()).getUrlCommon() + "ticket/sample_barcode.png";
                            barcodeBitmap = BitmapFactory.decodeFile(new File(url).getAbsolutePath());
                            final float scale = activity.getAccelX();
                            if (scale != 1.0f) {
                                barcodeBitmap = CommonUtils.scaleBitmap(barcodeBitmap, barcodeBitmap.getWidth() * activity.getAccelX(),
                                        barcodeBitmap.getHeight() * activity.getAccelX());
                            }
                            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }
                    } else {
                        barcodeBitmap = null;
                    }

                    flp = new FrameLayout.LayoutParams(
                            (int) activity.getTouchX(), (int) (activity.getTouchX() * 0.15));
                }

                if (barcodeBitmap != null) {
                    iv.setImageBitmap(barcodeBitmap);
                }

            } catch (Exception e) {
            }

            flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            iv.setLayoutParams(flp);

            container.addView(iv);

            // A tap opens TicketBarcodeDialog with the ticket id ("xxxxxx" for the sample ticket)
            // and, when present, the barcode text.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bun = new Bundle();
                    String ticketId = ticket.getId() == -2 ? "xxxxxx" : String.valueOf(ticket.getId());
                    bun.putString("TICKET_ID", ticketId);
                    if (!TicketHelper.isEmpty(barcode)) {
                        bun.putString("BARCODE_STR", barcode);
                    }
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    barcodeDialog = TicketBarcodeDialog.newInstance();
                    barcodeDialog.setArguments(bun);
                    barcodeDialog.show(ft, "Tag");
                }
            });

            mainCont.addView(container);

            context = TicketDetailFragment.this.getActivity();
            ImageView iv2 = new ImageView(context);
            mainCont.addView(iv2);
        }

        @Override
        public void onImageReady(Bitmap bmp, String path) {

            // The loader reports the path "maintenance", which is forwarded as a maintenance event
            // instead of an image.
            if (path.equals("maintenance")) {
                listener.sendEvent(tag, "maintenance", null);
                return;
            }

            if (bmp == null) {
                return;
            }

            if (paused) {
                return;
            }

            this.bitmap = bmp;

            // Scaling runs on a separate thread; run() then posts the result to the main thread.
            new Thread(this).start();
        }

        @Override
        public void run() {
            try {
                // Scales the image to getTouchX width while keeping its aspect ratio. Example: a
                // 1200x600 image and getTouchX 600 give ratio 2 and a 600x300 result.
                final float ratio = this.bitmap.getWidth() / activity.getTouchX();
                this.bitmap = CommonUtils.scaleBitmap(this.bitmap, activity.getTouchX(), (int) (this.bitmap.getHeight() / ratio));
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Targets whichever header image view was built last, because getView
                        // replaces imageView on every header bind.
                        if (TicketAdapter.this.imageView != null) {
                            TicketAdapter.this.imageView.setImageBitmap(null);
                            TicketAdapter.this.imageView.setImageBitmap(TicketAdapter.this.bitmap);
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    // A null date means the row is unused; loadTickets sets it for rows that the history marks as
    // used.
    public class TicketItem {
        private Date date;
    }
}
