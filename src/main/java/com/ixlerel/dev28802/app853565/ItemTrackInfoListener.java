/*
 * Callback for track info on one AudioItem. It removes dialog 3, stops the refresh animation,
 * copies the item's title and description and the optional TrackInfo fields into the activity,
 * sets showingTrackInfo, and then shows dialog 2.
 */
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
        activity.stopRefreshAnimation();
        activity.trackInfoDescription = item.description;
        if (null != trackInfo) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoTitle = item.title;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
