/*
 * Runs one publication's download pipeline: it asks the server for a download URL, downloads the
 * archive into the cache directory, unpacks it into the publication's storage root and marks the
 * publication FINISHED. Each step writes a PublicationDownloadState onto the publication and
 * persists it, then pushes a progress value and status text to the registered observers. Progress
 * is split so that downloading fills 0 to 0.7 and unpacking fills 0.7 to 1. Cancellation works by
 * setting the CANCELED state first; the asynchronous callbacks check the state before they
 * continue. A wake lock and a Wi-Fi lock are held from initiateDownload until
 * cleanupDownloadOperation, which every finished, failed or cancelled path calls.
 */
package com.brisanor.android.lcmn.models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.brisanor.android.cmn.managers.ApplicationManager;
import com.brisanor.android.cmn.network.FileDownloadNetworkRequest;
import com.brisanor.android.cmn.network.INetworkRequest;
import com.brisanor.android.cmn.utils.NetworkUtil;
import com.brisanor.android.cmn.utils.NotificationSupport;
import com.brisanor.android.lcmn.AbstractLibraryActivity;
import com.brisanor.android.lcmn.LibraryCpgManager;
import com.brisanor.android.lcmn.PublicationReaderActivity;
import com.brisanor.android.lcmn.R;
import com.brisanor.android.lcmn.managers.LibraryAnalyticsManager;
import com.brisanor.android.lcmn.models.database.Publication;
import com.brisanor.android.lcmn.models.database.PublicationDownloadState;
import com.brisanor.android.lcmn.network.PublicationDownloadPathNetworkRequest;
import com.brisanor.android.lcmn.utils.Unarchiver;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as delegate of DownloadProgressCalculator, so significant byte-count changes come back
 * through downloadStateSignificantlyChanged and are turned into observer updates.
 */
public class PublicationDownloader implements DownloadProgressCalculator.DownloadProgressCalculatorDelegate {

    private static final Logger logger = LoggerFactory.getLogger(PublicationDownloader.class);

    /**
     * Share of the overall bar given to the network download; unpacking gets the remaining 0.3.
     */
    private static final float DOWNLOAD_PROGRESS_PORTION = 0.7f;
    private final Publication publication;

    /**
     * Created lazily by initiateDownload and set back to null by cleanupDownloadOperation; a null
     * value tells the progress handler and notifyObservers that no download is running.
     */
    private DownloadProgressCalculator downloadProgressCalculator;
    private FileDownloadNetworkRequest fileDownloadRequest;
    private ArrayList<PublicationDownloadObserver> observers;
    /**
     * Unpacking fraction from 0 to 1, as reported by the Unarchiver; it is reset to 0 after each
     * unpack so the next run starts at 0.7.
     */
    private float mUnarchiveProgress;
    private WifiManager.WifiLock mDownloadWifiLock;
    private PowerManager.WakeLock mDownloadCpuWakeLock;
    /**
     * When false, a download that finishes in the background shows no system notification and
     * falls through to the toast check instead.
     */
    private boolean mAttemptToTriggerDownloadFinishNotification = true;

    protected Publication getPublication() {
        return publication;
    }

    public PublicationDownloader(Publication publication) {
        this.publication = publication;
    }

    public void setAttemptToTriggerDownloadFinishNotification(boolean attemptToTriggerDownloadFinishNotification) {
        mAttemptToTriggerDownloadFinishNotification = attemptToTriggerDownloadFinishNotification;
    }

    public interface PublicationDownloadObserver {
        void setDownloadProgress(float progress, String statusText);
        void setDownloadStateEnabled(boolean enabled, boolean animated);
        boolean isDownloadingStateEnabled();
        void updateActionButton();
    }

    /**
     * Duplicate registrations are ignored; every registered observer, not only the new one, is
     * then refreshed with the current state.
     */
    public void addDownloadObserver(PublicationDownloadObserver observer) {
        if(observers == null) {
            observers = new ArrayList<>();
        }
        if(observers.contains(observer) == false) {
            observers.add(observer);
        }
        notifyObservers();
    }

