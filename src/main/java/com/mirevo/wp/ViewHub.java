/*
 * Static helpers the screens share: toasts, confirmation and edit dialogs built on
 * LightAlertDialog and LightPopDialog, soft keyboard control, empty-list text, a copy popup and
 * credit badges. Apart from the two icon tables they keep no state, and each call works only on
 * the views it is given. The exit dialogs go through the general dialog builders, and the seller
 * and buyer level methods share drawCreditLevel with different icon tables.
 */
package com.mirevo.wp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirevo.library.controls.FlowLayout;
import com.mirevo.library.controls.LightAlertDialog;
import com.mirevo.library.controls.LightPopDialog;
import com.mirevo.library.controls.pulltorefresh.PullToRefreshListViewEx;

import java.lang.reflect.Field;

/** Dialogs, toasts, keyboard and small drawing helpers shared by the screens. */
public class ViewHub {

    /**
     * Receives both the dialog and the text box, so the caller reads the text at click time and
     * can keep the dialog open with setDialogDismissable.
     */
    public interface EditDialogListener {
        void onOkClick(DialogInterface dialog, EditText editText);
    }

    public static void showShortToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    /** Asks whether to leave; yes finishes the activity. */
    public static void showExitDialog(final Activity activity) {
        // "退出" is the positive button and the only one with a listener; "取消" just closes.
        showOkDialog(activity, "提示", activity.getString(R.string.main_exit_confirm), "退出", "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
    }

    /** The same question in the light pop dialog. */
    public static void showExitLightPopDialog(final Activity activity) {
        // "退出" is passed as the right button, which is the one that calls the listener, so "取消" on
        // the left only closes.
        showLightPopDialog(activity, "提示", activity.getString(R.string.main_exit_confirm), "取消", "退出",
                new LightPopDialog.PopDialogListener() {
                    @Override
                    public void onPopDialogButtonClick(int which) {
                        activity.finish();
                    }
                });
    }

    /** Left only closes the dialog; right closes it and calls the listener. */
    public static void showLightPopDialog(Context ctx, String title, String msg, String leftText,
            String rightText, LightPopDialog.PopDialogListener listener) {
        new LightPopDialog(ctx, title, msg, leftText, rightText, listener).show();
    }

    /** okText calls listener; cancelText only closes. */
    public static void showOkDialog(Context ctx, String title, String msg, String okText, String cancelText,
            DialogInterface.OnClickListener listener) {
        LightAlertDialog.Builder.create(ctx).setTitle(title).setMessage(msg)
                .setPositiveButton(okText, listener).setNegativeButton(cancelText, null).show();
    }

    /** A notice with one button that closes it. */
    public static void showOkDialog(Context ctx, String title, String msg, String okText) {
        LightAlertDialog.Builder.create(ctx).setTitle(title).setMessage(msg)
                .setPositiveButton(okText, null).show();
    }

    /** A text box prefilled with text; OK hands the box to the listener. */
    public static void showEditDialog(Context ctx, String title, String text, final EditDialogListener listener) {
        // A new box is made for each call and becomes the dialog's whole content view.
        final EditText et = new EditText(ctx);
        et.setText(text);
        // Puts the cursor after the prefilled text, so typing appends instead of inserting at the
        // start.
        et.setSelection(et.getText().length());
        LightAlertDialog.Builder.create(ctx).setTitle(title).setView(et)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands over the box itself rather than its text, so the listener sees
                        // what the user typed when OK was pressed.
                        listener.onOkClick(dialog, et);
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Whether a button click may close an alert dialog: false keeps it open after the click
     * (the dialog then counts as not showing, which stops its dismiss), true lets it close.
     */
    public static void setDialogDismissable(DialogInterface dialog, boolean dismissable) {
        try {
            // Reaches Dialog's private mShowing field by reflection. If the field cannot be found
            // or set, the error is only printed and the dialog keeps its normal closing behaviour.
            Field showing = Dialog.class.getDeclaredField("mShowing");
            showing.setAccessible(true);
            showing.set(dialog, dismissable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Shows the error on the field and focuses it. */
    public static void setEditError(EditText et, String error) {
        et.setError(error);
        et.requestFocus();
    }

    public static void showKeyboard(Context ctx, EditText et) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // editTextRequestKeyboard focuses the field before calling this, since the keyboard is
        // requested for that field.
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Focuses the field, puts the cursor at its end and opens the keyboard. */
    public static void editTextRequestKeyboard(Context ctx, EditText et) {
        et.requestFocus();
        et.setSelection(et.getText().length());
        showKeyboard(ctx, et);
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Text shown in place of the list while it has no rows. */
    public static void setEmptyView(Context ctx, ListView listView, String text) {
        // Three cases in order: a pull-to-refresh list uses its own empty text, an existing
        // TextView empty view just gets new text, and otherwise a gray centred TextView is
        // created. After the first call an empty view exists, so repeated calls only change the
        // text and never add a second view.
        if (listView instanceof PullToRefreshListViewEx) {
            ((PullToRefreshListViewEx) listView).setEmptyViewText(text);
            return;
        }
        if (listView.getEmptyView() instanceof TextView) {
            ((TextView) listView.getEmptyView()).setText(text);
            return;
        }
        TextView tv = new TextView(ctx);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        tv.setText(text);
        ViewGroup parent = (ViewGroup) listView.getParent();
        // The new view goes just after the list in the same parent and reuses the list's layout
        // params, so it takes the list's place when the list hides. This needs the list to sit
        // directly in a ViewGroup.
        parent.addView(tv, parent.indexOfChild(listView) + 1, listView.getLayoutParams());
        listView.setEmptyView(tv);
    }

    /** A "复制" bubble over the view; tapping it copies text (and says so when showTip). */
    public static void showCopyView(final Context ctx, View anchor, final String text, final boolean showTip) {
        TextView copy = new TextView(ctx);
        copy.setText("复制");
        copy.setTextColor(Color.WHITE);
        copy.setBackgroundColor(0xCC000000);
        // Converts 8 dp to pixels. At density 2.0 pad is 16, giving 32 px left and right and 16 px
        // top and bottom.
        int pad = (int) (8 * ctx.getResources().getDisplayMetrics().density);
        copy.setPadding(pad * 2, pad, pad * 2, pad);
        final PopupWindow popup = new PopupWindow(copy, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The popup gets a transparent background drawable along with outside-touchable, so a
        // touch outside the bubble dismisses it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
                // Puts the text on the clipboard as plain text, then closes the bubble before the
                // optional tip.
                cm.setPrimaryClip(ClipData.newPlainText("text", text));
                popup.dismiss();
                if (showTip) {
                    showShortToast(ctx, "已复制");
                }
            }
        });
        // Offsets the bubble by half the anchor's width and up by its full height. For a 200×60
        // anchor it appears 100 px right and 60 px up from the anchor's lower-left corner, which
        // is the anchor's top edge.
        popup.showAsDropDown(anchor, anchor.getWidth() / 2, -anchor.getHeight());
    }

    /** One label per call in the item page's row of guarantees ("担保交易", "7天包退"). */
    public static void drawItemDetailCreditBage(Context ctx, FlowLayout layout, String text) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(12);
        tv.setTextColor(ctx.getResources().getColor(R.color.green_4_credit_bage));
        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bage_credit, 0, 0, 0);
        // Converts 4 dp to pixels. It is the gap between icon and text, and three times it is the
        // right padding that separates one label from the next.
        int pad = (int) (4 * ctx.getResources().getDisplayMetrics().density);
        tv.setCompoundDrawablePadding(pad);
        tv.setPadding(0, 0, pad * 3, 0);
        layout.addView(tv, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Icons by rank, read by drawCreditLevel at index rank; the seller and buyer tables must stay
     * in the same rank order.
     */
    private static final int[] SELLER_LEVEL_ICONS = { R.drawable.s_red_1, R.drawable.s_blue_1,
            R.drawable.s_cap_1, R.drawable.s_crown_1 };
    private static final int[] BUYER_LEVEL_ICONS = { R.drawable.b_red_1, R.drawable.b_blue_1,
            R.drawable.b_cap_1, R.drawable.b_crown_1 };

    public static void drawSellerCreditLevel(Context ctx, LinearLayout layout, int level) {
        drawCreditLevel(ctx, layout, level, SELLER_LEVEL_ICONS);
    }

    public static void drawBuyerCreditLevel(Context ctx, LinearLayout layout, int level) {
        drawCreditLevel(ctx, layout, level, BUYER_LEVEL_ICONS);
    }

    /**
     * Credit levels 1-20 in four ranks of five (hearts, diamonds, caps, crowns): level 7 is two
     * diamonds. Level 0 draws nothing.
     */
    private static void drawCreditLevel(Context ctx, LinearLayout layout, int level, int[] icons) {
        // Clearing first makes each call replace the badges instead of adding to them, and a level
        // of 0 or below leaves the layout empty.
        layout.removeAllViews();
        if (level <= 0) {
            return;
        }
        // For level 7, rank is 6/5 = 1 and count is 6%5+1 = 2 (two icons of the second rank);
        // level 5 gives rank 0 and count 5. Above 20 both are capped: level 23 gives rank min(4,3)
        // = 3 and count 5.
        int rank = Math.min((level - 1) / 5, icons.length - 1);
        int count = level > icons.length * 5 ? 5 : (level - 1) % 5 + 1;
        for (int i = 0; i < count; i++) {
            ImageView iv = new ImageView(ctx);
            iv.setImageResource(icons[rank]);
            layout.addView(iv);
        }
    }
}
