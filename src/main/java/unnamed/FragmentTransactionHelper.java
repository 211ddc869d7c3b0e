/*
 * Wraps one activity's support FragmentManager to add, replace or pop fragments in a single
 * container view. When addToStack is true, adding or replacing records the transaction with
 * addToBackStack(null), and popFragment or the back button can later undo it. Only addFragment
 * sets slide animations.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.callevex.popup.tube2.R;

public class FragmentTransactionHelper {

	private static String TAG = "FragmentTransactionHelper";
	private FragmentActivity activity;
	private int containerId;
	private FragmentManager fragmentManager;

    public FragmentTransactionHelper(FragmentActivity fragmentActivity, int fragmentContainerId){
        this.activity = fragmentActivity;
        this.containerId = fragmentContainerId;
        this.fragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * The four animations are enter, exit, pop-enter and pop-exit, so a pop slides the fragment
     * back out to the right. Adding keeps the fragments already in the container beneath the new
     * one.
     */
    public void addFragment(Fragment fragment, boolean addToStack) {
        if (activity.getSupportFragmentManager() != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.stack_push, R.anim.stack_pop, R.anim.slide_out_to_right);
            if (addToStack) {
                transaction.add(containerId, fragment).addToBackStack(null).commit();
            } else {
                Log.i(TAG, "addFragmentToView - not stack");
                transaction.add(containerId, fragment).commit();
            }
        }
    }

    /**
     * Replace removes every fragment in the container before adding the new one.
     */
    public void replaceFragment(Fragment fragment, boolean addToStack)  {
        if (activity.getSupportFragmentManager() != null) {
            if (addToStack) {
                fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit();
            } else {
                Log.i(TAG, "addFragmentToView - not stack");
                fragmentManager.beginTransaction().replace(containerId, fragment).commit();
            }
        }
    }

    public void popFragment() {
        // Nothing happens when the back stack is empty.
        if(activity.getSupportFragmentManager() != null && fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
    }
}
