// Stand-in for android-gmaps-addons' MapBoxOfflineTileProvider: serves map tiles from an .mbtiles SQLite file.
package com.cocoahero.android.gmaps.addons.mapbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

public class MapBoxOfflineTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;

    private final SQLiteDatabase database;

    public MapBoxOfflineTileProvider(Context context, File file) {
        database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
                SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }

    /** x and y count from the north-west corner; MBTiles rows count from the south (TMS). */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        int row = (1 << zoom) - 1 - y;
        // The query runs at any zoom and even after close(). The library's provider first checks
        // the zoom against the file's range and that the database is open, and otherwise returns
        // NO_TILE.
        Cursor cursor = database.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(row)});
        try {
            if (cursor.moveToFirst()) {
                return new Tile(TILE_SIZE, TILE_SIZE, cursor.getBlob(0));
            }
            return NO_TILE;
        } finally {
            cursor.close();
        }
    }

    public void close() {
        database.close();
    }
}
