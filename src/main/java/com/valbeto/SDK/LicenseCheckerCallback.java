/*
 * The license check reports back through allow, dontAllow or applicationError. The object starts
 * in WAITING, and each of those callbacks sets a final status. In allow, the expansion policy
 * filled by the license response lists the files the store offers. The first file whose name
 * appears in the destination path goes to the system download manager, and the returned id is
 * kept. ValbetoSDK holds this callback, polls getStatus, and reads getDownloadID only once the
 * status is REQUESTED.
 */
package com.valbeto.SDK;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.vending.licensing.APKExpansionPolicy;

import java.io.File;

/**
 * Receives the asynchronous license result and, when allowed, enqueues the matching expansion file
 * download. Its status is polled from ValbetoSDK.
 */
public class LicenseCheckerCallback implements com.google.android.vending.licensing.LicenseCheckerCallback {

    /**
     * REQUESTED is the only state in which getDownloadID holds a real id.
     */
    public enum Status
    {
        WAITING,
        REQUESTED,
        DENIED,
        ERROR
    }

    /**
     * Becomes ERROR when allow finds no matching expansion file, so the poller stops waiting.
     */
    private Status m_Status = Status.WAITING;
    /**
     * Used only to reach the main activity and, through it, the download service.
     */
    private ValbetoSDK m_Sdk;
    /**
     * Its expansion list is read in allow, so it must be the same policy object passed to the
     * license checker.
     */
    private APKExpansionPolicy m_Aep;

    // Download manager
    private long m_DownloadID;

    // Download file params
    private String m_DestinationFilePath;
    private String m_DownloadTitle;
    private String m_DownloadDescription;
    private boolean m_IsMain;
    private int m_FileVersion;

    public LicenseCheckerCallback(ValbetoSDK instance, APKExpansionPolicy aep, String downloadTitle,
                                  String downloadDescription, boolean isMain, int fileVersion, String destinationFilePath)
    {
        m_Sdk = instance;
        m_Aep = aep;
        m_DownloadTitle = downloadTitle;
        m_DownloadDescription = downloadDescription;
        m_IsMain = isMain;
        m_FileVersion = fileVersion;
        m_DestinationFilePath = destinationFilePath;
    }

    @Override
    public void allow(int policyReason)
    {
        // start donwload
        int cnt = m_Aep.getExpansionURLCount();

        // The match is by substring of the destination path. For example, a destination ending in
        // main.3.com.example.game.obb matches the entry named main.3.com.example.game.obb but not
        // a patch entry.
        for (int idx = 0; idx < cnt; ++idx)
        {
            String name = m_Aep.getExpansionFileName(idx);
            String download = m_Aep.getExpansionURL(idx);
            long size = m_Aep.getExpansionFileSize(idx);

            if (!m_DestinationFilePath.contains(name))
                continue;

            Log.i("DRDUnity","EXPANSION " + idx + ": filename: " + name + ", fileSize: " + size + ", url: " + download);

            Uri uri    = Uri.parse(download);
            Uri destinationFilepath = Uri.fromFile(new File(m_DestinationFilePath));
            // The download service is looked up per matching file, which happens at most once
            // because of the break below.
            DownloadManager downloadManager = (DownloadManager) m_Sdk.getMainActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // Set some flags
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setAllowedOverRoaming(false);
            request.setTitle(m_DownloadTitle);
            request.setDescription(m_DownloadDescription);
            request.setVisibleInDownloadsUi(true);
            request.setDestinationUri(destinationFilepath);

            // Start Download
            m_DownloadID = downloadManager.enqueue(request);

            m_Status = Status.REQUESTED;
            // Stops after the first match, so a single callback enqueues at most one download.
            break;
        }
        // Reached with ERROR when the list is empty or no name matched the path.
        if (m_Status != Status.REQUESTED)
            m_Status = Status.ERROR;
    }

    public Status getStatus() {
        return m_Status;
    }

    /**
     * Stays 0 unless allow enqueued a download.
     */
    public long getDownloadID() {
        return m_DownloadID;
    }

    @Override
    public void dontAllow(int policyReason)
    {
        // Terminal. Any later poll keeps returning the denied code until a new request replaces
        // this callback.
        m_Status = Status.DENIED;
    }

    @Override
    public void applicationError(int errorCode)
    {
        m_Status = Status.ERROR;
    }
}
