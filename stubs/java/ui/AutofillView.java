/*
 * Stand-in declaration of the Flutter engine's view that NotificationHelper.enableAutofill names.
 */
package ui;

import android.content.Context;
import android.view.View;

public class AutofillView extends View {
    public AutofillView(Context context) {
        super(context);
    }
}
