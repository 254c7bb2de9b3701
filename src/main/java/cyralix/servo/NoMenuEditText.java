/*
 * One ActionMode.Callback refuses every action menu of the field, because returning false from
 * onCreateActionMode cancels the mode before any menu is shown. The same callback covers text
 * selection and, from Android M on, the insertion handle.
 */
package cyralix.servo;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

/**
 * A text field without the copy/paste/select action menu: the menu is refused whenever a
 * selection or the insertion handle would open it.
 */
public class NoMenuEditText extends EditText {

    public NoMenuEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both modes share this one callback, so the refusal is kept in one place.
        ActionMode.Callback noMenu = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        setCustomSelectionActionModeCallback(noMenu);
        // setCustomInsertionActionModeCallback exists only from API 23; on older versions the
        // insertion menu is left as the platform makes it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setCustomInsertionActionModeCallback(noMenu);
        }
    }
}
