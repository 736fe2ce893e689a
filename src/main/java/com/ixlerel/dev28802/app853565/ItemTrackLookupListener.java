package com.ixlerel.dev28802.app853565;

/**
 * Recoit le resultat de la recherche des metadonnees d'un morceau.
 */
final class ItemTrackLookupListener implements RemoteMetadataTask.TrackLookupListener {
    final Audioplayer_1596053635_88bb8fad1f activity;
    final AudioItem item;

    ItemTrackLookupListener(final Audioplayer_1596053635_88bb8fad1f audioplayer, final AudioItem item) { this.activity = audioplayer; this.item = item; }

    /**
     * @see RemoteMetadataTask.TrackLookupListener#onLookupMessage(String, int)
     */
    @Override
    public final void onLookupMessage(String message, int code) {
        // Only error codes -3 and -1 keep the returned message on the activity. Any other error
        // leaves the current value unchanged.
        if (code == -3 || code == -1) {
            activity.trackLookupMessage = message;
        }
    }

    /**
     * @see RemoteMetadataTask.TrackLookupListener#onMetadata(StreamMetadata)
     */
    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }
}
