/*
 * Builds a popup window with copy, delete and forward buttons for a chat message. Each button gets
 * a listener object that holds this popup, so it can reach the context, the shared ContactManager
 * and dismiss().
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.mobiledialer.apollo.max_tone.R;

public final class ImsOptionsPopup extends PopupWindow {

    public Context context;
    public Button copyButton;
    public Button deleteButton;
    public Button forwardButton;
    public View contentView;
    /**
     * Package-private so the listeners can reach it, as MessageDeleteListener does for deletes.
     */
    ContactManager contacts;

    public ImsOptionsPopup(Context context) {
        super(context);
        this.context = context;

        contentView = LayoutInflater.from(context).inflate(R.layout.ims_popup_options_layout, null);
        setContentView(contentView);

        contacts = ContactManager.getInstance(this.context);

        copyButton = (Button) contentView.findViewById(R.id.im_popup_me_copy_textview);
        deleteButton = (Button) contentView.findViewById(R.id.im_popup_me_delete_textview);
        forwardButton = (Button) contentView.findViewById(R.id.im_popup_me_forward_textview);

        // The popup sizes itself to its inflated layout.
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(true);
        setFocusable(true);

        // PopupWindow needs a background drawable for the outside-touch setting to dismiss it when
        // the user taps elsewhere.
        setBackgroundDrawable(new BitmapDrawable());

        copyButton.setOnClickListener(new MessageCopyListener(this));

        deleteButton.setOnClickListener(new MessageDeleteListener(this));

        forwardButton.setOnClickListener(new MessageForwardListener(this));
    }

}
