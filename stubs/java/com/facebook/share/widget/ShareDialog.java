// Stand-in for the Facebook SDK's ShareDialog: show hands the content to the system as an ACTION_SEND chooser
// started from the fragment's activity.
package com.facebook.share.widget;

import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static void show(android.support.v4.app.Fragment fragment, ShareLinkContent content) {
        // Opens the system share chooser, unlike the SDK, whose dialog posts the link to Facebook.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        send.putExtra(Intent.EXTRA_TEXT, content.getContentTitle() + "\n" + content.getContentDescription() + "\n"
                + content.getContentUrl() + "\n" + content.getImageUrl());
        fragment.getActivity().startActivity(Intent.createChooser(send, content.getContentTitle()));
    }
}
