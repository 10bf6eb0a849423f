/*
 * Contract for fragments that can report their current state as a Bundle.
 */
package com.zennerex.BonAppetit.fragment;

import android.os.Bundle;

public interface FragmentSaver {

	Bundle saveCurrentState();


}
