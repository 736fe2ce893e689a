package com.ixlerel.dev28802.app853565;

import android.widget.Toast;

/**
 * Signale l'echec de la recuperation des informations d'un morceau.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1596053635_88bb8fad1f activity;

    TrackInfoErrorRunnable(final Audioplayer_1596053635_88bb8fad1f audioplayer){this.activity=audioplayer;}

    /**
     * @see Runnable#run()
     */
    @Override
    public final void run() {
        // Dialog 3 is removed here just as on the success paths, before the failure toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
