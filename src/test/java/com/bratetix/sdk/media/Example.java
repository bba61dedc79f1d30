package com.bratetix.sdk.media;

import android.content.Context;

import com.bratetix.sdk.media.content.BratetixContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's part, run under Robolectric: get the storage, initialize it with the app's key, read a
 * media-info answer into a content, then release the storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BratetixStorage storage = BratetixStorage.getInstance(context);

        int code = storage.initialize("app-licence-key", "2027-12-31", context.getPackageName());
        System.out.println("initialize returned " + code);

        BratetixContent content = new BratetixContent();
        try (InputStream in = Example.class.getResourceAsStream("/media_info.json")) {
            content.setByJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        System.out.println("title '" + content.getSubCourse() + "' media content key '" + content.getMediaContentKey() + "'");

        storage.releaseInstance();
    }
}
