/*
 * Keeps long-lived objects in a list and counts running activities for the whole app. onCreate
 * calls ensureCache, which fills the list with what DisplayGlobals.init returns. acquire raises
 * the count only while the list exists, so it returns false after clearCache. release lowers the
 * count, and when it drops below one, exitApp resets all state and ends the process. The current
 * activity is held only through a weak reference.
 */
package com.lanvolio.unixbased.utils;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.ui.DisplayGlobals;

public class DSApplication extends Application {

    /**
     * Контейнер для хранения надолго живущих объектов
     */
    private ArrayList<Object> cache = null;

    /**
     * Текущая активность
     */
    private WeakReference<Activity> activityRef = null;

    /**
     * Общее количество активностей
     */
    private int activeCount = 0;

    /**
     * Освобождаем занятые приложением ресурсы ...
     */
    public void clearCache() {
        if (cache != null) {
            cache.clear();
            // Setting the field to null, not just emptying the list, is what isCacheCleared and
            // acquire test for.
            cache = null;
        }
    }

    /**
     * Уменьшаем счетчик активностей
     */
    public void release() {
        // For example, a count of 1 becomes 0 and triggers exit with a null activity, so
        // finishAffinity is skipped.
        if (--activeCount < 1) exitApp(null);
    }

    /**
     * Получаем текущую активность
     */
    public Activity getActivity() {
        return (activityRef != null) ? activityRef.get() : null;
    }

    /**
     * Увеличиваем счетчик активностей
     */
    public boolean acquire() {
        if (cache != null) {
            ++activeCount;
            return true;
        }

        Log.wtf("DS_App", "Invalid start: application data cleared by system with some unknown reason!");
        (new Exception()).printStackTrace();
        return false;
    }

    /**
     * Кеш пуст?
     */
    public boolean isCacheCleared() {
        return (cache == null);
    }

    /**
     * Создаем кеш, если нет
     */
    public void ensureCache() {
        if (cache == null) {
            addToCache(DisplayGlobals.init(this));
        }
    }

    /**
     * Сохраняем объект в контейнер
     *
     * @param object Сохраняемый объект
     */
    public void addToCache(Object object) {
        if (cache == null) cache = new ArrayList<>();
        // Removing first means an object (matched by equals) is stored once, and adding it again
        // moves it to the end.
        cache.remove(object);
        cache.add(object);
    }

    /**
     * Закрытие приложения
     */
    public void exitApp(Activity activity) {
        if (activity != null) {
            androidx.core.app.ActivityCompat.finishAffinity(activity);
        }
        activeCount = 0;
        activityRef = null;
        clearCache();
        DisplayGlobals.clearContext();
        try {
            // A SecurityException from exit is caught, so exitApp then returns normally with state
            // already reset.
            System.exit(0);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Запоминаем текущую активность
     *
     * @param activity Текущая активность
     */
    public void setActivity(Activity activity) {
        activityRef = (activity != null) ? new WeakReference<>(activity) : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Создаем если нет
        //
        ensureCache();
    }
}
