package de.dfki.appdetox.algs;

import de.dfki.appdetox.utils.AppChangeEvent;
import de.dfki.appdetox.utils.AppChangeEventState;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that counts, in memory, how often each app came to the front while it was subscribed
 * to the app change events. The counts start at zero with each new instance.
 */
public class MostUsedApps {

    private static MostUsedApps sInstance;

    /**
     * Package name to the number of times it came to the front. Only touched on the main thread.
     */
    private final Map<String, Integer> mLaunchCounts = new HashMap<>();

    private Disposable appChangesDisposable;

    private MostUsedApps() {
    }

    /**
     * Creates the instance on first call and subscribes it to app changes.
     */
    public static MostUsedApps getInstance() {
        if (sInstance == null) {
            sInstance = new MostUsedApps();
            sInstance.subscribeForAppChangeEvents();
        }
        return sInstance;
    }

    /**
     * Stops counting and drops the instance with its counts.
     */
    public static void destroyInstance() {
        if (sInstance != null) {
            sInstance.unsubscribeFromAppChangeEvents();
            sInstance = null;
        }
    }

    /**
     * @return how often the app came to the front since this instance was created; 0 if never
     */
    public int howOftenWasAppUsed(String packageName) {
        Integer count = mLaunchCounts.get(packageName);
        return count == null ? 0 : count;
    }

    private void subscribeForAppChangeEvents() {
        // Any earlier subscription is disposed so that events are never counted twice.
        unsubscribeFromAppChangeEvents();
        // The event source replays its latest event to each new subscriber. That event happened
        // before this instance existed, so skip(1) leaves it out.
        appChangesDisposable = AppChangeEventState.INSTANCE.getAppChangeEventsFlowable()
                .skip(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AppChangeEvent>() {
                    @Override
                    public void accept(AppChangeEvent appChangeEvent) throws Exception {
                        MostUsedApps.this.onAppChange(appChangeEvent);
                    }
                });
    }

    private void unsubscribeFromAppChangeEvents() {
        if (appChangesDisposable != null) {
            appChangesDisposable.dispose();
            appChangesDisposable = null;
        }
    }

    private void onAppChange(AppChangeEvent appChangeEvent) {
        String packageName = appChangeEvent.getCurrentPackageName();
        Integer count = mLaunchCounts.get(packageName);
        mLaunchCounts.put(packageName, count == null ? 1 : count + 1);
    }
}
