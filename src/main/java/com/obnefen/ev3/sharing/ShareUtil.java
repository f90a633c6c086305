/*
 * Opens the system share chooser for an EV3 program file from the Unity side of the app. The File
 * overload picks a MIME type from the file extension and turns the file into a file URI. The URI
 * overload then builds an ACTION_SEND intent carrying the stream, subject and text and starts the
 * chooser from UnityPlayer.currentActivity.
 */
package com.obnefen.ev3.sharing;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ShareUtil {

    public static void shareProgram(String subject, String body, Uri uri, String mimeType) {

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType(mimeType);

        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        // Grants receiving apps read access to the URI passed in EXTRA_STREAM.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String chooserText = "Share program using";

        // UnityPlayer.currentActivity supplies the activity context, so the chooser opens on top
        // of the running Unity activity.
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(sharingIntent, chooserText));
    }

    public static void shareProgram(String subject, String body, File ev3File) {

        String mimeType;

        // Suffix checks are case-sensitive, so "robot.EV3" reaches the exception; ".ev3m" and
        // ".ev3a" names never end with ".ev3", so the order of tests does not change the result.
        if (ev3File.getName().endsWith(".ev3m")) {

            mimeType = "application/vnd.lego.ev3m";

        } else if (ev3File.getName().endsWith(".ev3")) {

            mimeType = "application/vnd.lego.ev3";

        } else if (ev3File.getName().endsWith(".ev3a")) {

            mimeType = "application/vnd.lego.ev3a";

        } else {

            throw new IllegalArgumentException("Unsupported file type '"
                    + ev3File
                    + "'. Sharing is only allowed for .ev3, .ev3m and .ev3a files");
        }

        shareProgram(subject, body, Uri.fromFile(ev3File), mimeType);
    }

}
