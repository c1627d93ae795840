/*
 * Fills one call-log row's two text views for a phone number. It takes the contact name from the
 * adapter's nameCache, or on a miss asks ContactUtils and stores the answer, then writes name and
 * number into the holder. The cache lives on the adapter, so every loader made for that adapter
 * shares it. When a row is reused for another number, the next loader run simply overwrites its
 * text.
 */
package com.elvalio.itelmobiledialer.calllog;

import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * Fills a row's name and number fields for one phone number, looking the name up once per number.
 */
final class VoipNameLoader implements Runnable {

    /**
     * The adapter supplies the shared cache, plus the fragment used as lookup context and as the
     * source of strings.
     */
    final VoipCallLogFragment.CallLogAdapter adapter;
    final String number;
    final VoipCallLogFragment.ViewHolder holder;

    VoipNameLoader(final VoipCallLogFragment.CallLogAdapter callLogAdapter, final String number, final VoipCallLogFragment.ViewHolder holder) {
        this.adapter = callLogAdapter;
        this.number = number;
        this.holder = holder;
    }

    @Override
    public final void run() {
        String name;
        // The result is cached even when it is null or empty, so each number is looked up only
        // once per adapter.
        if (!this.adapter.nameCache.containsKey(this.number)) {
            name = ContactUtils.getContactName(this.adapter.fragment.getActivity(), this.number);
            this.adapter.nameCache.put(this.number, name);
        }else{
            name = this.adapter.nameCache.get(this.number);
        }
        // Without a contact name, the number takes the name field and the number field shows the
        // "unknown" string.
        if (name != null && !name.equals("")) {
            this.holder.nameText.setText(name);
            this.holder.numberText.setText(this.number);
        }else {
            this.holder.nameText.setText(this.number);
            this.holder.numberText.setText(this.adapter.fragment.getString(R.string.unknown));
        }
    }
}
