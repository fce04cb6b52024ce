/*
 * A confirm dialog built only through Builder. create() copies the builder's fields into the
 * dialog. onCreate runs when the dialog is first shown: it inflates the layout, looks up its views
 * by name through ResourceUtil and applies the fields in updateViews. One shared click listener
 * serves all three buttons: it dismisses the dialog when cancelable is set, then calls the cancel
 * or confirm listener. Which of the two button layouts is visible depends on how many listeners
 * were supplied.
 */
package app.iab.event;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ConfirmDialog extends Dialog {

    /**
     * The confirm1 views form the single-button layout; the confirm2 and cancel2 views form the
     * two-button layout.
     */
    private RelativeLayout confirm1Layout;
    private RelativeLayout confirm1Button;
    private RelativeLayout confirm2Layout;
    private RelativeLayout confirm2Button;
    private RelativeLayout cancel2Button;

    private TextView confirm1TextView;
    private TextView confirm2TextView;
    private TextView cancel2TextView;
    private TextView titleView;
    private TextView mainContentView;
    private TextView subContentView;

    private CharSequence title;
    /**
     * A color of -1 leaves the layout's own text color; any other value is applied as a color int.
     */
    private int titleColor;
    private CharSequence mainContent;
    private int mainContentColor;
    private CharSequence subContent;
    private int subContentColor;


    private CharSequence confirmText;
    private DialogInterface.OnClickListener confirmListener;
    private CharSequence cancelText;
    private DialogInterface.OnClickListener cancelListener;
    /**
     * Read by clickListener to decide whether a click dismisses the dialog; updateViews forces it
     * true when no listener is set.
     */
    private boolean cancelable;

    /**
     * Private so that instances come only from Builder.create(), which fills the fields before
     * onCreate reads them.
     */
    private ConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        setContentView(ResourceUtil.getLayoutResource("joyple_dialog"));

        confirm1Layout = findViewById(ResourceUtil.getIdResource("joyple_dialog_confirm_1_layout"));
        confirm2Layout = findViewById(ResourceUtil.getIdResource("joyple_dialog_confirm_2_layout"));

        confirm1Button = findViewById(ResourceUtil.getIdResource("joyple_dialog_confirm_1_btn"));
        confirm2Button = findViewById(ResourceUtil.getIdResource("joyple_dialog_confirm_2_btn"));
        cancel2Button = findViewById(ResourceUtil.getIdResource("joyple_dialog_cancel_2_btn"));

        confirm1TextView = findViewById(ResourceUtil.getIdResource("joyple_dialog_confirm_1_text"));
        confirm2TextView = findViewById(ResourceUtil.getIdResource("joyple_dialog_confirm_2_text"));
        cancel2TextView = findViewById(ResourceUtil.getIdResource("joyple_dialog_cancel_2_text"));

        titleView = findViewById(ResourceUtil.getIdResource("joyple_dialog_title_txt"));
        mainContentView = findViewById(ResourceUtil.getIdResource("joyple_dialog_main_content_txt"));
        subContentView = findViewById(ResourceUtil.getIdResource("joyple_dialog_sub_content_txt"));
        // Fields set after onCreate are never reapplied, since updateViews only runs here;
        // configure everything before the first show.
        updateViews();
    }

    /**
     * One listener serves all buttons: the view id decides which callback runs, and dismissal
     * happens before the callback.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cancelable) {
                dismiss();
            }
            // the cancel button reports 0, every other button reports 1
            if (v.getId() == cancel2Button.getId()) {
                if (cancelListener != null) {
                    cancelListener.onClick(ConfirmDialog.this, 0);
                }
            } else if (confirmListener != null) {
                confirmListener.onClick(ConfirmDialog.this, 1);
            }
        }
    };

    /**
     * Only stores the flag, which clickListener reads to decide whether to dismiss.
     */
    @Override
    public void setCancelable(boolean flag) {
        cancelable = flag;
    }

    private void setTitleText(int titleColor, CharSequence title) {
        this.titleColor = titleColor;
        this.title = title;
    }

    private void setSubContent(int subContentColor, CharSequence subContent) {
        this.subContentColor = subContentColor;
        this.subContent = subContent;
    }

    private void setConfirmText(CharSequence confirmText, DialogInterface.OnClickListener confirmListener) {
        this.confirmText = confirmText;
        this.confirmListener = confirmListener;
    }

    private void setMainContent(int mainContentColor, CharSequence mainContent) {
        this.mainContentColor = mainContentColor;
        this.mainContent = mainContent;
    }

    private void setCancelText(CharSequence cancelText, DialogInterface.OnClickListener cancelListener) {
        this.cancelText = cancelText;
        this.cancelListener = cancelListener;
    }

    /**
     * Binds clicks and fills in the text. Each empty text hides its view, and each -1 color keeps
     * the layout's color.
     */
    private void updateViews() {
        confirm1Button.setOnClickListener(clickListener);
        confirm2Button.setOnClickListener(clickListener);
        cancel2Button.setOnClickListener(clickListener);

        if (TextUtils.isEmpty(title)) {
            // INVISIBLE keeps the title's space in the layout, while the empty content views below
            // use GONE and collapse.
            titleView.setVisibility(View.INVISIBLE);
        } else {
            titleView.setText(title);
            if (titleColor != -1) {
                titleView.setTextColor(titleColor);
            }
        }

        if (TextUtils.isEmpty(mainContent)) {
            mainContentView.setVisibility(View.GONE);
        } else {
            mainContentView.setText(mainContent);
            if (mainContentColor != -1) {
                mainContentView.setTextColor(mainContentColor);
            }
        }

        if (TextUtils.isEmpty(subContent)) {
            subContentView.setVisibility(View.GONE);
        } else {
            subContentView.setText(subContent);
            if (subContentColor != -1) {
                subContentView.setTextColor(subContentColor);
            }
        }

        // With no listener the dialog shows one button that simply dismisses it, so cancelable is
        // forced true.
        if (confirmListener == null && cancelListener == null) {
            cancelable = true;
            confirm1Layout.setVisibility(View.VISIBLE);
            confirm2Layout.setVisibility(View.GONE);
        } else {
            // Empty texts keep the layout's default button labels.
            if (!TextUtils.isEmpty(confirmText)) {
                confirm1TextView.setText(confirmText);
                confirm2TextView.setText(confirmText);
            }
            if (!TextUtils.isEmpty(cancelText)) {
                cancel2TextView.setText(cancelText);
            }

            // Exactly one listener shows the single-button layout; only both listeners together
            // show confirm and cancel side by side.
            if (confirmListener == null || cancelListener == null) {
                confirm1Layout.setVisibility(View.VISIBLE);
                confirm2Layout.setVisibility(View.GONE);
            } else {
                confirm1Layout.setVisibility(View.GONE);
                confirm2Layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Convenience class that helps build a Confirm Dialog with simple
     * parameters.
     */
    public static class Builder {
        /**
         * Builder exposes no setter for this, so create() always passes true.
         */
        private boolean cancelable = true;
        private Context context;

        private CharSequence title;
        private int titleColor;
        private CharSequence mainContent;
        private int mainContentColor;
        private CharSequence subContent;
        private int subContentColor;
        private CharSequence confirmText;
        private DialogInterface.OnClickListener confirmListener;
        private CharSequence cancelText;
        private DialogInterface.OnClickListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Disables cancelling on outside touch and copies every builder field into the dialog; the
         * view work waits for onCreate.
         */
        public ConfirmDialog create() {
            final ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setTitleText(titleColor, title);
            dialog.setMainContent(mainContentColor, mainContent);
            dialog.setSubContent(subContentColor, subContent);
            dialog.setCancelable(cancelable);
            dialog.setConfirmText(confirmText, confirmListener);
            dialog.setCancelText(cancelText, cancelListener);
            return dialog;
        }

        /**
         * A color of -1 keeps the layout's text color; an empty text hides the main content view.
         */
        public Builder withMainContent(int mainContentColor, CharSequence mainContent) {
            this.mainContentColor = mainContentColor;
            this.mainContent = mainContent;
            return this;
        }

        /**
         * The cancel button appears only if a confirm listener is also set; otherwise the
         * single-button layout is used.
         */
        public Builder withCancelButton(CharSequence text, DialogInterface.OnClickListener listenerCancel) {
            this.cancelText = text;
            this.cancelListener = listenerCancel;
            return this;
        }

        /**
         * This text labels both confirm buttons, and the listener receives 1 from either of them.
         */
        public Builder withConfirmButton(CharSequence text, DialogInterface.OnClickListener listenerConfirm) {
            this.confirmText = text;
            this.confirmListener = listenerConfirm;
            return this;
        }

        public Builder withTitle(int titleColor, CharSequence title) {
            this.titleColor = titleColor;
            this.title = title;
            return this;
        }

    }
}
