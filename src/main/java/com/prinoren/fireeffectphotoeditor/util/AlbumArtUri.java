/*
 * Builds the media provider's cover-art content URI for an album id; for example, id 1 ends in
 * albumart/1.
 */
package com.prinoren.fireeffectphotoeditor.util;

import android.net.Uri;

public class AlbumArtUri {

    public static Uri fromAlbumId(long albumId) {
        return Uri.parse("content://media/external/audio/albumart/" + albumId);
    }
}
