/*
 * Shows one single-use ticket as a card in a ListView whose first row alone is drawn: header
 * image, title, validity period, a used stamp and, when use is allowed, a barcode that opens a
 * larger barcode dialog. Creating the view starts a thread that waits 400 ms and then, on the main
 * thread, builds the item list from the activity's navigation state or the shared ticket list and
 * marks the ticket read. Holding exactly two fingers on the validity area for 700 ms asks to use
 * the ticket and sends a use event. Pull-to-refresh sends update_ticket, and onTicketUpdated then
 * reloads the list, except right after a confirmed use, when it first sends update_ticket once
 * more.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jp.gartador.bacchus.R;
import jp.gartador.bacchus.RootActivityImpl;
import jp.gartador.bacchus.common.base.AbstractCommonFragment;
import jp.gartador.bacchus.common.method.CommonUtils;
import jp.gartador.bacchus.model.TicketList;
import jp.gartador.bacchus.network.api.PalletImageManager;
import jp.gartador.bacchus.storage.SessionPrefs;

/**
 * Acts as its own pull-to-refresh listener and as the Runnable for the delayed first build started
 * in onCreateView.
 */
public class OnetimeTicketDetailFragment extends AbstractCommonFragment implements SwipeRefreshLayout.OnRefreshListener, Runnable{

    /**
     * Host activity, cast in onCreate; supplies navigation state, the getAccelX and getTouchX
     * values used for sizing, the progress display and the bottom menu.
     */
    private RootActivityImpl activity;

    /**
     * Cached root view; onCreateView returns it again while set, and onDestroy clears it so a
     * pending delayed build skips setupList.
     */
    private FrameLayout contentView;

    /**
     * Fingers counted on the validity area: raised by each down event, reset to 0 on up or cancel,
     * and read by the hold check when it fires.
     */
    private int touchCount = 0;
    /**
     * loadTickets replaces this with a new list object on each call; the adapter's getCount reads
     * this field directly.
     */
    private ArrayList<TicketItem> items = new ArrayList<TicketItem>();
    private ListView ticketList;

    /**
     * Both ids come from the arguments and must both match when the ticket is looked up in the
     * shared list.
     */
    private int ticketId;
    private int itemId;
    /**
     * May be swapped for a used-up child in loadTickets, and keeps its previous value when a
     * lookup finds no match.
     */
    private TicketList.Ticket ticket;
    private TicketDetailAdapter adapter;
    private DisplayMetrics displayMetrics;
    private Resources r;

    /**
     * Number of unused items counted by confirmUse and sent as NUMBER when the use is confirmed.
     */
    private int useCount;

    /**
     * Set when the user confirms a use; the next onTicketUpdated clears it and sends update_ticket
     * instead of reloading.
     */
    private boolean useConfirmed = false;
    /**
     * Filled by addBarcodeView; confirmUse refuses to go on while it is empty, so it stays empty
     * until a barcode block has been built.
     */
    private String barcodeStr = "";
    private TicketBarcodeDialog dialog;

    /**
     * Created on first use on the calling thread's looper, which for touch events is the main
     * thread; holdRunnable is the pending hold check, if any.
     */
    private Handler handler = null;
    private Runnable holdRunnable = null;
    private SwipeRefreshLayout swipe;

    // Holding two fingers on the ticket for 700 ms asks to use it.
    private void pressAndHoldAction(boolean OK) {
        if (handler == null) {
            handler = new Handler();
        }
        // Any earlier pending check is cancelled, so only the latest down event's timer counts,
        // and a release cancels it too.
        if (holdRunnable != null || OK == false) {
            handler.removeCallbacks(holdRunnable);
        }
        // The check reads touchCount when it fires, not when posted. Example: first finger down
        // gives 1 and posts; a second finger 200 ms later gives 2, cancels and reposts; 700 ms
        // later the count is still 2 and confirmUse runs. A third finger makes it 3, so nothing
        // fires.
        holdRunnable = new Runnable() {
            public void run() {
                if (touchCount == 2 && OK == true) {
                    confirmUse();
                }
            }
        };
        if (OK == true) {
            handler.postDelayed(holdRunnable, 700);
        }
    }


    /**
     * Asks the host for fresh ticket data; the spinner is stopped later in onTicketUpdated.
     */
    @Override
    public void onRefresh() {
        requestUpdate();
    }

