/*
 * Lazily builds one S3 TransferUtility with anonymous credentials and caches it in a static field
 * for every later caller.
 */
package com.ralvabex.mybubblz.aws;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.ralvabex.mybubblz.R;

// The S3 transfer utility that uploads videos; the S3 address is a setting like the server's
public class Util {

    private static TransferUtility transferUtility;

    public static TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            AmazonS3Client s3Client = new AmazonS3Client(new AnonymousAWSCredentials());
            // A mybubblz.s3_url system property, when set, overrides the s3_url string resource as
            // the endpoint.
            s3Client.setEndpoint(System.getProperty("mybubblz.s3_url", context.getString(R.string.s3_url)));
            // The application context is used so the cached utility does not keep the calling
            // Activity alive.
            transferUtility = new TransferUtility(s3Client, context.getApplicationContext());
        }
        return transferUtility;
    }
}
