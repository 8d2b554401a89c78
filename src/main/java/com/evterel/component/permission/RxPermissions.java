/*
 * Checks and requests Android runtime permissions as an RxJava stream. request returns true at
 * once when every permission is already held. Otherwise it attaches a headless fragment to the
 * activity, registers a subject under a fresh request code and asks the system. The fragment's
 * result callback finds that subject by its code, emits one boolean and completes it.
 */
package com.evterel.component.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * 运行时权限: isGranted checks one permission; request asks for the missing ones and emits true
 * only when all of them are granted.
 */
public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        // Below API 23 permissions are granted at install, so this is always true there and
        // request never reaches the fragment path on those versions.
        return Build.VERSION.SDK_INT < 23
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Observable<Boolean> request(final String... permissions) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            return Observable.just(true);
        }
        PermissionsFragment fragment = getFragment();
        PublishSubject<Boolean> subject = PublishSubject.create();
        // The subject is stored under the current code and the code then advances, so each pending
        // request gets its own key, e.g. 42 then 43.
        fragment.subjects.put(fragment.nextRequestCode, subject);
        fragment.requestPermissions(permissions, fragment.nextRequestCode++);
        return subject;
    }

    private PermissionsFragment getFragment() {
        FragmentManager fm = activity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            fm.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
            // Runs the add at once so the fragment is attached before requestPermissions is called
            // on it.
            fm.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * 无界面 Fragment that receives the system's answer.
     */
    public static class PermissionsFragment extends Fragment {

        final SparseArray<PublishSubject<Boolean>> subjects = new SparseArray<>();

        int nextRequestCode = 42;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            PublishSubject<Boolean> subject = subjects.get(requestCode);
            if (subject == null) {
                return;
            }
            subjects.remove(requestCode);
            // A cancelled dialog returns empty arrays, which counts as refused; one denied entry
            // among several also makes the result false.
            boolean granted = grantResults.length == permissions.length && permissions.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            subject.onNext(granted);
            subject.onCompleted();
        }
    }
}
