/*
 * Shows the transfer history as a sectioned list filled by a cursor loader, with buttons for a new
 * transfer and for reloading. On the activity's first page switch, it passes the contacts' country
 * codes to the activity's fetch and marks a load as pending. Loader 0 delivers its cursor to
 * onLoadFinished, which wraps it in ReportCursorAdapter. The adapter maps list positions to cursor
 * rows and draws either a header or a transaction row. While resumed, the fragment also listens
 * for status-check broadcasts.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.topup.SectionedCursorAdapter;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.text.DateFormat;
import java.util.Date;

public final class MoneyTransferReportFragment extends Fragment implements
        LoaderManager.LoaderCallbacks {

    /**
     * Static flag, set just before the first fetchData call. Nothing in this class clears it.
     */
    public static boolean hasPendingLoad;
    ListView historyList;
    private Button newTransferButton;
    private Button reloadButton;
    private BroadcastReceiver statusReceiver = new StatusReceiver(this);

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // Every finished load replaces the adapter with a new one over the delivered cursor, built
        // with the "date" column name.
        Cursor cursor = (Cursor) data;
        historyList.setAdapter(new ReportCursorAdapter(cursor, "date"));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
        MoneyTransferActivity activity = (MoneyTransferActivity) getActivity();
        // previousPage is empty only on the activity's first page switch. Returning from input or
        // confirmation sets it to that page's tag, so the fetch is skipped.
        if ("".equals(activity.previousPage)) {
            String[] countryCodes = ContactManager.getInstance(getActivity()).getCountryCodes();
            // The fetch is also skipped when there are no country codes or when a transfer is
            // busy.
            if (countryCodes.length > 0 && !MoneyTransferActivity.isBusy) {
                hasPendingLoad = true;
                activity.fetchData(countryCodes);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                        Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.money_transfer_log, container, false);

        historyList = (ListView) rootView.findViewById(R.id.money_transfer_history);

        newTransferButton = (Button) rootView.findViewById(R.id.new_money_transfer);
        newTransferButton.setOnClickListener(new NewTransferClickListener(this));

        reloadButton = (Button) rootView.findViewById(R.id.reload_pending_transaction);
        reloadButton.setOnClickListener(new ReloadClickListener(this));

        return rootView;
    }

    @Override
    public final void onResume() {
        ForegroundTracker.activityResumed();
        IntentFilter filter = new IntentFilter();
        filter.addAction("check_status_action");
        // Registered on the activity context for "check_status_action". onPause unregisters it, so
        // the two calls must stay paired.
        getActivity().registerReceiver(statusReceiver, filter);
        super.onResume();
        // The activity shows the same fragment again after the other pages. Its onCreate then runs
        // while the fragment's lifecycle is still that of its removal, and the loader it starts
        // delivers to no one; here the loader gets its callbacks again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public final void onPause() {
        getActivity().unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Called by the loader manager for id 0. The loader is given this fragment and its
        // activity.
        return new ReportCursorLoader(this, getActivity());
    }

    @Override
    public final void onLoaderReset(Loader loader) {
        // The loader's reset means its cursor is going away, so the list drops its adapter instead
        // of reading that cursor.
        historyList.setAdapter(null);
    }

    void refreshHistory() {
        // new Handler binds to the calling thread's looper, so this must be called from a looper
        // thread such as the UI thread. The refresh then runs after the current message.
        new Handler().post(new HistoryRefreshRunnable(this));
    }

    /**
     * Caches one row's views. viewType records whether they came from the item layout or the
     * header layout, so a recycled view of the other kind is looked up again. Header rows fill
     * only timeText.
     */
    static final class ReportRowHolder {
        ImageView contactImage;
        ImageView statusIcon;
        TextView nameText;
        TextView numberText;
        TextView timeText;
        TextView amountText;
        long transactionId;
        int viewType;
    }

    final class ReportCursorAdapter extends SectionedCursorAdapter {
        public ReportCursorAdapter(Cursor cursor, String dateColumn) {
            super(cursor, dateColumn);
        }

        @Override
        public final View getView(int position, View convertView,
                                  ViewGroup parent) {
            View view = convertView;
            int type = getItemViewType(position);
            // With an empty cursor no row is built, and convertView is returned unchanged,
            // possibly null.
            if (cursor.getCount() <= 0) {
                return view;
            } else if (type == 0) {
                ReportRowHolder holder;
                if (view == null) {
                    view = MoneyTransferReportFragment.this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_log_items, null);
                    holder = new ReportRowHolder();
                    holder.viewType = type;
                    holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
                    holder.statusIcon = (ImageView) view.findViewById(R.id.pcl_type);
                    holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
                    holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
                    holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                    holder.amountText = (TextView) view.findViewById(R.id.pcl_duration);
                    view.setTag(holder);
                } else {
                    holder = (ReportRowHolder) view.getTag();
                    // A reused view whose holder has a different type gets its views looked up
                    // again before use.
                    if (holder.viewType != type) {
                        holder.viewType = type;
                        holder.nameText = (TextView) view.findViewById(R.id.pcl_name);
                        holder.statusIcon = (ImageView) view.findViewById(R.id.pcl_type);
                        holder.numberText = (TextView) view.findViewById(R.id.pcl_number);
                        holder.timeText = (TextView) view.findViewById(R.id.pcl_time);
                        holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);
                        holder.amountText = (TextView) view.findViewById(R.id.pcl_duration);
                    }
                }

                // List positions also count header rows. Subtracting this position's stored offset
                // gives the cursor row, e.g. position 5 with offset 2 reads row 3.
                cursor.moveToPosition(position - headerOffsets.get(position));
                String number = cursor.getString(cursor.getColumnIndex("number"));
                String amount = cursor.getString(cursor.getColumnIndex("amount"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                String name = ContactUtils.getContactName(MoneyTransferReportFragment.this.getActivity(), number);

                // A known contact shows the name above the number. Otherwise the number takes the
                // name line and the second line says unknown.
                if (name != null && !name.equals("")) {
                    holder.nameText.setText(name);
                    holder.numberText.setText(number);
                } else {
                    holder.nameText.setText(number);
                    holder.numberText.setText(R.string.unknown);
                }

                // Only the time of day is shown, in the locale's short style.
                DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
                holder.timeText.setText(df.format(new Date(date)));
                // Status 1 shows success and 0 shows failure. Any other value, such as 2 or -1,
                // shows as pending.
                if (status == 1) {
                    holder.statusIcon.setBackgroundResource(R.drawable.ic_mtu_success);
                } else if (status == 0) {
                    holder.statusIcon.setBackgroundResource(R.drawable.ic_mtu_failure);
                } else {
                    holder.statusIcon.setBackgroundResource(R.drawable.ic_mtu_pending);
                }

                Uri photoUri = ContactUtils.getContactPhotoUri(MoneyTransferReportFragment.this.getActivity(), number);
                if (photoUri == null) {
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                } else {
                    holder.contactImage.setImageURI(photoUri);
                }
                // The amount, prefixed with the localized amount label.
                holder.amountText.setText(MoneyTransferReportFragment.this.getString(R.string.amount)
                        + ": " + amount);
                // The id is read from the same cursor row as the fields above.
                holder.transactionId = cursor.getLong(cursor.getColumnIndex("transactionid"));
            } else {
                ReportRowHolder holder;
                if (view == null) {
                    view = MoneyTransferReportFragment.this.getActivity().getLayoutInflater().inflate(
                            R.layout.money_transfer_log_header,
                            null);
                    holder = new ReportRowHolder();
                    holder.viewType = type;
                    holder.timeText = (TextView) view
                            .findViewById(R.id.pcl_header);
                    view.setTag(holder);
                } else {
                    holder = (ReportRowHolder) view.getTag();
                    if (holder.viewType != type) {
                        holder.viewType = type;
                        holder.timeText = (TextView) view
                                .findViewById(R.id.pcl_header);
                    }
                }
                // Header text comes from sectionHeaders at the raw list position, with no offset
                // subtracted.
                holder.timeText.setText(sectionHeaders.get(position));
            }
            return view;
        }
    }

}
