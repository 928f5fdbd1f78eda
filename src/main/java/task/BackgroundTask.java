/*
 * Each launch starts a new thread that runs work, which by default calls doInBackground, so a
 * subclass overrides either one.
 */
package task;

/**
 * Runs its body on a thread of its own. Subclasses write the body as work() or doInBackground()
 * and start it with launch() or execute().
 */
public class BackgroundTask {
    boolean daemonThread = false;

    public void work() {
        doInBackground();
    }

    public void doInBackground() {
    }

    public void setDaemonThread(boolean daemon) {
        daemonThread = daemon;
    }

    public void launch() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                work();
            }
        };
        // The daemon flag is read when the thread is made, so setDaemonThread must come before
        // launch; every call to launch makes another thread.
        thread.setDaemon(daemonThread);
        thread.start();
    }

    public void execute() {
        launch();
    }
}