    public void removeDownloadObserver(PublicationDownloadObserver observer) {
        if (observers == null) {
            return;
        }
        // The observer is switched out of its downloading look, without animation, before it is
        // removed, so it does not keep showing stale progress.
        if(observers.contains(observer)) {
            observer.setDownloadStateEnabled(false, false);
            observers.remove(observer);
        }
    }

    //
    // Downloading process.
    //

    /**
     * Attempt to download latest publication version and store it in publications storage.
     * Method will only attempt downloading content to local folder.
     */
    public void initiateDownload() {
        // Without a connection the method returns before changing any state, so the publication
        // keeps its previous state and no locks are taken.
        if (NetworkUtil.checkInternetConnection(ApplicationManager.getInstance().getCurrentActivity(), true) == false) {
            return;
        }

        //
        // Initialize download progress calculator.
        //
        if (downloadProgressCalculator == null) {
            // The calculator is reused if one already exists, and it reports back to this object
            // so its updates reach notifyObservers.
            downloadProgressCalculator = new DownloadProgressCalculator();
            downloadProgressCalculator.delegate = this;
        }

        //
        // Set state and notify all listeners.
        //
        publication.setDownloadStateEnum(PublicationDownloadState.WAITING);
        // WAITING is persisted and shown before the request is sent; the path callback below
        // relies on this value to detect a cancellation.
        publicationDownloadStateChanged();

        //
        // Start this process with obtaining download path
        // for publication.
        //
        final PublicationDownloadPathNetworkRequest getDownloadPathRequest =
                new PublicationDownloadPathNetworkRequest(publication);

        // The request is asynchronous; the locks below are acquired right after it has been sent,
        // not after it answers.
        getDownloadPathRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {
                // A download cancelled while its path was asked for is not started
                if (publication.getDownloadStateEnum() != PublicationDownloadState.WAITING) {
                    return;
                }
                // Control passes to the file download only while the publication is still WAITING.
                URL issueDownloadURL = getDownloadPathRequest.getDownloadURL();
                startDownloadingPublicationFromURL(publication, issueDownloadURL);
            }

            @Override
            public void onError(Exception e) {
                // A failed path lookup takes the same failure route as a failed file download,
                // including cleanup and the delayed reset to NONE.
                downloadFailedWithError(e);
                logger.error("ERRrr..: ", e);
            }
        });


        //
        // Obtain wake lock and wifi lock.
        //
        Context context = ApplicationManager.getInstance().getApplicationContext();
        // Each lock is taken only when none is held, so calling this method again does not stack
        // acquisitions; without an application context no lock is taken at all.
        if (mDownloadCpuWakeLock == null && context != null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off; it is released in
            // cleanupDownloadOperation.
            mDownloadCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cpg:PublicationDownloadingLock");
            mDownloadCpuWakeLock.acquire();
        }

        if (mDownloadWifiLock == null && context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Holds Wi-Fi fully on during the download; released together with the wake lock
            // during cleanup.
            mDownloadWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "cpg:PublicationDownloadingWifiLock");
            mDownloadWifiLock.acquire();
        }
    }

    /**
     * Use this method to cancel publication downloading at any time.
     */
    public void cancelDownload(boolean logAnalytics) {
        //
        // Set state and notify all listeners.
        //
        publication.setDownloadStateEnum(PublicationDownloadState.CANCELED);
        // The state is set and persisted before the request is cancelled, so the path, download
        // and unpack callbacks that fire afterwards see CANCELED and stop.
        publicationDownloadStateChanged();

        // The analytics entry records the CANCELED state, because the state was changed just
        // above.
        if (logAnalytics) {
            //
            // Log canceled state.
            LibraryCpgManager.getInstance()
                    .getEntity(LibraryAnalyticsManager.class)
                    .logPublicationDownload(
                            publication.getProductIdentifier(),
                            publication.getName(),
                            publication.getDownloadStateEnum(),
                            publication.getPurchaseTypeEnum().toString()
                    );
        }

        //
        // Cancel network request.
        //
        if (fileDownloadRequest != null) {
            // cleanupDownloadOperation cancels the request as well; this call is the one made
            // while the cancellation is logged.
            fileDownloadRequest.cancel();
        }

        //
        // Cleanup
        //
        cleanupDownloadOperation();

        // Reset state after a short delay.
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this method has to run on a
        // thread that has one. After 500 ms the state returns to NONE, which keeps the canceled
        // label visible only briefly, unless a new download has started by then.
        handler.postDelayed(() -> {
            // The reset applies only if the state is still CANCELED; if a new download has set
            // WAITING by then, it is left untouched.
            if (publication.getDownloadStateEnum() == PublicationDownloadState.CANCELED) {
                publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                publicationDownloadStateChanged();
            }
        }, 500);
    }

    /**
     * Cancels with analytics logging turned on; the action button uses this variant.
     */
    public void cancelDownload() {
        cancelDownload(true);
    }

    private void downloadFailedWithError(Throwable e) {
        // A failure that arrives after a cancellation is not turned into ERROR, so a cancelled
        // request reporting an error is neither shown nor logged as an error.
        if (publication.getDownloadStateEnum() != PublicationDownloadState.CANCELED) {
            publication.setDownloadStateEnum(PublicationDownloadState.ERROR);
            publicationDownloadStateChanged();
            // Cleanup runs before logging, so locks are released and the request is dropped before
            // the analytics call.
            cleanupDownloadOperation();

            // Log any error except canceled state.
            LibraryCpgManager.getInstance()
                    .getEntity(LibraryAnalyticsManager.class)
                    .logPublicationDownload(
                            publication.getProductIdentifier(),
                            publication.getName(),
                            publication.getDownloadStateEnum(),
                            publication.getPurchaseTypeEnum().toString()
                    );
        }

        // Reset state after a short delay, unless a new download has started by then.
        Handler handler = new Handler();
        // This reset covers both the ERROR set above and a CANCELED state left by cancelDownload,
        // and returns either to NONE after 500 ms.
        handler.postDelayed(() -> {
            if (publication.getDownloadStateEnum() == PublicationDownloadState.ERROR
                    || publication.getDownloadStateEnum() == PublicationDownloadState.CANCELED) {
                publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                publicationDownloadStateChanged();
            }
        }, 500);
    }

    protected void downloadFinishedSuccessfully() {
        // The user is notified before the FINISHED state is persisted and the observers are
        // refreshed.
        attemptToTriggerDownloadFinishNotifications();

        //
        // Notify delegates.
        //
        publication.setDownloadStateEnum(PublicationDownloadState.FINISHED);
        // Recording the version that was downloaded lets it be compared later with the
        // publication's current version.
        publication.setDownloadedVersion(publication.getVersion());
        publicationDownloadStateChanged();

        //
        // Cleanup
        //
        cleanupDownloadOperation();

        // Log that download has been finished successfully.
        LibraryCpgManager.getInstance()
                .getEntity(LibraryAnalyticsManager.class)
                .logPublicationDownload(
                        publication.getProductIdentifier(),
                        publication.getName(),
                        publication.getDownloadStateEnum(),
                        publication.getPurchaseTypeEnum().toString()
                );
    }

    protected void attemptToTriggerDownloadFinishNotifications() {
        // In the background with notifications allowed, a system notification is shown. Otherwise
        // a toast is shown when the current activity is not an AbstractLibraryActivity. A
        // foreground library activity gets neither, since its own observers already show the
        // FINISHED state.
        if (!ApplicationManager.getInstance().isApplicationInForeground() && mAttemptToTriggerDownloadFinishNotification) {
            triggerDownloadFinishNotification();
        } else if (!(ApplicationManager.getInstance().getCurrentActivity() instanceof AbstractLibraryActivity)) {
            triggerDownloadFinishToast();
        }
    }

    protected void triggerDownloadFinishToast() {
        Context context = ApplicationManager.getInstance().getApplicationContext();
        // The toast text is the publication name followed by the localized "downloaded" text.
        String text = publication.getName() + " - " + context.getResources().getString(R.string.PublicationDownloadedNotification_Text);

        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    protected void triggerDownloadFinishNotification() {
        Context context = ApplicationManager.getInstance().getApplicationContext();

        int notificationIcon = NotificationSupport.getNotificationIcon(context);

        // Prepare intent which is triggered if the
        // notification is selected
        Intent intent = new Intent(context, PublicationReaderActivity.class);
        // SINGLE_TOP reuses the reader activity when it is already on top instead of stacking
        // another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The reader receives the product identifier under this extra key, not the database id.
        intent.putExtra("extra_publication_identifier", publication.getProductIdentifier());

        // Use the publication id as notification id
        // so we update current one not stack a new one.
        PendingIntent pIntent = PendingIntent.getActivity(
                context,
                publication.getId().intValue(),
                intent,
                NotificationSupport.getDefaultPendingIntentFlagsCompat()
        );

        // Builds an auto-cancelling notification with the default notification sound; tapping it
        // opens the reader through the pending intent above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default_channel_id");
        builder.setSmallIcon(notificationIcon);
        builder.setColor(NotificationSupport.getHighlightColor(context));
        builder.setContentTitle(publication.getName());
        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(publication.getName() + " - " + context.getResources().getString(R.string.PublicationDownloadedNotification_Text));
        builder.setContentText(context.getResources().getString(R.string.PublicationDownloadedNotification_Text));
        builder.setContentIntent(pIntent);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Update notification every time with same id,
        // to prevent stack of multiple notifications.
        notificationManager.notify(publication.getId().intValue(), notification);
    }

    private void cleanupDownloadOperation() {
        // Dropping the calculator makes later progress callbacks no-ops and makes notifyObservers
        // treat a lingering DOWNLOADING state as finished.
        downloadProgressCalculator = null;

        if (fileDownloadRequest != null) {
            fileDownloadRequest.cancel();
            fileDownloadRequest = null;
        }

        if (mDownloadCpuWakeLock != null) {
            // Both locks are released and set to null, so the next initiateDownload acquires fresh
            // ones.
            mDownloadCpuWakeLock.release();
            mDownloadCpuWakeLock = null;
        }

        if (mDownloadWifiLock != null) {
            mDownloadWifiLock.release();
            mDownloadWifiLock = null;
        }
    }

    //
    // Convenience methods.
    //

    private void publicationDownloadStateChanged() {
        // Always update publication to persist its state.
        publication.update();

        //
        // Callbacks
        //
        if(observers == null) {
            // Persistence above runs even when nobody is observing.
            return;
        }

        for (PublicationDownloadObserver observer : observers) {
            // Action buttons are refreshed first so the button matches the new state, then
            // notifyObservers pushes progress and status text.
            observer.updateActionButton();
        }

        notifyObservers();
    }

    private void startDownloadingPublicationFromURL(Publication publication, URL url) {
        // The state is set on the field; the parameter is the same publication, because the only
        // caller passes the field.
        this.publication.setDownloadStateEnum(PublicationDownloadState.DOWNLOADING);

        publicationDownloadStateChanged();

        //
        // Initiate asynchronous download.
        //
        final String downloadDestination = ApplicationManager.getInstance().
                getApplicationCacheDirPath() + "/" + Long.valueOf(publication.getRecordId()).toString() + ".download";

        fileDownloadRequest = new FileDownloadNetworkRequest(url.toString(), downloadDestination);
        fileDownloadRequest.setProgressHandler(new INetworkRequest.ProgressHandler() {
            @Override
            public void onProgress(int loadedBytes, int totalBytes) {
                // Progress that arrives after cleanup has set the calculator to null is dropped.
                if (downloadProgressCalculator != null) {
                    downloadProgressCalculator.handleProgressUpdate(loadedBytes, totalBytes);
                }
            }
        });

        fileDownloadRequest.runWithCompletionHandler(new INetworkRequest.CompletionHandler() {
            @Override
            public void onSuccess(Object response) {
                System.out.println("File downloaded at path: " + downloadDestination);
                // Only a FileDownloadNetworkRequest response moves on; any other response leaves
                // the state as DOWNLOADING.
                if (response != null && response instanceof FileDownloadNetworkRequest) {
                    if (!((FileDownloadNetworkRequest) response).wasCanceled()) {
                        //
                        // File downloaded, now we need to unarchive it.
                        //
                        unarchivePublicationAtPath(publication, downloadDestination);
                    } else {
                        // A cancelled download only has its partial archive removed; the state was
                        // already set by cancelDownload.
                        deleteFileAsync(new File(downloadDestination));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                System.out.println("File download failed with error: " + e);
                // The partial archive is not deleted on this path.
                downloadFailedWithError(e);
            }
        });
    }

    private void unarchivePublicationAtPath(Publication publication, final String downloadPath) {
        //
        // Notify observers about unpacking start.
        //
        this.publication.setDownloadStateEnum(PublicationDownloadState.UNPACKING);
        // Switching to UNPACKING makes notifyObservers show progress from 0.7 plus the unpacking
        // share.
        publicationDownloadStateChanged();

        final String destination = publication.getStorageRootPath();

        final Unarchiver unarchiver = new Unarchiver(downloadPath, destination);
        unarchiver.setProgressHandler(new Unarchiver.ProgressHandler() {
            @Override
            public void onProgressUpdate(float progress) {
                //
                // Notify observers about unpacking progress.
                //
                mUnarchiveProgress = progress;
                // Each unpacking step refreshes observers; for example, progress 0.5 is shown as
                // 0.7 + 0.5 × 0.3 = 0.85.
                notifyObservers();
            }
        });
        unarchiver.unarchiveWithCompletionHandler(new Unarchiver.CompletionHandler() {
            @Override
            public void onSuccess(Object result) {
                //
                // Delete .download file
                //
                deleteFileAsync(new File(downloadPath));
                // A download cancelled while it was unpacked stays cancelled
                if (publication.getDownloadStateEnum() != PublicationDownloadState.UNPACKING) {
                    mUnarchiveProgress = 0;
                    return;
                }

                // The stored size is the sum of all files under the storage root, measured after
                // unpacking.
                long issueSize = getDirSize(new File(publication.getStorageRootPath()));
                publication.setSizeInBytes(issueSize);

                Date dateNow = new Date(System.currentTimeMillis());
                publication.setLastReadDate(dateNow);
                publication.setDownloadDate(dateNow);

                //
                // Notify delegates.
                //
                publication.update();
                downloadFinishedSuccessfully();


                mUnarchiveProgress = 0;
            }

            @Override
            public void onError(Throwable e) {
                deleteFileAsync(new File(downloadPath));
                // The archive is removed and the failure path sets ERROR, unless the download was
                // already cancelled.
                downloadFailedWithError(e);
                mUnarchiveProgress = 0;
                System.out.println("ERRrr..: " + e);
            }
        });
    }

    public boolean isDownloadInProgress() {
        PublicationDownloadState state = publication.getDownloadStateEnum();
        // PENDING, DELETING, FINISHED, ERROR, CANCELED and NONE all count as not in progress.
        return state == PublicationDownloadState.WAITING ||
                state == PublicationDownloadState.DOWNLOADING ||
                state == PublicationDownloadState.UNPACKING;
    }


    /**
     * Return size of given directory in bytes.
     */
    public static long getDirSize(File dir) {
        long size = 0;

        // A missing directory yields 0. Subdirectories are summed recursively; for example, a
        // 100-byte file plus a subfolder holding a 50-byte file gives 150.
        if (dir.exists()) {
            File[] files = dir.listFiles();

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    size += getDirSize(files[i]);
                } else {
                    size += files[i].length();
                }
            }
        }

        return size;
    }

    private void notifyObservers() {
        //
        // Callbacks
        //
        if(observers == null) {
            return;
        }
        // No resources are read and no strings are built when nobody is listening.
        if(observers.size() <= 0) {
            return;
        }

        PublicationDownloadState downloadState = publication.getDownloadStateEnum();
        Resources resources = ApplicationManager.getInstance().getApplicationContext().getResources();
        String statusText = null;
        // WAITING, PENDING and DELETING leave progress at −1, and the cap below keeps it at −1, so
        // observers receive −1 in those states.
        float progress = -1.0f;
        boolean enabled = false;
        
        switch (downloadState) {
            case WAITING:
                statusText = resources.getString(R.string.Library_PublicationPurchasingState_Preparing);
                enabled = true;
                break;
            case DOWNLOADING:
                //
                // This method may be called after cancelDownload method when
                // downloadProgressCalculator has been set to null. Reset state if that's the case.
                //
                if (downloadProgressCalculator == null) {
                    // This switches the state to NONE in memory without persisting it or
                    // refreshing action buttons; observers get a progress of 0, no status text and
                    // the disabled state.
                    publication.setDownloadStateEnum(PublicationDownloadState.NONE);
                    progress = 0.0f;
                    break;
                }
                statusText = downloadProgressCalculator.calculateDownloadProgressString();
                // The calculator's fraction is scaled into the download share; for example, 0.5 of
                // the bytes shows as 0.35.
                progress = downloadProgressCalculator.calculateDownloadProgress() * DOWNLOAD_PROGRESS_PORTION;
                enabled = true;
                break;
            case UNPACKING:
                statusText = resources.getString(R.string.Library_PublicationPurchasingState_Unpacking);
                progress = DOWNLOAD_PROGRESS_PORTION + mUnarchiveProgress * (1f - DOWNLOAD_PROGRESS_PORTION);
                enabled = true;
                break;
            case FINISHED:
                statusText = resources.getString(R.string.Library_PublicationPurchasingState_Done);
                // FINISHED is the only branch with full progress, and it leaves enabled false so
                // observers leave their downloading look.
                progress = 1;
                break;
            case CANCELED:
                statusText = resources.getString(R.string.Global_Canceled_Title);
                progress = 0f;
                enabled = true;
                break;
            case PENDING:
                statusText = resources.getString(R.string.Purchases_TransactionDeferred_Title);
                enabled = true;
                break;
            case DELETING:
                statusText = resources.getString(R.string.Global_Deleting_Title);
                enabled = true;
                break;
            case ERROR:
                statusText = resources.getString(R.string.Library_PublicationPurchasingState_Error);
                progress = 0f;
                enabled = true;
                break;
            // NONE and any other state get 0 progress, no status text and the disabled state.
            default:
                progress = 0f;
                break;
        }
        
        // Restrict the progress to at most 1
        progress = Math.min(1, progress);

        for (PublicationDownloadObserver observer : observers) {
            // The enabled state is toggled, with animation, only when it differs from the
            // observer's current one; progress and text are sent every time.
            if(observer.isDownloadingStateEnabled() != enabled) {
                observer.setDownloadStateEnabled(enabled, true);
            }
            observer.setDownloadProgress(progress, statusText);
        }
    }

    //
    // Interface DownloadProgressCalculatorDelegate
    //
    @Override
    public void downloadStateSignificantlyChanged() {
        // Called by the calculator when its state changes significantly, so observers are
        // refreshed only on such changes, not on every byte update.
        notifyObservers();
    }

    /**
     * Deletes file on a background thread.
     */
    private void deleteFileAsync(File file) {
        if (file == null) {
            return;
        }

        // The delete runs on a new thread so file I/O stays off the calling thread; only a
        // successful delete is logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (file.delete()) {
                    logger.debug("Delete file finished. " + file.getAbsolutePath());
                }
            }
        }).start();
    }
}
