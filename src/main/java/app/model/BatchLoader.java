/*
 * Loads a list of items through an ImageLoader on background threads, with at most `concurrency`
 * running at once, and gathers results on AppHelper's handler. start2 copies the items into a
 * pending queue and launches the first workers. Each worker calls loader.load and posts onItemDone
 * back to the handler. There the counters and lists are updated, freed slots are refilled from
 * pending, progress is reported, and `finished` is set when no worker remains active. Callers poll
 * isFinished and then read the errors and failed items.
 */
package app.model;

import app.settings.AppHelper;
import app.util.App;
import callbacks.ImageLoader;

import java.util.ArrayList;

public class BatchLoader {
    /**
     * A copy of the caller's list; items are taken from the front in their original order.
     */
    private ArrayList pending;
    private int concurrency;
    /**
     * Counts workers started but not yet handled in onItemDone; it never exceeds concurrency.
     */
    private int active;
    private int total;
    private int completed;
    private ArrayList failedItems;
    private ArrayList errors;
    private ImageLoader loader;
    /**
     * Volatile so that threads polling isFinished see the value set on the handler thread.
     */
    private volatile boolean finished;
    private boolean showProgress;
    private int taskId;
    private String title;
    private String subtitle;
    private App.ProgressCallback listener;

    public boolean cacheable;
    public int priority;
    public int position;
    public int retries;

    private static final AppHelper helper = AppHelper.getInstance();

    /**
     * Resets all counters and lists, so an instance can be reused for a new batch. An empty list
     * is marked finished at once, because no worker would ever call onItemDone.
     */
    public void start2(int taskId, ArrayList items, String title,  String subtitle, int concurrency, boolean showProgress, ImageLoader loader, App.ProgressCallback callback) {
        this.taskId = taskId;
        this.pending = new ArrayList(items);
        this.title = title;
        this.subtitle = subtitle;
        this.concurrency = concurrency;
        this.showProgress = showProgress;
        this.loader = loader;
        this.listener = callback;
        this.total = pending.size();
        active = 0;
        completed  = 0;
        this.errors = new ArrayList();
        this.failedItems = new ArrayList();
        this.finished = false;

        if (items.size() == 0) {
            finished = true;
        }
        while (true) {
            if (active >= concurrency) {
                break;
            }

            if (pending.size() == 0) {
                break;
            }
            Object item = pending.get(0);
            active++;
            pending.remove(0);
            startWorker(item);
        }
    }

    private void startWorker(Object item) {
        Thread worker = new Thread(new ItemWorker(item));
        worker.start();

    }

    /**
     * Runs the load off the handler thread, then posts the result back. This way pending, active
     * and the lists are only changed from the handler's thread.
     */
    private class ItemWorker implements Runnable {
        Object item;

        public ItemWorker(Object item) {
            this.item = item;
        }

        @Override
        public void run() {
            String name = loader.load(BatchLoader.this, item);
            helper.getHandler().post(new Runnable() {
                public void run() {
                    onItemDone(item, name);
                }
            });
        }
    }

    /**
     * A non-null string from the loader marks failure: the item and that string are recorded.
     */
    private void onItemDone(Object item, String name) {
        if (name != null) {
            failedItems.add(item);
            errors.add(name);
        }

        active--;

        // Refilling before the active check means finished is set only once pending is empty as
        // well.
        while (true) {
            if (active >= concurrency) {
                break;
            }
            if (pending.size() == 0) {
                break;
            }
            Object next = pending.get(0);
            active++;
            pending.remove(0);
            startWorker(next);
        }
        completed++;

        if (showProgress) {
            // Integer percentage. After 1 of 3 items this gives 33, while the listener below gets
            // 0.333.
            helper.setProgressValue(100 * completed / total);
        }
        if (listener != null) {
            float value = (float) completed / (float) total;
            listener.onProgress(null,value);
        }

        if (active == 0) {
            finished = true;
        }
        return;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getCompleted() {
        return completed;
    }
    public ArrayList getErrors() {
        return errors;
    }
    public ArrayList getFailedItems() {
        return failedItems;
    }
    public String getTitle() {
        return title;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public void setFinished(boolean value) {
        finished = value;
    }
    public int getTotal() {
        return total;
    }
    public void setShowProgress(boolean value) {
        showProgress = value;
    }

    public int getTaskId() {
        return taskId;
    }
}
