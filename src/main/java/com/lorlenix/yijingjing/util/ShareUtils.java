/*
 * Hands a file to one fixed app through an ACTION_SEND intent, giving it as a content URI from the
 * app's own FileProvider.
 */
package com.lorlenix.yijingjing.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ShareUtils {

    /**
     * 把文件分享给微信好友
     */
    public static void shareWechatFriend(Context context, File file) {
        // The authority is the package name plus .fileprovider; a file outside the provider's
        // configured paths makes getUriForFile throw IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // With an explicit component, startActivity throws ActivityNotFoundException when that app
        // is not installed.
        intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the receiver open the URI; NEW_TASK lets a non-Activity context
        // start it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
