/*
 * A Dialog subclass that keeps the Context it was built with and uses it to build and show a
 * list-choice AlertDialog for callers.
 */
package com.welrotia.hybridshop.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class CommonDialogs extends Dialog {
    protected boolean pending = false;

    private Context context;

    public CommonDialogs(Context _context)
    {
        super(_context);
        context = _context;
    }

    /**
     * The title is set only when msg is non-null. The listener receives the index of the tapped
     * entry in items. The dialog is already showing when it is returned, so the caller can keep it
     * to dismiss it later.
     */
    public AlertDialog showItemsDialog(String msg, String[] items, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (msg != null) {
            builder.setTitle(msg);
        }
        builder.setItems(items, listener);
        AlertDialog ad = builder.create();
        ad.show();
        return ad;
    }

    /**
     * Reports whether this Dialog itself is showing, not any AlertDialog made by showItemsDialog.
     */
    @Override
    public boolean isShowing() {
        return super.isShowing();
    }
}
