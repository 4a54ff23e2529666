/*
 * Runs startup initialization, including the task scheduler, once when the application process is
 * created.
 */
package app.periodically.main;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        c.c.a.a_2.a(this);

        common.base.jobs.TaskScheduler.init(this);

    }

}
