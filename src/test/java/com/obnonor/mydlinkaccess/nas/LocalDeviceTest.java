package com.obnonor.mydlinkaccess.nas;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import co.mitera.mydlinkaccess.model.FileItem;

/** The phone's own storage as the File section lists it. */
@RunWith(RobolectricTestRunner.class)
public class LocalDeviceTest {

    private static void touch(File f) throws Exception {
        new FileOutputStream(f).close();
    }

    @Test
    public void folderListsFoldersFirstThenByTitle() throws Exception {
        File root = Environment.getExternalStorageDirectory();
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
        assertEquals(1, items.get(0).getSize());
    }
}
