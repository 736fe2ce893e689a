package com.ixlerel.dev28802.app853565;

/**
 * Affiche les informations d'un morceau une fois recues.
 */
final class ItemTrackInfoListener implements TrackInfoListener {
    final Audioplayer_1596053635_88bb8fad1f activity;
    final AudioItem item;

    ItemTrackInfoListener(final Audioplayer_1596053635_88bb8fad1f audioplayer, final AudioItem item) { this.activity = audioplayer; this.item = item; }

    /**
     * @see TrackInfoListener#onTrackInfo(TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackState();
        activity.infoPath = item.path;
        if (null != trackInfo) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            // Without track info the fields are set to empty strings so values from an earlier
            // track are not shown.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoTitle = item.title;
        activity.updateTrackDisplay();
        // The flag is set, and prepareDialog runs, only after all info fields are filled, right
        // before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.prepareDialog();
        activity.showDialog(2);
    }

}
