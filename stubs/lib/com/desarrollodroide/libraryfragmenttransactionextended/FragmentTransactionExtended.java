/*
 * Stand-in for FragmentTransactionExtended (a public library not served by any registry
 * reachable here): replaces the first fragment by the second, on the back stack, without
 * the library's animations.
 */
package com.desarrollodroide.libraryfragmenttransactionextended;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;

public class FragmentTransactionExtended {

    private final FragmentTransaction mTransaction;
    private final Fragment mSecond;
    private final int mContainerId;

    public FragmentTransactionExtended(Context context, FragmentTransaction transaction,
            Fragment first, Fragment second, int containerId) {
        mTransaction = transaction;
        mSecond = second;
        mContainerId = containerId;
    }

    public void addTransition(int transition) {
        mTransaction.replace(mContainerId, mSecond);
    }

    public void commit() {
        mTransaction.addToBackStack(null);
        mTransaction.commit();
    }
}
