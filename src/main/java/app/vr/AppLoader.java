/*
 * Lists launcher activities on a background AsyncTask and hands each one to the listener as an
 * AppInfo through progress updates, which AsyncTask delivers on the main thread. The caller sets
 * the listener, then creates and runs loadTask. cancelLoad stops an unfinished task and clears
 * both loadTask and listener. onPostExecute routes completion through cancelLoad, so that clearing
 * depends on the task not yet reporting FINISHED at that point.
 */
package app.vr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

public class AppLoader {
    public AppLoadTask loadTask;
    public Context context;
    public AppListener listener;

    public interface AppListener {
        void onAppLoaded(AppInfo app);
    }

    public AppLoader(Context context) {
        this.context = context;
    }

    /**
     * Acts only on an unfinished task; cancel(true) may interrupt the background thread while it
     * is between entries.
     */
    public void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
            listener = null;
        }
    }

    public class AppLoadTask extends AsyncTask<Void, AppInfo, Integer> {
        public AppLoadTask() {
        }

        protected void onProgressUpdate(AppInfo... values) {
            super.onProgressUpdate(values);
            // Updates still queued when the load is cancelled find no listener, so they are dropped.
            if (isCancelled()) return;
            for (AppInfo app : values) {
                // listener must be set before the task runs, because it is called here without a
                // null check.
                listener.onAppLoaded(app);
            }
        }

        /**
         * Returns 1 when cancelled before the query or between entries, and 0 once every matching
         * entry has been published.
         */
        protected Integer doInBackground(Void... params) {
            if (isCancelled()) {
                return Integer.valueOf(1);
            }
            PackageManager manager = context.getPackageManager();
            // MAIN plus LAUNCHER matches the activities a home screen would list as app icons.
            Intent intent = new Intent("android.intent.action.MAIN", null);
            intent.addCategory("android.intent.category.LAUNCHER");
            for (ResolveInfo info : manager.queryIntentActivities(intent, 0)) {
                if (isCancelled()) {
                    return Integer.valueOf(1);
                }
                // Labels and icons are loaded here on the worker thread, which keeps that
                // PackageManager work off the main thread.
                publishProgress(new AppInfo(info.activityInfo.name, info.activityInfo.applicationInfo.packageName, info.loadLabel(manager).toString(), info.loadIcon(manager)));
            }
            return Integer.valueOf(0);
        }

        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            cancelLoad();
        }
    }

    public static class AppInfo {
        public String activityName;
        public Drawable icon;
        public String label;
        public String packageName;

        public AppInfo(String activityName, String packageName, String label, Drawable icon) {
            this.activityName = activityName;
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }
    }
}
