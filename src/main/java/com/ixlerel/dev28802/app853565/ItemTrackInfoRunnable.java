package com.ixlerel.dev28802.app853565;

/**
 * Affiche les informations d'un morceau sans metadonnees supplementaires.
 */
final class ItemTrackInfoRunnable implements Runnable {
    final Audioplayer_1596053635_88bb8fad1f activity;
    final AudioItem item;

    ItemTrackInfoRunnable(final Audioplayer_1596053635_88bb8fad1f audioplayer, final AudioItem item) { this.activity = audioplayer; this.item = item; }

    /**
     * @see Runnable#run()
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        // Every metadata field is blank because only the path and title are known.
        activity.trackInfoDescription = item.description;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoTitle = item.title;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