    /**
     * Called once fresh ticket data is in the shared list. After a confirmed use it only clears
     * the flag and asks for another update; otherwise it rebuilds items from the shared list with
     * nav false, so navigation state is ignored.
     */
    public void onTicketUpdated() {
        if (useConfirmed) {
            useConfirmed = false;
            this.listener.sendEvent(this.tag, "update_ticket", null);
        } else {
            loadTickets(false);
            // The adapter still holds the list object from setupList while loadTickets has just
            // replaced items, so the adapter's contents are cleared and refilled from the new
            // list.
            TicketDetailAdapter adap = (TicketDetailAdapter) ticketList.getAdapter();
            adap.clear();
            adap.addAll(this.items);
            adap.notifyDataSetChanged();
        }

        // Reached from both branches, so the spinner stops whichever path ran.
        if(swipe.isRefreshing()){
            swipe.setRefreshing(false);
        }
    }

    /**
     * Body of the thread started by onCreateView: waits 400 ms, then builds the list and marks the
     * ticket read on the main thread, since views may only be touched there.
     */
    public void run() {
        try {
            Thread.sleep(400);
            Handler hd = new Handler(Looper.getMainLooper());
            hd.post(new Runnable(){
                public void run() {
                    // contentView is null once onDestroy has run, so a fragment destroyed during
                    // the wait builds nothing; the progress indicator turned on in onCreate is
                    // turned off either way.
                    if (contentView != null) {
                        setupList();
                        markRead();
                    }
                    activity.showProgress(false);
                }
            });
        } catch(Exception e) {
        }
    }

    /**
     * True between onPause and the next onStart; onImageReady drops downloaded images while it is
     * set.
     */
    private boolean paused = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on the progress indicator that run later turns off, and clears the stored ticket
        // id for this app in the session prefs.
        this.tag = "OnetimeTicketDetailFragment";

        this.activity = ((RootActivityImpl) getActivity());

        displayMetrics = this.getActivity().getResources().getDisplayMetrics();
        r = this.getActivity().getResources();

        this.activity.showProgress(true);
        SessionPrefs _prefs = SessionPrefs.getInstance(this.getContext());
        _prefs.setTicketId(this.activity.appId, null);

