/*
 * Checks what the local device from NasManager reports for the phone's storage. listDir delivers
 * its entries through a ListDirHandler, which the test collects synchronously. loadMoreImages
 * completes asynchronously, so the test idles the main looper until onLoadDone fires before
 * reading getAllImages.
 */
package com.obnonor.mydlinkaccess.nas;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import co.mitera.mydlinkaccess.Media;
import co.mitera.mydlinkaccess.model.FileItem;
import co.mitera.mydlinkaccess.model.Photo;

/** The phone's own storage as the File and Photo sections list it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDeviceTest {

    private static void touch(File f) throws Exception {
        new FileOutputStream(f).close();
    }

    @Test
    public void folderListsFoldersFirstThenByTitle() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Names in mixed case test the order: folders come before files and sort ignoring case,
        // and .hidden must not be listed.
        new File(root, "b_music").mkdirs();
        File pictures = new File(root, "A_pictures");
        pictures.mkdirs();
        touch(new File(pictures, "one.jpg"));
        touch(new File(root, "c.txt"));
        touch(new File(root, "B.jpg"));
        touch(new File(root, ".hidden"));

        final List<FileItem> items = new ArrayList<>();
        NasManager.getInstance().getLocalDevice().listDir("", new BaseDevice.ListDirHandler() {
            @Override
            public void onListDirResult(List<FileItem> result) {
                items.addAll(result);
            }
        });

        List<String> names = new ArrayList<>();
        for (FileItem item : items) {
            names.add(item.getTitle() + ":" + item.getIconName());
        }
        assertEquals("[A_pictures:fm_folder, b_music:fm_folder, B.jpg:fm_photo, c.txt:fm_file]", names.toString());
        // A_pictures, which holds the one file one.jpg, reports a size of 1.
        assertEquals(1, items.get(0).getSize());
    }

    @Test
    public void photosComeFromTheMediaStoreNewestFirstWithGps() throws Exception {
        File phone = Media.phone();
        // A one-element array so the anonymous handler can set it.
        final boolean[] done = {false};
        BaseDevice local = NasManager.getInstance().getLocalDevice();
        local.loadMoreImages(new BaseDevice.LoadingHandler() {
            public void onLoadStart() {
            }

            public void onLoadDone(boolean dataChanged) {
                done[0] = true;
            }

            public void onFailed() {
            }
        });
        // Up to 100 rounds of 50 ms, about 5 s; each round idles the main looper so posted
        // callbacks run.
        for (int i = 0; i < 100 && !done[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        List<String> photos = new ArrayList<>();
        for (Photo p : local.getAllImages(null)) {
            // Photos at NO_GPS get no coordinates; in the expected list only sunset.jpg has them.
            photos.add(p.title + " " + p.date_string + (p.lat == Photo.NO_GPS ? "" : String.format(" %.4f,%.4f", p.lat, p.lon)));
        }
        assertEquals("[forest.jpg 2024/01/02 10:30:00, sunset.jpg 2023/05/14 19:45:00 48.8584,2.2945,"
                + " sea.jpg 2022/08/20 14:05:00]", photos.toString());
    }
}
