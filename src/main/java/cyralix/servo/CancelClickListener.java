/*
 * Handles the Cancel button of the interact dialog built by ParticipantClickListener. It clears
 * the description field through the offer details screen, then dismisses the dialog without acting
 * on any option chosen in it.
 */
package cyralix.servo;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

/**
 * OnClickListener for the Cancel button in the Custom Dialog.
 */
class CancelClickListener implements View.OnClickListener {
    private final ParticipantClickListener parentListener;
    private final EditText descriptionField;
    private final Dialog dialog;

    CancelClickListener(ParticipantClickListener parentListener, EditText descriptionField, Dialog dialog) {
        this.parentListener = parentListener;
        this.descriptionField = descriptionField;
        this.dialog = dialog;
    }

    public void onClick(View v) {
        this.parentListener.offerDetails.clearInput(descriptionField);
        dialog.dismiss();
    }
}
