/*
 * Checks under Robolectric how ConfirmDialog picks its button layout, labels its views and reports
 * clicks. Each test builds dialogs through show, which fixes the title and body text, then
 * inspects which layout is visible, what the labels read and which values reach the listener. One
 * recording listener appends every click to clicks, so an expected list covers every dialog
 * clicked in that test, in click order.
 */
package app.iab.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.iab.event.StoreManager.StoreType;
import com.galvano.warshipbattle.R;
import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    private Activity act;
    /**
     * Holds the `which` argument of each click reported to record, in arrival order; JUnit makes a
     * new instance per test, so each test starts with an empty list.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private final DialogInterface.OnClickListener record = (d, which) -> clicks.add(which);

    @Before
    public void setUp() throws Exception {
        // Dialogs need a started activity and an initialised SDK, so each test gets them fresh.
        act = TestSupport.startSdk(StoreType.ONESTORE);
    }

    private ConfirmDialog show(ConfirmDialog.Builder builder) {
        // Passes -1 and an empty title; the two-button test expects the title view to be INVISIBLE
        // after this and the body view to read "Log in?".
        ConfirmDialog dialog = builder.withTitle(-1, "").withMainContent(0xff666666, "Log in?").create();
        dialog.show();
        // Runs the main looper so the shown dialog is laid out before its views are looked up.
        TestSupport.idle();
        return dialog;
    }

    /**
     * True only when layout 1 is visible and layout 2 is gone; a two-button dialog fails the
     * second check.
     */
    private static boolean oneButton(ConfirmDialog d) {
        return d.findViewById(R.id.joyple_dialog_confirm_1_layout).getVisibility() == View.VISIBLE
                && d.findViewById(R.id.joyple_dialog_confirm_2_layout).getVisibility() == View.GONE;
    }

    private static String text(ConfirmDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void oneButtonWhenOneListenerOrNoneIsSet() {
        ConfirmDialog none = show(new ConfirmDialog.Builder(act));
        assertTrue(oneButton(none));
        // Without any listener the single button still dismisses the dialog.
        none.findViewById(R.id.joyple_dialog_confirm_1_btn).performClick();
        assertFalse(none.isShowing());

        ConfirmDialog confirmOnly = show(new ConfirmDialog.Builder(act).withConfirmButton("Go", record));
        assertTrue(oneButton(confirmOnly));
        assertEquals("Go", text(confirmOnly, R.id.joyple_dialog_confirm_1_text));
        confirmOnly.findViewById(R.id.joyple_dialog_confirm_1_btn).performClick();

        ConfirmDialog cancelOnly = show(new ConfirmDialog.Builder(act).withCancelButton("", record));
        assertTrue(oneButton(cancelOnly));
        cancelOnly.findViewById(R.id.joyple_dialog_confirm_1_btn).performClick();
        // Across the confirm-only and cancel-only clicks exactly one value, 1, was recorded.
        assertEquals(Arrays.asList(1), clicks);
    }

    @Test
    public void twoButtonsWhenBothAreSetCancelReportsZeroConfirmOneAndEmptyTextsKeepLabels() {
        // Both button texts are empty; the label checks below show the default "OK" and "Cancel"
        // are kept.
        ConfirmDialog dialog = show(new ConfirmDialog.Builder(act).withConfirmButton("", record).withCancelButton("", record));
        assertFalse(oneButton(dialog));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.joyple_dialog_confirm_2_layout).getVisibility());
        assertEquals("OK", text(dialog, R.id.joyple_dialog_confirm_2_text));
        assertEquals("Cancel", text(dialog, R.id.joyple_dialog_cancel_2_text));
        assertEquals("Log in?", text(dialog, R.id.joyple_dialog_main_content_txt));
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.joyple_dialog_title_txt).getVisibility());

        dialog.findViewById(R.id.joyple_dialog_cancel_2_btn).performClick();
        assertFalse(dialog.isShowing());
        // Cancel has dismissed the dialog, yet clicking confirm still reports, so the list reads 0
        // then 1.
        dialog.findViewById(R.id.joyple_dialog_confirm_2_btn).performClick();
        assertEquals(Arrays.asList(0, 1), clicks);
    }
}
