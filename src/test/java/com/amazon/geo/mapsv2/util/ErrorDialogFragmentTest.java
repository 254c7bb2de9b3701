/*
 * Checks on the running main screen that ErrorDialogFragment shows the very dialog it is given and
 * forwards that dialog's cancel to the supplied listener.
 */
package com.amazon.geo.mapsv2.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import cyralix.servo.AppDriver;
import cyralix.sliding_drawer.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogFragmentTest {

    @Test
    public void showsTheDialogItIsGivenAndForwardsItsCancel() throws Exception {
        MainActivity main = AppDriver.start();
        Dialog dialog = new AlertDialog.Builder(main).setMessage("Amazon Maps is not available.").create();
        // Records the dialog of each cancel callback, so the test can check that it fired once,
        // with this dialog.
        final List<DialogInterface> cancelled = new ArrayList<DialogInterface>();

        ErrorDialogFragment.newInstance(dialog, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface canceledDialog) {
                cancelled.add(canceledDialog);
            }
        }).show(main.getFragmentManager(), "error");
        // show only commits a fragment transaction; idling the main looper runs it before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());

        dialog.cancel();
        // Cancel callbacks are posted, so the looper is idled again before they are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.size() == 1 && cancelled.get(0) == dialog);
    }
}
