/*
 * Shows the device's music as a plain list once read-storage permission is granted. onCreate asks
 * for that permission under request code 1, and the result callback fills the list from the shared
 * controller's queue, so the rows match the widget's order.
 */
package com.prinoren.fireeffectphotoeditor.main;

import android.Manifest;
import android.app.ListActivity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.prinoren.fireeffectphotoeditor.playback.PlaybackController;

public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, PlaybackController.getInstance().getQueue(this)));
        }
    }
}
