package com.tormerio.app.alerts;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.List;

/**
 * Holder for the alert interfaces; it has no state of its own.
 */
public class AlertContracts {

    public interface AlertItem {

        /**
         * Whether the item can be shown to the user.
         */
        boolean canShow();

        /**
         * Shows the item to the user.
         */
        void show();

        /**
         * Whether the item has been dismissed by the user.
         */
        boolean isDismissed();
    }

    /**
     * Returns alerts for a placement; an implementation may return several items for one ID.
     */
    public interface AlertProvider {

        /**
         * Returns the alert items for a placement.
         *
         * @param placementId The placement ID
         * @return List of alert items
         */
        List<AlertItem> getAlerts(int placementId);
    }

    /**
     * Button titles and listeners are parallel lists: the listener at index i belongs to the title
     * at index i, so both lists should be the same length.
     */
    public interface AlertShower {

        /**
         * Shows a dialog with the given button titles and their click listeners.
         */
        boolean showDialog(Activity activity, String key, String title, String message,
                           List<String> negativeButtons, List<DialogInterface.OnClickListener> onClickListeners);
    }
}
