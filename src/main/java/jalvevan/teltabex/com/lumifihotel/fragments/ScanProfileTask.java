/*
 * Runnable that, when run, calls showHomeFragment(true) on the activity hosting the given drawer
 * fragment; that activity must be a HotelActivity.
 */
package jalvevan.teltabex.com.lumifihotel.fragments;

import jalvevan.teltabex.com.lumifihotel.HotelActivity;

class ScanProfileTask implements Runnable {
    final NavigationDrawerFragment fragment;

    ScanProfileTask(NavigationDrawerFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void run() {
        ((HotelActivity)fragment.getActivity()).showHomeFragment(true);
    }
}
