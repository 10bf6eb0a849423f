/*
 * Keeps saved fragment Bundles per tab, one insertion-ordered map per stack number, which getStack
 * creates on first touch. putData moves a re-saved class to the end. pollFragment builds a fresh
 * instance by reflection for the named or last class, and pollData hands over its Bundle and
 * removes it. The two are used in that order: a fragment from pollFragment finds its state still
 * there for pollData.
 */
package com.zennerex.BonAppetit.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import java.util.LinkedHashMap;

/**
 * Saved fragment states of each tab stack, keyed by fragment class name and kept in the order
 * they were saved, so the last one is the screen the user left in that tab.
 */
public class FragmentDataBackUp {

    private final SparseArray<LinkedHashMap<String, Bundle>> mStacks = new SparseArray<>();

    /**
     * Any stack number is allowed; an unknown one gets an empty map added, so reads never see
     * null.
     */
    private LinkedHashMap<String, Bundle> getStack(int stack) {
        LinkedHashMap<String, Bundle> states = mStacks.get(stack);
        if (states == null) {
            states = new LinkedHashMap<>();
            mStacks.put(stack, states);
        }
        return states;
    }

    /**
     * A saved state becomes the most recent of its stack. A null state is not kept, because a
     * fragment restored from it would get no arguments.
     */
    public void putData(int stack, String fragmentClassName, Bundle state) {
        if (state == null) {
            return;
        }
        LinkedHashMap<String, Bundle> states = getStack(stack);
        // A plain put would keep an existing key's old place; removing it first moves it to the
        // end, e.g. A, B, then A again gives B, A.
        states.remove(fragmentClassName);
        states.put(fragmentClassName, state);
    }

    public void deleteState(int stack, String fragmentClassName) {
        getStack(stack).remove(fragmentClassName);
    }

    public void clearState(int stack) {
        getStack(stack).clear();
    }

    /**
     * Returns the saved state and removes it from the stack, or null if none is saved.
     */
    public Bundle pollData(String fragmentClassName, int stack) {
        return getStack(stack).remove(fragmentClassName);
    }

    /**
     * Returns a new fragment of the class if the stack holds a state for it, or null. The state
     * stays for pollData.
     */
    public Fragment pollFragment(String fragmentClassName, int stack) {
        if (!getStack(stack).containsKey(fragmentClassName)) {
            return null;
        }
        try {
            // Needs a public no-argument constructor; any failure is printed and gives null.
            return (Fragment) Class.forName(fragmentClassName).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a new fragment of the class saved last in the stack, or null if the stack is empty.
     * The state stays for pollData.
     */
    public Fragment pollFragment(int stack) {
        String last = null;
        // LinkedHashMap has no direct way to the last key, so the loop walks to it.
        for (String fragmentClassName : getStack(stack).keySet()) {
            last = fragmentClassName;
        }
        return last == null ? null : pollFragment(last, stack);
    }
}
