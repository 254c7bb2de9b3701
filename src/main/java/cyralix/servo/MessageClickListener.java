/*
 * Handles the "Via Message" choice of the contact alert from InteractOkListener by opening the
 * screen's message dialog for that listener's participant.
 */
package cyralix.servo;

import android.content.DialogInterface;

class MessageClickListener implements DialogInterface.OnClickListener {
    final InteractOkListener okListener;

    MessageClickListener(InteractOkListener listener) {
        okListener = listener;
    }

    public void onClick(DialogInterface dialog, int index) {
        okListener.parentListener.offerDetails
                .showMessageDialog(okListener.participant);
    }
}