        Bundle args = this.getArguments();
        // ID is read only when TICKET_ID is present; otherwise both ids stay 0.
        if(args != null && args.containsKey("TICKET_ID")){
            this.ticketId = args.getInt("TICKET_ID");
            this.itemId = args.getInt("ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is detached from its old parent first because a view can have only one
        // parent; only a freshly inflated view starts the delayed build thread.
        if (this.contentView != null) {
            ViewGroup parent = (ViewGroup) this.contentView.getParent();
            if (parent != null) {
                parent.removeView(this.contentView);
            }
            return this.contentView;
        }

        // The view is built whenever no cached view exists, including after a state restore.
        if (this.contentView == null) {
            this.contentView = (FrameLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.fragment_ticket_detail, null);
            this.contentView.setBackgroundColor(Color.rgb(242, 240, 235));
            this.swipe = (SwipeRefreshLayout) this.contentView.findViewById(R.id.ticket_detail_swipe);
            this.swipe.setOnRefreshListener(this);
            // Starts run, which builds the list after a 400 ms wait.
            new Thread(this).start();
        }
        return this.contentView;
    }

    @Override
    public void onDestroy() {
        // Clearing the cache makes a later onCreateView inflate anew and a pending run skip
        // setupList.
        if (this.contentView != null) {
            this.contentView.removeAllViews();
            this.contentView = null;
        }
        super.onDestroy();
    }

    /**
     * Finds the list, fills items with the navigation state preferred, and binds a new adapter
     * over that same list object, filling the frame with no margins.
     */
    private void setupList() {

        this.ticketList = (ListView)this.contentView.findViewById(R.id.ticket_detail_list);

        loadTickets(true);
        adapter = new  TicketDetailAdapter(this.getActivity(), 0, this.items);
        ticketList.setAdapter(adapter);

        FrameLayout.LayoutParams _params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        _params.setMargins(0, 0, 0, 0);
        this.ticketList.setLayoutParams(_params);
    }

    /**
     * With nav true and a non-null navigation state, that state is the ticket; otherwise the
     * shared ticket list is searched for the entry whose tickets id and id both match.
     */
    private void loadTickets(boolean nav) {
        if(nav && this.activity.getNavigationState() != null){
            this.ticket = this.activity.getNavigationState();
        }else {
            for (Iterator<TicketList.Ticket> iter = RootActivityImpl.ticketList.getTickets().iterator();
                 iter.hasNext(); ) {
                TicketList.Ticket tmp = iter.next();
                if (tmp.getTicketsId() == this.ticketId && tmp.getId() == this.itemId) {
                    this.ticket = tmp;
                    break;
                }
            }
        }

        // A fresh empty list replaces items; the old object is emptied first, which also empties
        // an adapter still holding it.
        if (this.items != null) {
            this.items.clear();
            this.items = null;
            this.items = new ArrayList<TicketItem>();
        }

        if(this.ticket != null) {

            // For a parent ticket with stock left, switch to its first used-up child.
            if (!nav && this.ticket.getParent() == null
                    && this.ticket.getInventoryQuantity() != 0
                    && this.ticket.getChildren() != null
                    && this.ticket.getChildren().size() > 0) {
                // Children with stock left are skipped; if none is used up, the parent stays.
                for (Iterator<TicketList.Ticket> iter = this.ticket.getChildren().iterator();
                     iter.hasNext(); ) {
                    TicketList.Ticket tmp = iter.next();
                    if (tmp.getInventoryQuantity() == 0) {
                        this.ticket = tmp;
                        break;
                    }
                }
            }

            // One item per unit, stock plus used. Example: inventory 0 and used 3 give three
            // items, indices 0 to 2, with start at 2.
            int sum = (this.ticket.getInventoryQuantity() + this.ticket.getUsedQuantity());
            for (int i = 0; i < sum; i++) {
                TicketItem item = new TicketItem();
                this.items.add(item);
            }
            int start = this.items.size() - 1;

            // Consumption entries mark items as used, starting from the last one.
            for (TicketList.TicketHistory history : this.ticket.getHistories()) {
                // Stops once every item from the end has been assigned.
                if (start < 0) {
                    break;
                }

                // Positive changes mark nothing, and a change of 0 gives num 0 and marks nothing
                // either. Example: histories of -1 then -2 on three items mark index 2, then
                // indices 1 and 0.
                if (history.getChangeTo() > 0) continue;
                int num = Math.abs(history.getChangeTo());

                for (int i = 0; i < num; i++) {
                    TicketItem item = items.get(start);
                    // Dates are stamped only when the ticket has no stock left; with stock left,
                    // start still moves down but every usedDate stays null, so all items count as
                    // unused.
                    if (this.ticket.getInventoryQuantity() <= 0) {
                        item.usedDate = new Date(history.getCreated().getTime());
                    }
                    start--;
                }
            }
        }
    }

    /**
     * Only a ticket flagged new is marked read in the shared list, its new count recomputed, and
     * update_read_ticket sent with the id as a string.
     */
    private void markRead() {
        if(this.ticket.isNew()) {
            RootActivityImpl.ticketList.markAsRead(this.ticket.getId());
            RootActivityImpl.ticketList.countNew();
            Bundle bundle = new Bundle();
            bundle.putString("TICKET_ID", String.valueOf(this.ticket.getId()));
            this.listener.sendEvent(this.tag, "update_read_ticket", bundle);

        }
    }

    @Override
    public void onResume() {
        // Each resume clears the activity's back flag, sets the bottom menu's left and right icons
        // and actions, and hides the footer when one exists.
        super.onResume();

        if(this.activity != null) {
            this.activity.clearBackFlag();

            if (this.activity.bottomMenuFragment != null) {
                this.activity.bottomMenuFragment.setLeftIcon(1);
                this.activity.bottomMenuFragment.setLeftAction(1);
                this.activity.bottomMenuFragment.setRightIcon(2);
                this.activity.bottomMenuFragment.setRightAction(2);
            }
            if (this.activity.footerFragment != null) {
                this.activity.setFooterFragmentVisible(false);

            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared here and set in onPause, so images are accepted only while the fragment is
        // started and not paused.
        this.paused = false;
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


    /**
     * First row alone shows the ticket card; other rows stay empty. It also receives downloaded
     * header images and scales them to the touch width off the main thread.
     */
    public class TicketDetailAdapter extends ArrayAdapter<TicketItem> implements Runnable, PalletImageManager.ImageCallback {
        private LayoutInflater inflater;

        private PalletImageManager downloader;

        private ImageView imageView;
        private Bitmap bitmap;

        public TicketDetailAdapter(Context context, int resource, List<TicketItem> objects) {
            super(context, resource, objects);
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The downloader is told to downsample and reports back through onImageReady.
            this.downloader = new PalletImageManager(OnetimeTicketDetailFragment.this.getActivity());
            this.downloader.downsample = true;
            this.downloader.setCallback(this);
        }

        @Override
        public int getCount() {
            // Counts the fragment's current items field rather than the constructor's list;
            // onTicketUpdated keeps the two in step by refilling the adapter.
            return OnetimeTicketDetailFragment.this.items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final TicketItem _ticket = getItem(position);

            if(convertView == null){
                convertView = inflater.inflate(R.layout.ticket_data_layout,null);
            }

            LinearLayout ticketLayout = (LinearLayout) convertView.findViewById(R.id.ticketLayout);

            // Recycled rows are emptied first so a reused view never keeps an earlier card; the
            // card for position 0 is built anew on each call.
            ticketLayout.removeAllViews();

            if(position == 0) {
                ticketLayout.addView(createTicketView(_ticket.usedDate));
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Every row is disabled for list selection and item clicks; the card's own touch and
            // click listeners still handle input.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public void onImageReady(Bitmap bitmap, String id) {

            // A maintenance id forwards a maintenance event to the host instead of an image. Null
            // bitmaps and images arriving while paused are dropped; otherwise the bitmap is kept
            // and scaled on a new thread.
            if(id.equals("maintenance")) {
                OnetimeTicketDetailFragment.this.listener.sendEvent(OnetimeTicketDetailFragment.this.tag, "maintenance", null);
                return;
            }
            if(bitmap == null ) return;

            if(OnetimeTicketDetailFragment.this.paused) return;

            this.bitmap = bitmap;
            new Thread(this).start();
        }

        public void run() {
            // Scales the kept bitmap to the touch width with its aspect ratio, then sets it on the
            // main thread. Example: 2160×1080 with touch width 1080 gives t = 2 and a 1080×540
            // bitmap.
            if(this.bitmap != null){
                try {
                    float t = this.bitmap.getWidth() / OnetimeTicketDetailFragment.this.activity.getTouchX();

                    this.bitmap = CommonUtils.scaleBitmap(
                            this.bitmap, OnetimeTicketDetailFragment.this.activity.getTouchX(),
                            (int) (this.bitmap.getHeight() / t));
                    Handler hd = new Handler(Looper.getMainLooper());
                    hd.post(new Runnable(){
                        public void run() {
                            // imageView is the view made by the latest createTicketView; an image
                            // arriving before any card exists is not shown.
                            if(TicketDetailAdapter.this.imageView != null) {
                                TicketDetailAdapter.this.imageView.setImageBitmap(null);
                                TicketDetailAdapter.this.imageView.setImageBitmap(TicketDetailAdapter.this.bitmap);
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // On collection the adapter detaches from the downloader and releases its image view
            // and bitmap, recycling the bitmap.
            try{
                super.finalize();
            }finally{
                downloader.setCallback(null);
                if(this.imageView != null){
                    this.imageView.setBackground(null);
                    this.imageView.setImageBitmap(null);
                    this.imageView = null;
                }
                if(this.bitmap != null){
                    this.bitmap.recycle();
                    this.bitmap = null;
                }
            }
        }

        private LinearLayout createTicketView(Date usedDate) {

            // Builds the card: header image, white title block, grey validity block with an
            // optional used stamp, and a barcode block when TicketHelper allows use. A non-null
            // usedDate, taken from the first item, adds the stamp.
            LinearLayout _lLayout = new LinearLayout(getActivity());
            _lLayout.setOrientation(LinearLayout.VERTICAL);

            this.imageView = new ImageView(getActivity());
            // A positive top image id is downloaded and filled in by onImageReady. Otherwise a
            // local file under the common path is decoded right away.
            if(OnetimeTicketDetailFragment.this.ticket.getTopImageId() > 0){
                String imageId = String.valueOf(
                        OnetimeTicketDetailFragment.this.ticket.getTopImageId());
                this.downloader.loadImage(OnetimeTicketDetailFragment.this.getActivity(),
                        "id=" + imageId,
                        imageId
                );
            } else {
                // Id -2 selects the sample image here and, below, the sample tag and sample
                // barcode.
                String path = "ticket/ticket_mv_default.png";

                if(OnetimeTicketDetailFragment.this.ticket.getId()== -2){
                    path = "ticket/sample_mv.png";
                }

                File imgFile = new File(SessionPrefs.getInstance(OnetimeTicketDetailFragment.this.activity.getApplicationContext()).getUrlCommon() + path);
                Bitmap _bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                // Scaled by getAccelX in both axes unless it is exactly 1. Example: 0.5 turns a
                // 600×300 image into 300×150.
                if(OnetimeTicketDetailFragment.this.activity.getAccelX() != 1F){
                    _bm = CommonUtils.scaleBitmap(_bm,
                            _bm.getWidth() * OnetimeTicketDetailFragment.this.activity.getAccelX(),
                            _bm.getHeight() * OnetimeTicketDetailFragment.this.activity.getAccelX());
                }

                this.imageView.setImageBitmap(_bm);
            }

            LinearLayout.LayoutParams _img_params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            this.imageView.setLayoutParams(_img_params);
            _lLayout.addView(this.imageView);

            FrameLayout _frame = new FrameLayout(getActivity());
            LinearLayout _lLayout_title = new LinearLayout(getActivity());
            _lLayout_title.setOrientation(LinearLayout.VERTICAL);
            _lLayout_title.setBackgroundColor(Color.WHITE);

            // The string resource's TICKETTITLE placeholder is replaced by the ticket name.
            String format = OnetimeTicketDetailFragment.this.getResources()
                    .getString(R.string.ticket_per_title_format);
            String title = format.replace("TICKETTITLE",
                    OnetimeTicketDetailFragment.this.ticket.getName());

            TextView tt = new TextView(getActivity());
            tt.setTextColor(Color.rgb(233,33,20));
            // Text sizes are base sizes times getAccelX, so 16 becomes 8 at 0.5.
            tt.setTextSize(OnetimeTicketDetailFragment.this.activity.getAccelX() * 16);
            tt.setTypeface(Typeface.DEFAULT_BOLD);
            tt.setText(title);
            // Margins go through TicketHelper.convertDimension with the display metrics; the left
            // and right values are reused for the validity texts.
            int leftMrgin_tt = TicketHelper.convertDimension(OnetimeTicketDetailFragment.this.activity,
                    displayMetrics, 15);
            int rightMrgin_tt = TicketHelper.convertDimension(OnetimeTicketDetailFragment.this.activity,
                    displayMetrics, 15);
            int topMrgin_tt = TicketHelper.convertDimension(OnetimeTicketDetailFragment.this.activity, displayMetrics, 20);
            int bottomMrgin_tt = TicketHelper.convertDimension(OnetimeTicketDetailFragment.this.activity, displayMetrics, 20);
            LinearLayout.LayoutParams params_tt = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params_tt.gravity = Gravity.CENTER_HORIZONTAL;
            params_tt.setMargins(leftMrgin_tt,topMrgin_tt,rightMrgin_tt,bottomMrgin_tt);
            tt.setLayoutParams(params_tt);
            _lLayout_title.addView(tt);
            _lLayout_title.setClickable(false);
            _frame.addView(_lLayout_title);


            FrameLayout _frame_text = new FrameLayout(getActivity());
            LinearLayout _lLayout_text = new LinearLayout(getActivity());
            _lLayout_text.setOrientation(LinearLayout.VERTICAL);
            _lLayout_text.setBackgroundColor(Color.rgb(237,237,237));


            TextView efftitle = new TextView(getActivity());
            efftitle.setTextColor(Color.rgb(34,34,34));
            efftitle.setTextSize(OnetimeTicketDetailFragment.this.activity.getAccelX() * 13);
            efftitle.setText(OnetimeTicketDetailFragment.this.getResources().getString(R.string.ticket_expired_title));
            int topMrgin_efftitle = TicketHelper.convertDimension(OnetimeTicketDetailFragment.this.activity, displayMetrics, 15);
            LinearLayout.LayoutParams params_efftitle = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params_efftitle.gravity = Gravity.CENTER_VERTICAL;
            params_efftitle.setMargins(leftMrgin_tt, topMrgin_efftitle, rightMrgin_tt, 0);
            efftitle.setLayoutParams(params_efftitle);
            _lLayout_text.addView(efftitle);

            TextView effdate = new TextView(getActivity());
            effdate.setTextColor(Color.rgb(34,34,34));
            effdate.setTextSize(OnetimeTicketDetailFragment.this.activity.getAccelX() * 16);
            effdate.setTypeface(Typeface.DEFAULT_BOLD);
            // Validity text comes from TicketHelper.formatDate with the available and expiry
            // dates, two date patterns and a no-expiry text.
            String formattedAvailableDate = TicketHelper.formatDate(
                    OnetimeTicketDetailFragment.this.ticket.getAvailabledAt(),
                    OnetimeTicketDetailFragment.this.ticket.getExpiredAt(),
                    OnetimeTicketDetailFragment.this.getResources().getString(R.string.expired_format_pattern4),
                    OnetimeTicketDetailFragment.this.getResources().getString(R.string.expired_format_pattern2),
                    OnetimeTicketDetailFragment.this.getResources().getString(R.string.ticket_no_expire)
            );
            effdate.setText(formattedAvailableDate);
            int topMrgin_effdate = TicketHelper.convertDimension(OnetimeTicketDetailFragment.this.activity, displayMetrics, 4);
            int bottomMrgin_effdate = TicketHelper.convertDimension(OnetimeTicketDetailFragment.this.activity, displayMetrics, 15);
            LinearLayout.LayoutParams params_effdate = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params_effdate.gravity = Gravity.CENTER_VERTICAL;
            params_effdate.setMargins(
                    leftMrgin_tt,topMrgin_effdate,rightMrgin_tt,bottomMrgin_effdate);
            effdate.setLayoutParams(params_effdate);
            _lLayout_text.addView(effdate);

            _frame_text.addView(_lLayout_text);

            // The sample tag is centered over the title block in the same frame.
            if(OnetimeTicketDetailFragment.this.ticket.getId()== -2) {
                TextView sampl = new TextView(getActivity());
                sampl.setTextSize(OnetimeTicketDetailFragment.this.activity.getAccelX() * 28);
                sampl.setTextColor(Color.BLACK);
                sampl.setText(OnetimeTicketDetailFragment.this.getResources().getString(R.string.ticket_sample_tag));
                FrameLayout.LayoutParams params_sample = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                params_sample.gravity = Gravity.CENTER;
                sampl.setLayoutParams(params_sample);
                _frame.addView(sampl);
            }

            _lLayout.addView(_frame);
            _lLayout.addView(_frame_text);

            // Counts the fingers on the ticket for the press-and-hold use gesture.
            _frame_text.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true below claims the gesture, so its later pointer-down, up and
                    // cancel events reach this listener; moves leave the count unchanged.
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            touchCount++;
                            pressAndHoldAction(true);
                            break;
                        case MotionEvent.ACTION_POINTER_DOWN:
                            touchCount++;
                            pressAndHoldAction(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Up or cancel ends the gesture: the count goes back to 0 and the
                            // pending hold check is cancelled.
                            touchCount = 0;
                            pressAndHoldAction(false);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            touchCount = 0;
                            pressAndHoldAction(false);
                            break;
                    }

                    v.invalidate();

                    return true;
                }
            });

            // The used stamp sits at the right, vertically centered, over the validity block.
            if(usedDate != null){
                LinearLayout usedLayout =
                        TicketHelper.createDateStamp(OnetimeTicketDetailFragment.this.activity, usedDate);
                int marginR = TicketHelper.convertDimension(OnetimeTicketDetailFragment.this.activity,
                        OnetimeTicketDetailFragment.this.displayMetrics, 15);
                FrameLayout.LayoutParams usedParam =
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                        );
                usedParam.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                usedParam.setMargins(0, 0, marginR, 0);
                usedLayout.setLayoutParams(usedParam);
                _frame_text.addView(usedLayout);
            }

            // Only this branch builds the barcode block, and with it barcodeStr.
            if (TicketHelper.canUseTicket(OnetimeTicketDetailFragment.this.activity,
                    OnetimeTicketDetailFragment.this.ticket)) {
               this.addBarcodeView(_lLayout);
            }

            _lLayout.setBackgroundColor(Color.TRANSPARENT);

            return _lLayout;
        }

        private void addBarcodeView(LinearLayout _lLayout) {
            // Adds a white block of touch width by a quarter of it with a centered image, and
            // opens the barcode dialog on tap. Example: touch width 1080 gives a 1080×270 block.
            Context context = OnetimeTicketDetailFragment.this.getActivity();
            FrameLayout bcLayout = new FrameLayout(context);
            FrameLayout.LayoutParams bcParams = new FrameLayout.LayoutParams(
                    (int) OnetimeTicketDetailFragment.this.activity.getTouchX(),
                    (int) (OnetimeTicketDetailFragment.this.activity.getTouchX() * 0.25));
            bcLayout.setLayoutParams(bcParams);
            bcLayout.setBackgroundColor(Color.WHITE);

            // Stored in the fragment field so confirmUse can check it.
            barcodeStr = TicketHelper.buildBarcodeText(OnetimeTicketDetailFragment.this.ticket);
            ImageView img = null;

            context = OnetimeTicketDetailFragment.this.getActivity();
            img = new ImageView(context);

            // Falls back to the container's params if building the image fails.
            FrameLayout.LayoutParams imgParams = bcParams;
            try {
                Bitmap bm = null;

                // The sample id uses the stored sample image at 80% by 20% of the touch width,
                // 864×216 for 1080.
                if (OnetimeTicketDetailFragment.this.ticket.getId() == -2) {
                    String barcodePath = SessionPrefs.getInstance(OnetimeTicketDetailFragment.this.activity.getApplicationContext()).getUrlCommon() + "ticket/sample_barcode.png";
                    File imgFile = new File(barcodePath);
                    bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    if (OnetimeTicketDetailFragment.this.activity.getAccelX() != 1F) {
                        bm = CommonUtils.scaleBitmap(bm,
                                bm.getWidth() * OnetimeTicketDetailFragment.this.activity.getAccelX(),
                                bm.getHeight() * OnetimeTicketDetailFragment.this.activity.getAccelX());
                    }
                    img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imgParams = new FrameLayout.LayoutParams(
                            (int) (
                                    OnetimeTicketDetailFragment.this.activity.getTouchX() * 0.8
                            ),
                            (int) (
                                    OnetimeTicketDetailFragment.this.activity.getTouchX() * 0.2
                            ));
                } else {
                    // For other ids a 1450×250 barcode is generated from the text, with the sample
                    // image used when generation returns null; empty text leaves the image blank.
                    // Either way the image gets full touch width by 15%, 1080×162 for 1080.
                    if (!TicketHelper.isEmpty(barcodeStr)) {
                        bm = TicketHelper.createBarcodeBitmap(OnetimeTicketDetailFragment.this.activity,
                                barcodeStr, 1450, 250);
                        if (bm == null) {
                            String barcodePath = SessionPrefs.getInstance(OnetimeTicketDetailFragment.this.activity.getApplicationContext()).getUrlCommon() + "ticket/sample_barcode.png";
                            File imgFile = new File(barcodePath);
                            bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            if (OnetimeTicketDetailFragment.this.activity.getAccelX() != 1F) {
                                bm = CommonUtils.scaleBitmap(bm,
                                        bm.getWidth() * OnetimeTicketDetailFragment.this.activity.getAccelX(),
                                        bm.getHeight() * OnetimeTicketDetailFragment.this.activity.getAccelX());
                            }
                            img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }
                    }
                    imgParams = new FrameLayout.LayoutParams(
                            (int) (
                                    OnetimeTicketDetailFragment.this.activity.getTouchX()
                            ),
                            (int) (
                                    OnetimeTicketDetailFragment.this.activity.getTouchX() * 0.15
                            ));
                }

                if (bm != null) {
                    img.setImageBitmap(bm);
                }


            } catch (Exception ex) {
                // A failure is logged and the image view is still added, using whichever params
                // were set before it.
                ex.printStackTrace();
            }

            imgParams.gravity = Gravity.CENTER;
            img.setLayoutParams(imgParams);
            bcLayout.addView(img);
            bcLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The dialog gets TICKET_ID, a fixed placeholder for the sample id, and
                    // BARCODE_STR only when text exists.
                    Bundle bundle = new Bundle();
                    String id = "";
                    if(OnetimeTicketDetailFragment.this.ticket.getId() == -2){
                        id = "xxxxxx";
                    }else{
                        id = String.valueOf(OnetimeTicketDetailFragment.this.ticket.getId());
                    }
                    bundle.putString("TICKET_ID",id);
                    if (!TicketHelper.isEmpty(barcodeStr)) bundle.putString("BARCODE_STR", barcodeStr);

                    FragmentTransaction ft = OnetimeTicketDetailFragment.this.getActivity().
                            getSupportFragmentManager().beginTransaction();
                    // A new dialog is created on each tap and kept in the dialog field.
                    dialog = TicketBarcodeDialog.newInstance();
                    dialog.setArguments(bundle);
                    dialog.show(ft, "Tag");
                }
            });

            _lLayout.addView(bcLayout);

        }

    }

    /**
     * One unit of the ticket; usedDate is null while unused and set by loadTickets from history.
     */
    public class TicketItem {

        private Date usedDate;

        public TicketItem() {
        }
    }

    private void requestUpdate(){
        // Clearing the flag makes the resulting onTicketUpdated reload instead of requesting
        // again.
        useConfirmed = false;
        this.listener.sendEvent(this.tag, "update_ticket", null);
    }

    private void confirmUse() {

        // Runs after a two-finger hold. Nothing happens without a ticket, when the first item is
        // already used, or before the available date; an expired ticket, then empty barcode text,
        // shows an error dialog, checked in that order.
        if(this.ticket == null) return;

        if(this.items.get(0).usedDate != null) return;

        if(this.ticket.getAvailabledAt().getTime() > (new Date()).getTime()) return;


        String neg = "";
        String pos = "";
        String title = "";
        String msg = "";

        boolean seterr = false;


        if(this.ticket.isExpired()){
            seterr = true;
            neg = r.getString(R.string.dialog_button_ok);
            title = getResources().getString(R.string.dialog_error);
            msg = getResources().getString(R.string.ticket_use_ticket_expiried);
        } else if(TicketHelper.isEmpty(this.barcodeStr)){
            seterr = true;
            neg = r.getString(R.string.dialog_button_ok);
            title = getResources().getString(R.string.dialog_error);
            msg = getResources().getString(R.string.ticket_error_barcode_number);
        }

        if(seterr){
            AlertDialog alertDialog = TicketHelper.createAlertDialog(
                    this.activity, title, msg, false)
                    .setPositiveButton(neg, null).show();

            return;
        }

        // Every unused item is counted, so NUMBER is the count of all that remain. Example: three
        // items with one dated give 2.
        useCount = 0;
        for(int i = 0; i < items.size(); i++){
            if(items.get(i).usedDate == null){
                useCount++;
            }
        }

        if(useCount > 0){

            msg = getResources().getString(R.string.ticket_onetime_use_confirm);
            pos = getResources().getString(R.string.dialog_button_yes);
            neg = getResources().getString(R.string.dialog_button_no);

            AlertDialog alertDialog = TicketHelper.createAlertDialog
                    (this.activity,null, msg,false)
                    .setPositiveButton(pos, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks the use so the next onTicketUpdated asks for one more update;
                            // the event carries the item id and the count.
                            useConfirmed = true;
                            Bundle bundle = new Bundle();
                            bundle.putInt("ID",itemId);
                            bundle.putInt("NUMBER", OnetimeTicketDetailFragment.this.useCount);
                            OnetimeTicketDetailFragment.this.listener.sendEvent(
                                    OnetimeTicketDetailFragment.this.tag, "ticket_use_ticket", bundle);

                        }
                    })
                    .setNegativeButton(neg, null).create();
            alertDialog.show();
            // The message view exists only once the dialog is shown, so centering happens after
            // show.
            TextView alertMessage = (TextView) alertDialog.findViewById(android.R.id.message);
            alertMessage.setGravity(Gravity.CENTER);
        }
    }
}
